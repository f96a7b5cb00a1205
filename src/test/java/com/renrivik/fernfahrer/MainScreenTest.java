/*
 * Robolectric tests drive the main screen against the test server inherited from ServerTestBase,
 * polling with waitFor while the app's background loads finish. Most tests build MainActivity from
 * the launcher intent through mainScreen and tap its views. They then check the intents the shadow
 * recorded, the contents of the pager tabs, or CommonData fields. Login state is arranged before a
 * screen is built by writing CommonData.USER_ID and USER_NAME and the same values into the shared
 * preferences. Helpers are shared with other tests of the package: itemsOfTab, topInWindow,
 * openFromDrawer and crashesOfLoadsHeldDuring here, and waitForRequests and findList from
 * MediaDetailTest.
 */
package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends ServerTestBase {

    /**
     * Keeps only the activity and drops its controller, so its lifecycle can't be driven later;
     * tests that need pause, resume or destroy call mainScreen instead.
     */
    static MainActivity startFromLauncher() throws Exception {
        return mainScreen().get();
    }

    /** The number of items the grid or list of a tab of the pager shows. */
    static int itemsOfTab(ViewPager pager, int position) {
        // Only the adapter's cached fragment is read, so the tab must already have a fragment with
        // a view; getItemAt is reached through the CacheFragmentStatePagerAdapter cast.
        Fragment tab = ((CacheFragmentStatePagerAdapter) pager.getAdapter()).getItemAt(position);
        View list = tab.getView().findViewById(R.id.grid_view);
        // A tab shows either a grid or a list; the grid id is tried first and list_view2 only when
        // it is absent, and if neither exists getAdapter is called on null and throws a
        // NullPointerException.
        if (list == null) {
            list = tab.getView().findViewById(R.id.list_view2);
        }
        return ((AdapterView<?>) list).getAdapter().getCount();
    }

    @Test
    public void mainScreenFillsItsTabsFromTheServer() throws Exception {
        MainActivity main = startFromLauncher();
        final ViewPager pager = main.findViewById(R.id.pager);
        // The pager is expected to hold exactly seven tabs, positions 0 to 6; MediaDetailTest uses
        // 0 and 6 for the New and Videos tabs.
        assertEquals(7, pager.getAdapter().getCount());
        // Each tab is selected in turn, so its load starts, and the loop waits until that tab
        // shows at least two items; every tab therefore needs two or more entries on the server.
        for (int i = 0; i < 7; i++) {
            final int tab = i;
            pager.setCurrentItem(tab);
            waitFor(() -> itemsOfTab(pager, tab) >= 2);
        }
    }

    static int topInWindow(View view) {
        int[] location = new int[2];
        // getLocationInWindow fills the array as [x, y], so index 1 is the top edge in window
        // coordinates.
        view.getLocationInWindow(location);
        return location[1];
    }

    @Test
    public void firstRowOfTheNewTabStartsBelowTheTabStrip() throws Exception {
        MainActivity main = startFromLauncher();
        AdapterView<?> grid = CategoryMissionTest.tabList(main, 0, 2);
        // The grid fills asynchronously, so its first row exists only once the load is done.
        waitFor(() -> grid.getChildCount() > 0);
        View tabs = main.findViewById(R.id.sliding_tabs);
        // The first row must start at or below the strip's bottom edge; with the strip at y 100
        // and 48 high, the row's top must be at least 148.
        assertTrue(topInWindow(grid.getChildAt(0)) >= topInWindow(tabs) + tabs.getHeight());
    }

    @Test
    public void sliderTapOpensThatMission() throws Exception {
        MainActivity main = startFromLauncher();
        final SliderLayout slider = main.findViewById(R.id.imageview_header);
        // The slider fills from a load, so no slide exists right after startup.
        waitFor(() -> slider.getCurrentSlider() != null);
        BaseSliderView slide = slider.getCurrentSlider();
        slide.getView().performClick();
        // Besides starting MissionInnerActivity, the tap must copy the slide's description into
        // CommonData.MISSION_INNER_NAME and leave a .jpg image path in MISSION_INNER_IMAGE.
        assertEquals(MissionInnerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(slide.getDescription(), CommonData.MISSION_INNER_NAME);
        assertTrue(CommonData.MISSION_INNER_IMAGE.endsWith(".jpg"));
    }

    static String openFromDrawer(MainActivity main, int itemId) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap would, without the drawer
        // having to be open.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so consecutive calls
        // each read the intent of their own item.
        Intent started = shadowOf(main).getNextStartedActivity();
        // Explicit intents yield their class name; an intent without a component, such as the
        // privacy page's ACTION_VIEW, yields its action.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
    }

    @Test
    public void drawerItemsReachTheirScreensAndLogoutClearsTheLogin() throws Exception {
        MainActivity main = startFromLauncher();
        main.findViewById(R.id.toolbar_menu).performClick();
        // The drawer slides in frame by frame (Robolectric draws no frames here)
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The loop is bounded at 50 steps of 20 ms, one simulated second, and each step advances
        // the looper clock and then lets the drawer's scroller move.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(LoginActivity.class.getName(), openFromDrawer(main, R.id.action_login));
        assertEquals(CategoryActivity.class.getName(), openFromDrawer(main, R.id.action_rubriken));
        assertEquals(MissionActivity.class.getName(), openFromDrawer(main, R.id.action_auftrage));
        assertEquals(SearchActivity.class.getName(), openFromDrawer(main, R.id.action_suche));
        assertEquals(Intent.ACTION_VIEW, openFromDrawer(main, R.id.action_datenschutz));

        // Logged in: the other drawer, with the profile and the logout
        CommonData.USER_ID = server.addUser("bert@example.org", "bert", "Bert", "Brandt", "richtig");
        CommonData.USER_NAME = "bert";
        // commit writes the preferences synchronously, so the stored id and name are in place
        // before the new screen is built on the next line.
        CommonData.sharedPref.edit().putInt("sp_user_id", CommonData.USER_ID).putString("sp_user_name", "bert").commit();
        main = startFromLauncher();
        assertEquals("Hallo, bert", ((TextView) main.findViewById(R.id.hello_text)).getText().toString());
        assertEquals(ProfilViewActivity.class.getName(), openFromDrawer(main, R.id.action_profil));
        // Logout restarts MainActivity and must zero both the static id and the stored one;
        // reading with default -1 tells a stored 0 apart from a removed key.
        assertEquals(MainActivity.class.getName(), openFromDrawer(main, R.id.action_logout));
        assertEquals(0, CommonData.USER_ID);
        assertEquals(0, CommonData.sharedPref.getInt("sp_user_id", -1));
        // A freshly built screen after logout again offers the login item.
        assertEquals(LoginActivity.class.getName(), openFromDrawer(startFromLauncher(), R.id.action_login));
    }

    @Test
    public void contentPageShowsItsText() throws Exception {
        MainActivity main = startFromLauncher();
        // This intent only supplies the class name to compare against and the intent the content
        // screen is built with.
        Intent page = new Intent(main, ContentActivity.class);
        assertEquals(page.getComponent().getClassName(), openFromDrawer(main, R.id.action_agb));
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, page).setup().get();
        assertEquals(main.getString(R.string.nav_agb), ((TextView) content.findViewById(R.id.toolbar_title)).getText().toString());
        // Html.fromHtml turns the resource's markup into plain text, so the comparison is against
        // the rendered text and not the raw string.
        assertEquals(Html.fromHtml(main.getString(R.string.text_agb)).toString(),
                ((TextView) content.findViewById(R.id.content_text)).getText().toString());
    }

    /** The main screen started from the launcher intent, with its controller. */
    static ActivityController<MainActivity> mainScreen() {
        // setup takes the activity through create, start and resume; the controller is returned so
        // callers can pause, resume or destroy it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.renrivik.fernfahrer");
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Holds the app's background loads back (its AsyncTasks run one after another) while steps
     * use the screens, then lets them run to their end; returns the crashes of worker threads.
     */
    static List<Throwable> crashesOfLoadsHeldDuring(Callable<?> steps) throws Exception {
        // A copy-on-write list, because the handler adds from worker threads while the test thread
        // later reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        CountDownLatch hold = new CountDownLatch(1);
        // Every uncaught exception on any thread is recorded instead of handled, until the old
        // handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // This blocker is queued first; since the app's tasks run one after another, every
            // load queued by steps waits behind it until the latch opens.
            AsyncTask.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the worker thread still sees the interruption
                    // after the wait ends.
                    Thread.currentThread().interrupt();
                }
            });
            steps.call();
            // Releases the held loads; waitForRequests then queues a marker task and waits for it,
            // so every load queued earlier has finished before the crashes are returned.
            hold.countDown();
            MediaDetailTest.waitForRequests();
        } finally {
            // Runs also when steps throws, so the executor is never left blocked; counting down an
            // already open latch does nothing.
            hold.countDown();
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return crashes;
    }

    @Test
    public void tabLoadsFailingAfterTheMainScreenIsLeftDoNotCrash() throws Exception {
        List<Throwable> crashes = crashesOfLoadsHeldDuring(() -> {
            ActivityController<MainActivity> main = mainScreen();
            ViewPager pager = main.get().findViewById(R.id.pager);
            pager.setCurrentItem(2); // Popular and Best start their loads
            pager.setCurrentItem(6); // and Videos
            // The address is switched before the screen is destroyed, so the held loads run after
            // it is gone and fail against a server that never answers.
            CommonData.API_URL = apiNobodyAnswers();
            // Returning the controller satisfies Callable; the lifecycle calls themselves are what
            // matter.
            return main.pause().stop().destroy();
        });
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void boughtTabEmptiesOnceItsLastImageIsDeleted() throws Exception {
        // Of the seeded bought images (3 of carla, 5 of BigBen, 2 of anna) only anna's is left
        UploadTest.api("deleteImage/?id=3&user_id=3");
        UploadTest.api("deleteImage/?id=5&user_id=2");
        // Logs in as user 1 both in CommonData and in the preferences, before the screen is built.
        CommonData.USER_ID = 1;
        CommonData.USER_NAME = "anna_trucker";
        CommonData.sharedPref.edit().putInt("sp_user_id", 1).putString("sp_user_name", "anna_trucker").commit();
        ActivityController<MainActivity> main = mainScreen();
        // Tab position 5 is where this test finds the bought images.
        AdapterView<?> grid = CategoryMissionTest.tabList(main.get(), 5, 1);
        CategoryMissionTest.tap(grid, 0);
        Image2Activity detail = CategoryMissionTest.next(main.get(), Image2Activity.class);
        CategoryMissionTest.openedPhoto(detail, "Auffahrunfall auf der A7 bei Hamburg");

        // The toolbar icon opens a popup menu; idling lets it show, and findList digs its ListView
        // out of the popup's content.
        detail.findViewById(R.id.toolbar_serach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = MediaDetailTest.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The delete entry is expected at index 1 of the menu.
        assertEquals(detail.getString(R.string.menu_delete), menu.getAdapter().getItem(1).toString());
        CategoryMissionTest.tap(menu, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the delete dialog; the detail screen finishing marks the delete as done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        // The pause and resume cycle is what the test relies on for the tab to reload without the
        // deleted image.
        main.pause().resume();
        ViewPager pager = main.get().findViewById(R.id.pager);
        View page = ((CacheFragmentStatePagerAdapter) pager.getAdapter()).getItemAt(5).getView();
        waitFor(() -> page.findViewById(R.id.txt_noitem).getVisibility() == View.VISIBLE);
        // The emptied tab may either drop its adapter or keep an empty one; both pass.
        assertTrue(grid.getAdapter() == null || grid.getAdapter().getCount() == 0);
    }

    @Test
    public void startedOfflineTheScreenResumesOnceTheConnectionIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved before it is cleared, so the same object can be put
        // back.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> main = mainScreen();
        // Connectivity returns only after the screen was set up offline, and the pause and resume
        // cycle is where it must pick up again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.pause().resume();
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        assertNotNull(drawer.getMenu().findItem(R.id.action_login));
    }

    @Test
    public void pausedTheScreenAsksForNoUnreadCountUntilItResumes() throws Exception {
        // Logs in as user 1, whose image 2 receives the comment below from user 2.
        CommonData.USER_ID = 1;
        CommonData.USER_NAME = "anna_trucker";
        CommonData.sharedPref.edit().putInt("sp_user_id", 1).putString("sp_user_name", "anna_trucker").commit();
        String comment = "addImageComment/?id=2&parent_id=0&user_id=2&content=Gute%20Fahrt";
        UploadTest.api(comment);
        ActivityController<MainActivity> main = mainScreen();
        final TextView bubble = main.get().findViewById(R.id.notify_bubble);
        // The count is read from the server's XML: (?s) lets the dots match across newlines and
        // the group keeps the digits, so a reply holding <count>3</count> gives "3".
        final String shown = UploadTest.api("getUnreadNotificationsCount/?user_id=1").replaceAll("(?s).*<count>(\\d+)</count>.*", "$1");
        waitFor(() -> bubble.getVisibility() == View.VISIBLE && bubble.getText().toString().equals(shown));

        main.pause();
        UploadTest.api(comment);
        // Advances the looper 5 s of simulated time in 50 ms steps while also sleeping about 2 s
        // of real time, giving any poll or worker result the chance to change the bubble while
        // paused.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(shown, bubble.getText().toString());

        main.resume();
        // After resuming, the bubble must show one more than before, e.g. "3" becomes "4", from
        // the comment added while paused.
        waitFor(() -> bubble.getText().toString().equals(String.valueOf(Integer.parseInt(shown) + 1)));
    }
}
