/*
 * Robolectric tests that drive the category and mission screens against the seeded test server.
 * Each test adds its own photos, opens a list from the drawer or from a main-screen tab, taps a
 * row, and checks the inner screen's title, text and grid before tapping a photo. The static
 * helpers start the activity that a tap requested, click items through their adapters, and poll
 * with waitFor until asynchronous loads arrive. The last two tests check that tab lists still open
 * rows when the API stops answering, and that loads ending after the main screen is destroyed
 * cause no crash.
 */
package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Categories and missions, from the drawer and from the main screen's tabs, down to a photo. The
 * categories and missions are the server's seed (category 2 "Staus & Baustellen"; mission 1
 * "Wintereinbruch" ends in 14 days, mission 3 "Sommerferien-Stau" has ended); the photos are the test's.
 */
public class CategoryMissionTest extends ServerTestBase {

    /** The activity that from started last, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric only records the intents that are started; this takes the next one off that
        // queue, so each started screen can be read only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the new screen loads as if it were
        // shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the item of the list or grid at position. */
    static void tap(AdapterView<?> list, int position) {
        // Builds a fresh row view from the adapter instead of using a child already on screen, so
        // the tap works even for a position not yet laid out.
        View item = list.getAdapter().getView(position, null, list);
        list.performItemClick(item, position, list.getAdapter().getItemId(position));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the row at position shows its image, loaded from the server. */
    static void waitForRowImage(AdapterView<?> list, int position) throws Exception {
        // getChildAt counts only the laid-out children, so position means a visible row in an
        // unscrolled list; the wait ends once the picture has arrived as a BitmapDrawable.
        waitFor(() -> ((ImageView) list.getChildAt(position).findViewById(R.id.row_image)).getDrawable() instanceof BitmapDrawable);
    }

    static void waitForItems(final AdapterView<?> list, final int count) throws Exception {
        // The check is >= rather than ==, so a list already holding more rows also passes; the
        // null check covers a list whose adapter is set only after loading.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
    }

    /** The main screen's drawer item id, then the list screen it opens. */
    static <T extends Activity> T fromDrawer(int item, Class<T> type) throws Exception {
        MainActivity main = MainScreenTest.startFromLauncher();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the menu item's action the way a tap on it would, and the list screen it starts is
        // then picked up by next.
        nav.getMenu().performIdentifierAction(item, 0);
        return next(main, type);
    }

    /** The main screen with its pager on tab, and the tab's list once it has count items. */
    static AdapterView<?> tabList(MainActivity main, int tab, int count) throws Exception {
        final ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        waitFor(() -> MainScreenTest.itemsOfTab(pager, tab) >= count);
        // The page view is fetched only after the wait, once the pager has created that tab's
        // fragment.
        View page = ((CacheFragmentStatePagerAdapter) pager.getAdapter()).getItemAt(tab).getView();
        View list = page.findViewById(R.id.grid_view);
        // A page holds either a grid_view or a list_view2, and whichever one exists is returned.
        return (AdapterView<?>) (list != null ? list : page.findViewById(R.id.list_view2));
    }

    /** The photo tapped in a grid shows its description. */
    static void openedPhoto(Image2Activity photo, String description) throws Exception {
        MediaDetailTest.pass();
        waitFor(() -> description.equals(((TextView) photo.findViewById(R.id.info_desc)).getText().toString()));
        MediaDetailTest.waitForRequests();
    }

    void checkCategoryInner(CategoryInnerActivity inner, String description) throws Exception {
        assertEquals("Staus & Baustellen", ((TextView) inner.findViewById(R.id.imageview_title)).getText().toString());
        // Only the path ending is checked, so the test does not depend on the root the image URL
        // starts with.
        assertTrue(CommonData.CATEGORY_INNER_IMAGE.endsWith("/categories/2.jpg"));
        AbsListView grid = inner.findViewById(R.id.grid_view);
        waitForItems(grid, 1);
        // Once the grid has a photo, the empty-state text has to be hidden.
        assertEquals(View.GONE, inner.findViewById(R.id.txt_noitem).getVisibility());
        tap(grid, 0);
        openedPhoto(next(inner, Image2Activity.class), description);
    }

    @Test
    public void drawerRubrikenListsCategoriesAndOpensOneWithItsImages() throws Exception {
        // The third argument files the photo under category 2, the category opened below, and the
        // empty fourth argument leaves it out of every mission.
        server.addImage(1, "Kolonne vor der Baustelle", "2", "", false);
        CategoryActivity list = fromDrawer(R.id.action_rubriken, CategoryActivity.class);
        AdapterView<?> rows = list.findViewById(R.id.list_view2);
        waitForItems(rows, 3);
        // Row 1 of the three seeded categories is category 2, and its name is read from a freshly
        // built row.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Staus & Baustellen", text(row, R.id.row_name));
        waitForRowImage(rows, 1);
        tap(rows, 1);
        checkCategoryInner(next(list, CategoryInnerActivity.class), "Kolonne vor der Baustelle");
    }

    @Test
    public void categoriesTabOpensTheSameCategory() throws Exception {
        server.addImage(2, "Wanderbaustelle auf der A3", "2", "", false);
        MainActivity main = MainScreenTest.startFromLauncher();
        // Tab 4 lists the categories; the test waits for the three seeded rows, then taps row 1,
        // which is category 2.
        AdapterView<?> rows = tabList(main, 4, 3);
        tap(rows, 1);
        checkCategoryInner(next(main, CategoryInnerActivity.class), "Wanderbaustelle auf der A3");
    }

    void checkMissionInner(MissionInnerActivity inner, String description) throws Exception {
        assertEquals("Wintereinbruch", ((TextView) inner.findViewById(R.id.imageview_title)).getText().toString());
        assertEquals("Zeigt uns Schnee und Glätte auf euren Touren.", ((TextView) inner.findViewById(R.id.imageview_text)).getText().toString());
        // Only the "14 Tage" part of the end text is checked, so the words around it can change.
        assertTrue(((TextView) inner.findViewById(R.id.imageview_endtext)).getText().toString().contains("14 Tage"));
        // A running mission shows the upload area; the ended mission in a later test must hide it.
        assertEquals(View.VISIBLE, inner.findViewById(R.id.add_photo_container).getVisibility());
        AbsListView grid = inner.findViewById(R.id.grid_view);
        waitForItems(grid, 1);
        tap(grid, 0);
        openedPhoto(next(inner, Image2Activity.class), description);
    }

    @Test
    public void drawerAuftraegeListsMissionsAndOpensOneWithItsImages() throws Exception {
        // Here the fourth argument files the photo under mission 1, and the empty third argument
        // leaves it out of every category.
        server.addImage(3, "Schneeketten am Brenner", "", "1", false);
        MissionActivity list = fromDrawer(R.id.action_auftrage, MissionActivity.class);
        AdapterView<?> rows = list.findViewById(R.id.list_view2);
        waitForItems(rows, 3);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Wintereinbruch", text(row, R.id.row_name));
        assertEquals("Zeigt uns Schnee und Glätte auf euren Touren.", text(row, R.id.row_text));
        assertTrue(text(row, R.id.row_end).contains("14 Tage"));
        waitForRowImage(rows, 0);
        tap(rows, 0);
        checkMissionInner(next(list, MissionInnerActivity.class), "Schneeketten am Brenner");
    }

    @Test
    public void missionsTabOpensMissionsAndAnEndedOneHidesItsUpload() throws Exception {
        MainActivity main = MainScreenTest.startFromLauncher();
        // The photo is added after the main screen starts but before the missions tab is opened,
        // so the grid's later load includes it.
        server.addImage(3, "Glatteis auf der A7", "", "1", false);
        AdapterView<?> rows = tabList(main, 3, 3);
        tap(rows, 0);
        checkMissionInner(next(main, MissionInnerActivity.class), "Glatteis auf der A7");

        // Row 2 of the seeded missions is mission 3, which has ended.
        tap(rows, 2);
        MissionInnerActivity ended = next(main, MissionInnerActivity.class);
        assertEquals("Sommerferien-Stau", ((TextView) ended.findViewById(R.id.imageview_title)).getText().toString());
        assertEquals(View.GONE, ended.findViewById(R.id.add_photo_container).getVisibility());
        MediaDetailTest.waitForRequests();
    }

    @Test
    public void listTabsOfANewMainScreenStillOpenTheirRowsWhenTheirLoadFails() throws Exception {
        MainActivity first = MainScreenTest.startFromLauncher();
        tabList(first, 3, 3);
        tabList(first, 4, 3);
        // From here on, API requests get no answer, yet tabList still waits for 3 rows in each tab
        // of the new screen, so those rows have to appear without a working server.
        CommonData.API_URL = apiNobodyAnswers();
        MainActivity main = MainScreenTest.startFromLauncher();
        tap(tabList(main, 3, 3), 0);
        assertEquals(MissionInnerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The test checks the name stored for the inner screen instead of building that screen,
        // which would need the server.
        assertEquals("Wintereinbruch", CommonData.MISSION_INNER_NAME);
        tap(tabList(main, 4, 3), 1);
        assertEquals(CategoryInnerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Staus & Baustellen", CommonData.CATEGORY_INNER_NAME);
    }

    @Test
    public void listTabsLoadedAfterTheMainScreenIsLeftDoNotCrash() throws Exception {
        MainActivity first = MainScreenTest.startFromLauncher();
        tabList(first, 3, 3);
        tabList(first, 4, 3);
        // An empty list means that no crash was collected while the block's loads were held.
        assertEquals(Collections.emptyList(), MainScreenTest.crashesOfLoadsHeldDuring(() -> {
            ActivityController<MainActivity> main = MainScreenTest.mainScreen();
            ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(4); // Missions and categories load
            // The screen is paused, stopped and destroyed inside the block, so it is gone by the
            // time the block returns.
            return main.pause().stop().destroy();
        }));
    }
}
