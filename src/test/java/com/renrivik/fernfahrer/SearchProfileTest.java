/*
 * Robolectric tests of the search and the profile screens against the test server, always entered
 * through the screens that lead there: the launcher, the drawer, list rows, user names and comment
 * authors. listOfTab finds the AdapterView inside a pager tab's fragment view, tap clicks its
 * first row, and started and next pop the activity that click started, check its class and build
 * it. Through ShadowPausedAsyncTask.overrideExecutor, AsyncTasks are collected instead of run, so
 * a test can run them in its own order, on real threads with runOnWorkers, or after the screen is
 * gone. shownId reads from CommonData which item a detail screen shows. Some state lives in
 * SearchActivity and CommonData statics, which freshApp resets before each test.
 */
package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Search (drawer "Suche") and profiles, reached through the screens that lead to them. */
public class SearchProfileTest extends ServerTestBase {

    /**
     * JUnit runs this before every test; statics survive from one test to the next within the same
     * JVM.
     */
    @Before
    public void freshApp() {
        // the app keeps these in statics; a fresh start has none
        SearchActivity.pic_id = SearchActivity.video_id = SearchActivity.user_id = null;
        CommonData.USER_ID = 0;
    }

    static AdapterView<?> listOfTab(ViewPager pager, int position) {
        View tab = ((CacheFragmentStatePagerAdapter) pager.getAdapter()).getItemAt(position).getView();
        View grid = tab.findViewById(R.id.grid_view);
        // Picture tabs hold a grid_view and the others a list_view2; if a tab has neither, the
        // cast yields null and count fails on it.
        return (AdapterView<?>) (grid != null ? grid : tab.findViewById(R.id.list_view2));
    }

    static int count(ViewPager pager, int tab) {
        AdapterView<?> list = listOfTab(pager, tab);
        // A tab whose load has not finished yet has no adapter, and it counts as 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen the last click asked for, after checking which one it is. */
    static Intent started(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so started can be called only once
        // per click; a second call gets null and fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    static <T extends Activity> T tap(Activity from, ViewPager pager, int tab, Class<T> expected) {
        // Clicks position 0, the first row; the row's view is not needed, so null is passed.
        listOfTab(pager, tab).performItemClick(null, 0, 0);
        return next(from, expected);
    }

    /**
     * Unlike tapDrawer in PushNotifyTest, this does not idle the main looper, and the callers read
     * the started activity right after it.
     */
    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Starts the search with its three loads (images, videos, users) held, to run them in the test's order. */
    static SearchActivity searchWithLoadsHeld(Intent intent, List<Runnable> loads) {
        // Every AsyncTask executed during setup is appended to loads instead of being run; the
        // finally restores the executor, so tasks run normally again even if setup throws.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        try {
            return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    static String shownId() {
        // DETAIL_IDS is the list a detail screen pages through, and DETAIL_START_POSITION is the
        // index it opened at.
        return CommonData.DETAIL_IDS[CommonData.DETAIL_START_POSITION];
    }

    void api(String call) throws Exception {
        // Reading the whole response makes sure the server has handled the call before the test
        // goes on; try-with-resources closes the stream.
        try (InputStream in = new URL(CommonData.API_URL + call).openStream()) {
            in.readAllBytes();
        }
    }

    static void assertProfile(ProfilViewActivity profile, String name, int tabs) {
        assertEquals(name, text(profile, R.id.profil_username));
        assertEquals(tabs, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** Taps the name of the comment author on a detail screen. */
    static void tapCommentAuthor(Activity detail, String name) throws Exception {
        ViewGroup comments = detail.findViewById(R.id.comment_containrer);
        // Comments arrive from a load, so the container is empty at first.
        waitFor(() -> comments.getChildCount() > 0);
        for (int i = 0; i < comments.getChildCount(); i++) {
            TextView user = comments.getChildAt(i).findViewById(R.id.comm_user);
            if (user != null && name.equals(user.getText().toString())) {
                user.performClick();
                return;
            }
        }
        // Reached only when no loaded comment has that author name.
        throw new AssertionError("no comment by " + name);
    }

    @Test
    public void searchLoadsEachTabOnceFiltersAndOpensTheFinds() throws Exception {
        // The name and both titles contain "Köhlbrand", so the later filter "KOHLBRAND" is
        // expected to match all three despite the ö and the case.
        int kurt = server.addUser("kurt@example.org", "Kurt_Köhlbrand", "Kurt", "Kahl", "pw");
        int img = server.addImage(kurt, "Stau am Köhlbrand", "", "", false);
        int vid = server.addVideo(kurt, "Köhlbrandbrücke im Nebel", "", "");
        // User 1 likes kurt's picture, which is the "1 Likes" his profile shows later.
        api("likeImage/?id=" + img + "&user_id=1");
        MainActivity main = MainScreenTest.startFromLauncher();

        drawer(main, R.id.action_suche);
        List<Runnable> loads = new ArrayList<>();
        SearchActivity search = searchWithLoadsHeld(started(main, SearchActivity.class), loads);
        ViewPager pager = search.findViewById(R.id.pager);
        loads.get(0).run(); // the images arrive first
        shadowOf(Looper.getMainLooper()).idle();
        // The ViewPager keeps one neighbour on each side, so selecting tab 1 brings up tab 2 while
        // its videos are still held.
        pager.setCurrentItem(1); // the photos tab; the videos tab comes up beside it, before its videos
        loads.get(1).run();
        loads.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The seed data has 3 users, 8 photos and 2 videos (see searchMatchingNothing…); kurt adds
        // one of each, giving 4, 9 and 3, so no tab was filled twice.
        assertEquals(4, count(pager, 0));
        assertEquals(9, count(pager, 1));
        assertEquals(3, count(pager, 2));

        ((EditText) search.findViewById(R.id.edit_search)).setText("KOHLBRAND");
        // A single text in the field filters all three tabs, down to kurt, his picture and his
        // video.
        waitFor(() -> count(pager, 0) == 1 && count(pager, 1) == 1 && count(pager, 2) == 1);

        Image2Activity photo = tap(search, pager, 1, Image2Activity.class);
        // The detail screen pages only through the filtered list, which here is one picture.
        assertEquals(1, ((ViewPager) photo.findViewById(R.id.container)).getAdapter().getCount());
        waitFor(() -> text(photo, R.id.info_desc).equals("Stau am Köhlbrand"));
        assertEquals(String.valueOf(img), shownId());

        Video2Activity video = tap(search, pager, 2, Video2Activity.class);
        assertEquals(1, ((ViewPager) video.findViewById(R.id.container)).getAdapter().getCount());
        waitFor(() -> text(video, R.id.info_desc).equals("Köhlbrandbrücke im Nebel"));
        assertEquals(String.valueOf(vid), shownId());

        ProfilViewActivity profile = tap(search, pager, 0, ProfilViewActivity.class);
        // Another user's profile has four tabs.
        assertProfile(profile, "Kurt_Köhlbrand", 4);
        assertEquals("1 Likes", text(profile, R.id.profil_likes));
        ViewPager tabs = profile.findViewById(R.id.pager);
        // Tab 0 of a profile lists the user's pictures, here kurt's one.
        waitFor(() -> count(tabs, 0) == 1);
    }

    /** Opens the search from the drawer, the photos tab in view before the loads run. */
    static SearchActivity openSearch(MainActivity main) {
        drawer(main, R.id.action_suche);
        List<Runnable> loads = new ArrayList<>();
        SearchActivity search = searchWithLoadsHeld(started(main, SearchActivity.class), loads);
        ((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(1);
        // Tab 1 is selected first, so tabs 0 to 2 all exist before any load delivers its rows.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    static void assertCounts(ViewPager pager, int users, int photos, int videos) {
        assertEquals(users, count(pager, 0));
        assertEquals(photos, count(pager, 1));
        assertEquals(videos, count(pager, 2));
    }

    @Test
    public void searchMatchingNothingLeavesEveryTabEmptyAndOpenedAgainListsAll() throws Exception {
        MainActivity main = MainScreenTest.startFromLauncher();
        SearchActivity search = openSearch(main);
        ViewPager pager = search.findViewById(R.id.pager);
        // The seed counts with no filter: 3 users, 8 photos, 2 videos.
        assertCounts(pager, 3, 8, 2);
        ((EditText) search.findViewById(R.id.edit_search)).setText("Zeppelin");
        waitFor(() -> count(pager, 0) == 0 && count(pager, 1) == 0 && count(pager, 2) == 0);
        search.findViewById(R.id.toolbar_menu).performClick();
        assertTrue(search.isFinishing());

        SearchActivity again = openSearch(main);
        // Reopened, the search starts with an empty field and the full lists again, not the
        // "Zeppelin" filter of the screen just closed.
        assertEquals("", ((EditText) again.findViewById(R.id.edit_search)).getText().toString());
        assertCounts(again.findViewById(R.id.pager), 3, 8, 2);
    }

    @Test
    public void ownProfileFromTheDrawerFillsEveryTabAndOpensItsItems() throws Exception {
        int dora = server.addUser("dora@example.org", "dora", "Dora", "Decker", "pw");
        int img1 = server.addImage(dora, "Doras erstes Bild", "", "", false);
        int img2 = server.addImage(dora, "Doras zweites Bild", "", "", false);
        int vid = server.addVideo(dora, "Doras Video", "", "");
        // dora likes and comments on picture 1, so her favourites and comments tabs have one row
        // each that opens id 1.
        api("likeImage/?id=1&user_id=" + dora);
        api("addImageComment/?id=1&parent_id=0&user_id=" + dora + "&content=Gute%20Bergung");
        // User 1 likes img1 and then comments on vid; these are dora's two notifications, and the
        // newer one, for vid, is first.
        api("likeImage/?id=" + img1 + "&user_id=1");
        api("addVideoComment/?id=" + vid + "&parent_id=0&user_id=1&content=Toll");
        CommonData.USER_ID = dora;
        CommonData.USER_NAME = "dora";
        CommonData.USER_LIKES = "1";
        Context app = RuntimeEnvironment.getApplication();
        // Stores dora as the logged-in user, so the start from the launcher comes up as her.
        app.getSharedPreferences(app.getString(R.string.SharedPreferencesKey), Context.MODE_PRIVATE).edit()
                .putInt("sp_user_id", dora).putString("sp_user_name", "dora").commit();

        MainActivity main = MainScreenTest.startFromLauncher();
        drawer(main, R.id.action_profil);
        ProfilViewActivity profile = next(main, ProfilViewActivity.class);
        assertProfile(profile, "dora", 5);
        assertEquals("1 Likes", text(profile, R.id.profil_likes));
        ViewPager tabs = profile.findViewById(R.id.pager);
        // pictures, videos, favourites, comments, notifications: rows, then what a tap on the first opens
        int[] rows = {2, 1, 1, 1, 2};
        Class<?>[] opens = {Image2Activity.class, Video2Activity.class, Image2Activity.class, Image2Activity.class,
                Video2Activity.class};
        // Pictures open img2, the newer of the two, so lists put the newest first.
        int[] ids = {img2, vid, 1, 1, vid};
        for (int i = 0; i < 5; i++) {
            // A copy of i for the lambda, which can only capture an effectively final local.
            int tab = i;
            tabs.setCurrentItem(tab);
            // Each tab loads only once it is selected or next to the selected one, so the test
            // waits for its rows.
            waitFor(() -> count(tabs, tab) == rows[tab]);
            listOfTab(tabs, tab).performItemClick(null, 0, 0);
            started(profile, opens[tab]);
            assertEquals(String.valueOf(ids[tab]), shownId());
        }
    }

    @Test
    public void profilesFromThePhotoScreenOfUploaderAndCommentAuthor() throws Exception {
        int dora = server.addUser("dora@example.org", "dora", "Dora", "Decker", "pw");
        int img = server.addImage(dora, "Doras Bild", "", "", false);
        api("likeImage/?id=" + img + "&user_id=1");
        api("addImageComment/?id=" + img + "&parent_id=0&user_id=1&content=Sauber");
        // The picture is opened as user 1, so that user's own profile shows further down.
        CommonData.USER_ID = 1; // anna_trucker

        MainActivity main = MainScreenTest.startFromLauncher();
        ViewPager mainTabs = main.findViewById(R.id.pager);
        waitFor(() -> count(mainTabs, 0) > 0);
        Image2Activity photo = tap(main, mainTabs, 0, Image2Activity.class); // "Neu", newest first
        // The newest picture on the "Neu" tab is dora's, just added.
        waitFor(() -> text(photo, R.id.info_username).equals("dora"));

        photo.findViewById(R.id.info_username).performClick();
        ProfilViewActivity uploader = next(photo, ProfilViewActivity.class);
        assertProfile(uploader, "dora", 4); // another user's profile: no notifications
        assertEquals("1 Likes", text(uploader, R.id.profil_likes));
        ViewPager tabs = uploader.findViewById(R.id.pager);
        waitFor(() -> count(tabs, 0) == 1);
        listOfTab(tabs, 0).performItemClick(null, 0, 0);
        // A picture tapped in a profile opened from the photo screen closes the profile instead of
        // starting a new screen, and sets the photo screen's shown id.
        assertTrue(uploader.isFinishing()); // back to the photo screen, on the tapped picture
        assertEquals(String.valueOf(img), shownId());

        tapCommentAuthor(photo, "anna_trucker");
        // Five tabs, because the comment author is the user logged in.
        assertProfile(next(photo, ProfilViewActivity.class), "anna_trucker", 5); // one's own
    }

    @Test
    public void profilesFromTheVideoScreenOfUploaderAndCommentAuthor() throws Exception {
        int dora = server.addUser("dora@example.org", "dora", "Dora", "Decker", "pw");
        int vid = server.addVideo(dora, "Doras Video", "", "");
        // User 2 writes the comment, and the test looks for the author BigBen.
        api("addVideoComment/?id=" + vid + "&parent_id=0&user_id=2&content=Krass");

        MainActivity main = MainScreenTest.startFromLauncher();
        ViewPager mainTabs = main.findViewById(R.id.pager);
        // The tab's fragment is created only when it is selected or next to the selected tab, so
        // tab 6 is selected before it is read.
        mainTabs.setCurrentItem(6); // "Videos", newest first
        waitFor(() -> count(mainTabs, 6) > 0);
        Video2Activity video = tap(main, mainTabs, 6, Video2Activity.class);
        waitFor(() -> text(video, R.id.info_username).equals("dora"));

        video.findViewById(R.id.info_username).performClick();
        ProfilViewActivity uploader = next(video, ProfilViewActivity.class);
        assertProfile(uploader, "dora", 4);
        ViewPager tabs = uploader.findViewById(R.id.pager);
        tabs.setCurrentItem(1);
        waitFor(() -> count(tabs, 1) == 1);
        listOfTab(tabs, 1).performItemClick(null, 0, 0);
        assertTrue(uploader.isFinishing()); // back to the video screen, on the tapped video
        // Tab 1 lists videos, so the video screen now shows vid.
        assertEquals(String.valueOf(vid), shownId());

        tapCommentAuthor(video, "BigBen");
        assertProfile(next(video, ProfilViewActivity.class), "BigBen", 4);
    }

    /** The profile behind row `row` of the search's users tab, as its controller. */
    static ActivityController<ProfilViewActivity> profileFromSearch(SearchActivity search, int row) {
        // position selects the user row; the controller is returned so tests can later pause and
        // resume the profile.
        listOfTab(search.findViewById(R.id.pager), 0).performItemClick(null, row, 0);
        return Robolectric.buildActivity(ProfilViewActivity.class, started(search, ProfilViewActivity.class)).setup();
    }

    static View tabView(ViewPager pager, int position) {
        return ((CacheFragmentStatePagerAdapter) pager.getAdapter()).getItemAt(position).getView();
    }

    /** Runs held loads one by one on a worker thread each, as the app's executor would. */
    static List<Throwable> runOnWorkers(List<Runnable> loads) throws InterruptedException {
        // Filled from the worker threads' exception handler, so it uses a list that can be written
        // from other threads.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An exception thrown on a plain thread is not raised in the test, so the default handler
        // collects it; the old handler is restored in the finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            for (Runnable load : loads) {
                Thread worker = new Thread(load);
                // join waits for each worker before the next one starts, so the loads run in
                // order, one at a time.
                worker.start();
                worker.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return crashes;
    }

    @Test
    public void profileLeftAtOnceWhileItsLoadsFailCrashesNothing() throws Exception {
        SearchActivity search = openSearch(MainScreenTest.startFromLauncher());
        // Row 2 of the users tab.
        listOfTab(search.findViewById(R.id.pager), 0).performItemClick(null, 2, 0);
        Intent intent = started(search, ProfilViewActivity.class);
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        try {
            // The profile is set up and then paused, stopped and destroyed before any of its loads
            // runs.
            Robolectric.buildActivity(ProfilViewActivity.class, intent).setup().pause().stop().destroy();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Switched only after the loads were collected, so when they run their requests fail.
        CommonData.API_URL = apiNobodyAnswers();
        assertTrue(loads.size() >= 2); // pictures and videos at least
        List<Throwable> crashes = runOnWorkers(loads);
        // Runs whatever the finished loads posted back to the main thread, where a crash would be
        // thrown in the test itself.
        shadowOf(Looper.getMainLooper()).idle();
        // Compared as a string so a failure lists the collected exceptions.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void commentsOfAFormerProfileAreNotShownWhenTheNextOneFailsToLoad() throws Exception {
        SearchActivity search = openSearch(MainScreenTest.startFromLauncher());
        ViewPager carla = profileFromSearch(search, 2).get().findViewById(R.id.pager);
        carla.setCurrentItem(3);
        // Row 2's profile has two comments in tab 3; anna's load then fails and must not show
        // them.
        waitFor(() -> count(carla, 3) == 2);

        CommonData.API_URL = apiNobodyAnswers();
        // Row 0 of the users tab is anna.
        ViewPager anna = profileFromSearch(search, 0).get().findViewById(R.id.pager);
        anna.setCurrentItem(3);
        // txt_nocat is the comments tab's empty-state text, shown once the load has failed.
        waitFor(() -> tabView(anna, 3).findViewById(R.id.txt_nocat).getVisibility() == View.VISIBLE);
        assertEquals(0, count(anna, 3));
    }

    @Test
    public void commentTappedWhileTheListReloadsOpensTheTappedOne() throws Exception {
        int dora = server.addUser("dora@example.org", "dora", "Dora", "Decker", "pw");
        int img = server.addImage(dora, "Doras Bild", "", "", false);
        api("addImageComment/?id=" + img + "&parent_id=0&user_id=" + dora + "&content=Mein%20Bild");
        SearchActivity search = openSearch(MainScreenTest.startFromLauncher());
        // Row 3 is the fourth user, dora, added after the three seeded ones.
        ActivityController<ProfilViewActivity> profile = profileFromSearch(search, 3);
        ViewPager tabs = profile.get().findViewById(R.id.pager);
        tabs.setCurrentItem(3);
        waitFor(() -> count(tabs, 3) == 1);

        api("deleteImage/?id=" + img + "&user_id=" + dora); // takes the comment with it
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        try {
            // Resuming reloads the profile's lists, and those loads are collected here.
            profile.pause().resume(); // back on the profile: its lists reload
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The loads run to the end on worker threads, but the main looper is not idled, so the
        // list still shows the old row for the deleted picture.
        assertEquals("[]", runOnWorkers(loads).toString()); // loaded, not yet shown
        // The row still shown when tapped is the comment on the deleted picture, and it must open
        // img.
        listOfTab(tabs, 3).performItemClick(null, 0, 0);
        assertEquals(String.valueOf(img), shownId());
    }

    @Test
    public void favouritesShowAfterAnEarlierLoadFoundNone() throws Exception {
        int dora = server.addUser("dora@example.org", "dora", "Dora", "Decker", "pw");
        SearchActivity search = openSearch(MainScreenTest.startFromLauncher());
        ActivityController<ProfilViewActivity> profile = profileFromSearch(search, 3);
        ViewPager tabs = profile.get().findViewById(R.id.pager);
        tabs.setCurrentItem(2);
        // txt_noitem is the favourites tab's empty-state text, shown while dora has no favourites.
        waitFor(() -> tabView(tabs, 2).findViewById(R.id.txt_noitem).getVisibility() == View.VISIBLE);

        api("likeImage/?id=1&user_id=" + dora);
        // The reload after resuming has to show the list and hide the empty text that the earlier
        // load put there.
        profile.pause().resume();
        waitFor(() -> count(tabs, 2) == 1);
        assertEquals(View.VISIBLE, listOfTab(tabs, 2).getVisibility());
        assertEquals(View.GONE, tabView(tabs, 2).findViewById(R.id.txt_noitem).getVisibility());
    }
}
