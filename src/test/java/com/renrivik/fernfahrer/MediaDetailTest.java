/*
 * Robolectric tests of the photo and video detail screens, with each scenario written once as an
 * instance method and run by a photo test and a video test. The tab field (NEW or VIDEOS) selects
 * the grid, the detail activity, the comment endpoint and the expected share link prefix, so a
 * pair's test sets it before anything else. The order of calls is fixed: setUp adds the user bert,
 * twoOfBert seeds two items, and open builds the main screen on first use, taps a grid item and
 * builds the detail screen from the recorded intent. The fields mainScreen, grid, screen and
 * detail carry that state to text, options, comments and the other helpers, which all need open to
 * have run. Waits rely on pass for the screens' delays and waitForRequests for the serial
 * background loads.
 */
package com.renrivik.fernfahrer;

import static com.renrivik.fernfahrer.CategoryMissionTest.tabList;
import static com.renrivik.fernfahrer.CategoryMissionTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo detail screen opened from the main screen's New grid, and the video detail screen
 * opened from its Videos grid. Both show the same views, so most checks serve both.
 */
public class MediaDetailTest extends ServerTestBase {
    /**
     * NEW and VIDEOS are pager positions on the main screen; ANNA and CARLA are user ids on the
     * test server.
     */
    static final int NEW = 0, VIDEOS = 6;
    static final int ANNA = 1, CARLA = 3;

    /**
     * bert is the server id of the user added in setUp; tab must be set before open, which uses it
     * to pick the grid and the expected activity.
     */
    int bert, tab;
    /**
     * Null until the first open; later opens reuse the same main screen and grid, so grid adapter
     * checks compare against the same list.
     */
    ActivityController<MainActivity> mainScreen;
    AdapterView<?> grid;
    /**
     * Both are replaced on every open and on the offline rebuild.
     */
    ActivityController<? extends Activity> screen;
    Activity detail;

    @Before
    public void setUp() {
        // Resets the static comment order to 1 and clears any preselected comment, so every test
        // starts from the same default regardless of what earlier code left in CommonData.
        CommonData.DETAIL_COMMENT_SORT = 1;
        CommonData.DETAIL_COMMENT_ID = null;
        bert = server.addUser("bert@example.org", "bert", "Bert", "Brandt", "geheim");
    }

    /** Two photos or videos of bert, the newest first in the grids; returns the newest id. */
    int twoOfBert(int tab) {
        this.tab = tab;
        // Photos and videos get the same two descriptions, so the same assertions on "Zweites
        // Bild" and "Erstes Bild" serve both tabs.
        if (tab == NEW) {
            server.addImage(bert, "Erstes Bild", "1", "", false);
            // The id of the second item is returned; it is the one at grid position 0.
            return server.addImage(bert, "Zweites Bild", "1", "", false);
        }
        server.addVideo(bert, "Erstes Bild", "", "");
        return server.addVideo(bert, "Zweites Bild", "", "");
    }

    /** Taps the grid item at position on the main screen and waits until the detail shows it. */
    void open(int position, String description) throws Exception {
        if (mainScreen == null) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.renrivik.fernfahrer");
            mainScreen = Robolectric.buildActivity(MainActivity.class, launch).setup();
            // The second argument of tabList is passed as 2 here, as in the main screen tests.
            grid = tabList(mainScreen.get(), tab, 2);
        }
        tap(grid, position);
        // The tap's intent is read from the main screen's shadow and must target Image2Activity
        // for the New tab and Video2Activity otherwise.
        Intent intent = shadowOf(mainScreen.get()).getNextStartedActivity();
        Class<? extends Activity> type = tab == NEW ? Image2Activity.class : Video2Activity.class;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building the screen from that very intent hands its extras to the detail screen.
        screen = Robolectric.buildActivity(type, intent).setup();
        detail = screen.get();
        // The detail screen waits 200 ms before loading a page, so the clock is moved past that
        // before waiting for the description.
        pass();
        waitForText(R.id.info_desc, description);
        waitForRequests(); // the comments are a second request of the same load
    }

    String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    void waitForText(int id, String expected) throws Exception {
        waitFor(() -> expected.equals(text(id)));
    }

    Intent started() {
        return shadowOf(detail).getNextStartedActivity();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's short delays (200 ms before a page loads) pass. */
    static void pass() {
        // 250 ms clears the 200 ms delay with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Waits until the requests sent so far are done (the app's AsyncTasks run one after another),
     * then runs what they left for the screen.
     */
    static void waitForRequests() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] done = {false};
        // AsyncTask.execute uses the serial executor, so this marker runs only after every task
        // queued before it.
        AsyncTask.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
        // Runs what the finished tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void confirm() {
        // Clicks the positive button of the newest dialog, then idles so the work it posts runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Asserts the last dialog offers the login, and that its button opens LoginActivity. */
    void assertLoginOffered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.alert_text2), shadowOf(dialog).getMessage().toString());
        confirm();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }

    /** The entries of the options menu of the toolbar, opened by its icon. */
    ListView options() {
        // The icon with id toolbar_serach opens the popup; idling lets it show before the latest
        // popup window is read.
        detail.findViewById(R.id.toolbar_serach).performClick();
        idle();
        return findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    static ListView findList(View v) {
        // Depth first in child order; the loop stops descending at a ListView or at a view that is
        // no ViewGroup, so the first ListView met is returned, or null when there is none.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Titles come from toString of the adapter's items.
            titles.add(menu.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    void choose(ListView menu, int title) {
        // title is a string resource id resolved on the detail screen, and the tapped position is
        // that of its first match in the menu.
        tap(menu, titles(menu).indexOf(detail.getString(title)));
        idle();
    }

    /** The texts of the comments shown (replies too, folded or not), in their order. */
    List<String> comments() {
        List<String> shown = new ArrayList<>();
        LinearLayout list = detail.findViewById(R.id.comment_containrer);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Hidden replies are children too, so they appear in the list at their position even
            // while folded.
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.comm_text)).getText().toString());
        }
        return shown;
    }

    void waitForComments(String... expected) throws Exception {
        waitFor(() -> comments().equals(Arrays.asList(expected)));
    }

    View comment(String content) {
        // indexOf takes the first match; for a missing text it is -1, getChildAt(-1) returns null,
        // and the caller's findViewById then throws.
        return ((LinearLayout) detail.findViewById(R.id.comment_containrer)).getChildAt(comments().indexOf(content));
    }

    /** Writes text into the comment dialog opened by tapping v, and sends it. */
    void writeComment(View v, String text) {
        // The tap opens the comment dialog; idling lets it show before its edit1 field is filled.
        v.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(text);
        confirm();
    }

    /** A comment another user writes meanwhile, straight to the server. */
    void commentOnServer(int media, int user, String content) throws Exception {
        // The text is URL-encoded as UTF-8, so "Gute Fahrt!" is sent as "Gute+Fahrt%21"; the
        // endpoint name follows tab, e.g. addImageComment for NEW.
        new URL(CommonData.API_URL + "add" + (tab == NEW ? "Image" : "Video") + "Comment/?id=" + media
                + "&parent_id=0&user_id=" + user + "&content=" + URLEncoder.encode(content, "UTF-8")).openStream().close();
    }

    void showsDataSwipesSharesAndLinksTheProfile(int id, String shareLink, int from) throws Exception {
        // A newly seeded item starts with no likes and the no-comment notice shown.
        assertEquals("bert", text(R.id.info_username));
        assertEquals("seit heute", text(R.id.info_text));
        assertEquals("0", text(R.id.info_like_count));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txt_nocomment).getVisibility());

        detail.findViewById(R.id.info_share).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the share intent, whose text is the given prefix followed by the id,
        // so id 12 gives the prefix plus "12".
        assertEquals(shareLink + id, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.info_username).performClick();
        Activity profile = Robolectric.buildActivity(ProfilViewActivity.class, started()).setup().get();
        assertEquals("bert", ((TextView) profile.findViewById(R.id.profil_username)).getText().toString());
        // Tapping the author must also store the author's id and the from value, 0 for photos and
        // 1 for videos, in CommonData.
        assertEquals(bert, CommonData.PROFILVIEW_USERID);
        assertEquals(from, CommonData.PROFILVIEW_FROM);

        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(1);
        pass();
        waitForText(R.id.info_desc, "Erstes Bild");
    }

    @Test
    public void photoShowsItsDataSwipesZoomsSharesAndLinks() throws Exception {
        int id = twoOfBert(NEW);
        open(0, "Zweites Bild");
        ViewPager pager = detail.findViewById(R.id.container);
        // The first page's picture arrives from a load, so the click waits for its drawable.
        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        pager.getChildAt(0).performClick();
        Activity zoom = Robolectric.buildActivity(Image2ZoomActivity.class, started()).setup().get();
        assertNotNull(((ImageView) zoom.findViewById(R.id.zoom_image)).getDrawable());

        detail.findViewById(R.id.banner).performClick();
        // The banner opens its web address through the intent's data string.
        assertEquals("https://www.banner-shop.example/shop", started().getDataString());
        showsDataSwipesSharesAndLinksTheProfile(id, "picshare.example/bild/", 0);
    }

    @Test
    public void videoShowsItsDataSwipesPlaysSharesAndLinks() throws Exception {
        int id = twoOfBert(VIDEOS);
        open(0, "Zweites Bild");
        ViewPager pager = detail.findViewById(R.id.container);
        // A video page gets its second child only once loaded, and that child starts playback.
        waitFor(() -> ((ViewGroup) pager.getChildAt(0)).getChildCount() == 2);
        ((ViewGroup) pager.getChildAt(0)).getChildAt(1).performClick();
        VideoView video = Robolectric.buildActivity(VideoStreamActivity.class, started()).setup().get().findViewById(R.id.video_view);
        // The stream address is IMAGE_ROOT_URL, then "/videos/", the id and ".mp4".
        assertEquals(CommonData.IMAGE_ROOT_URL + "/videos/" + id + ".mp4", shadowOf(video).getVideoURIString());
        showsDataSwipesSharesAndLinksTheProfile(id, "fernfahrer-reporter.de/video/", 1);
    }

    void likeThenUnlike() throws Exception {
        // Logged in as CARLA, who is not the owner, so liking is allowed.
        CommonData.USER_ID = CARLA;
        open(0, "Zweites Bild");
        detail.findViewById(R.id.like_icon).performClick();
        assertEquals(detail.getString(R.string.image_like), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(R.id.info_like_count));
        // The toolbar_menu icon closes the detail screen, and the next open reads the like count
        // back from the server.
        detail.findViewById(R.id.toolbar_menu).performClick();
        assertTrue(detail.isFinishing());

        open(0, "Zweites Bild");
        assertEquals("1", text(R.id.info_like_count));
        // Tapping the count itself removes the like.
        detail.findViewById(R.id.info_like_count).performClick();
        assertEquals(detail.getString(R.string.image_unlike), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(R.id.info_like_count));
        open(0, "Zweites Bild");
        assertEquals("0", text(R.id.info_like_count));
    }

    @Test
    public void photoIsLikedAndUnliked() throws Exception {
        twoOfBert(NEW);
        likeThenUnlike();
    }

    @Test
    public void videoIsLikedAndUnliked() throws Exception {
        twoOfBert(VIDEOS);
        likeThenUnlike();
    }

    /** Comments load newest first or most replied first; a new one and a reply show after the reload. */
    void commentsSortAndNewOnesShow(int from) throws Exception {
        // Uses the tab already set by the calling test; both comments come from ANNA, and with
        // sort 1 from setUp the later one shows first.
        int id = twoOfBert(tab);
        commentOnServer(id, ANNA, "Wo genau war das?");
        commentOnServer(id, ANNA, "Gute Fahrt!");
        CommonData.USER_ID = CARLA;
        open(0, "Zweites Bild");
        waitForComments("Gute Fahrt!", "Wo genau war das?");

        // A reply shows after its parent and starts folded (GONE).
        writeComment(comment("Wo genau war das?").findViewById(R.id.com_addcomm), "A7 bei Hamburg");
        waitForComments("Gute Fahrt!", "Wo genau war das?", "A7 bei Hamburg");
        assertEquals(View.GONE, comment("A7 bei Hamburg").getVisibility());
        writeComment(comment("A7 bei Hamburg").findViewById(R.id.com_addcomm), "Stellingen");
        // A reply to a reply is shown with the replier's name and a comma before the text.
        waitForComments("Gute Fahrt!", "Wo genau war das?", "A7 bei Hamburg", "carla.k, Stellingen");

        TextView sort = detail.findViewById(R.id.strCommentarTitle);
        // The tap switches the order to most replied first, so the replied comment and its replies
        // move ahead of "Gute Fahrt!".
        sort.performClick();
        assertEquals(detail.getString(R.string.comments_sortByBest), sort.getText().toString());
        waitForComments("Wo genau war das?", "A7 bei Hamburg", "carla.k, Stellingen", "Gute Fahrt!");

        writeComment(detail.findViewById(R.id.comicon), "Danke für die Info");
        // In this order a new top-level comment without replies comes before the older "Gute
        // Fahrt!".
        waitForComments("Wo genau war das?", "A7 bei Hamburg", "carla.k, Stellingen", "Danke für die Info", "Gute Fahrt!");
        assertEquals("carla.k", ((TextView) comment("Danke für die Info").findViewById(R.id.comm_user)).getText().toString());

        comment("Gute Fahrt!").findViewById(R.id.comm_user).performClick();
        assertEquals(ProfilViewActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(ANNA, CommonData.PROFILVIEW_USERID);
        assertEquals(from, CommonData.PROFILVIEW_FROM);
    }

    @Test
    public void photoCommentsSortAndNewOnesShow() throws Exception {
        tab = NEW;
        commentsSortAndNewOnesShow(0);
    }

    @Test
    public void videoCommentsSortAndNewOnesShow() throws Exception {
        tab = VIDEOS;
        commentsSortAndNewOnesShow(1);
    }

    /** On one's own photo or video the options edit the description or delete it. */
    void ownOneIsEditedAndDeleted() throws Exception {
        int id = twoOfBert(tab);
        // Logged in as the owner, so the menu must offer edit and delete, in that order.
        CommonData.USER_ID = bert;
        open(0, "Zweites Bild");
        ListView menu = options();
        assertEquals(Arrays.asList(detail.getString(R.string.menu_edit), detail.getString(R.string.menu_delete)), titles(menu));
        choose(menu, R.string.menu_edit);
        // Pausing before the edit screen opens lets the resume below reload the description.
        screen.pause();
        Activity edit = Robolectric.buildActivity(DescriptionModActivity.class, started()).setup().get();
        EditText desc = edit.findViewById(R.id.desc);
        assertEquals("Zweites Bild", desc.getText().toString());
        desc.setText("Stau, drei Stunden");
        // On the edit screen the same toolbar icon saves; the screen finishes once saved.
        edit.findViewById(R.id.toolbar_serach).performClick();
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.desc_saved), ShadowToast.getTextOfLatestToast());
        screen.resume();
        pass();
        waitForText(R.id.info_desc, "Stau, drei Stunden");

        // Grid items are thumbnail address strings; item 0 must end in "/12_thumb.jpg" for id 12,
        // and item 1 is kept to compare after the delete.
        assertTrue(((String) grid.getAdapter().getItem(0)).endsWith("/" + id + "_thumb.jpg"));
        Object older = grid.getAdapter().getItem(1);
        choose(options(), R.string.menu_delete);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals(detail.getString(R.string.delete_succes), ShadowToast.getTextOfLatestToast());
        // After the main screen's pause and resume cycle the older item must move up to position
        // 0.
        mainScreen.pause().resume();
        waitFor(() -> older.equals(grid.getAdapter().getItem(0)));
    }

    @Test
    public void ownPhotoIsEditedAndDeleted() throws Exception {
        tab = NEW;
        ownOneIsEditedAndDeleted();
    }

    @Test
    public void ownVideoIsEditedAndDeleted() throws Exception {
        tab = VIDEOS;
        ownOneIsEditedAndDeleted();
    }

    /** Logged out, like, comment and reply offer the login and no options show; logged in, someone else's is only flagged. */
    void othersOneOffersLoginThenFlag() throws Exception {
        int id = twoOfBert(tab);
        commentOnServer(id, ANNA, "Wo genau war das?");
        // No login is set here, so like, comment and reply each show the login dialog and the
        // options icon stays hidden.
        open(0, "Zweites Bild");
        waitForComments("Wo genau war das?");
        assertEquals(View.GONE, detail.findViewById(R.id.toolbar_serach).getVisibility());
        detail.findViewById(R.id.like_icon).performClick();
        assertLoginOffered();
        // The refused like leaves the count at 0.
        assertEquals("0", text(R.id.info_like_count));
        detail.findViewById(R.id.comicon).performClick();
        assertLoginOffered();
        comment("Wo genau war das?").findViewById(R.id.com_addcomm).performClick();
        assertLoginOffered();

        screen.pause();
        // The user changes while paused, so on resume the screen shows the options, and for a
        // non-owner they hold only the flag entry.
        CommonData.USER_ID = CARLA;
        screen.resume();
        pass();
        waitFor(() -> detail.findViewById(R.id.toolbar_serach).getVisibility() == View.VISIBLE);
        ListView menu = options();
        assertEquals(Arrays.asList(detail.getString(R.string.menu_flag)), titles(menu));
        choose(menu, R.string.menu_flag);
        confirm();
        // Lets the flag request finish and post its toast before that toast is read.
        waitForRequests();
        assertEquals(detail.getString(R.string.flagged_succes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void othersPhotoOffersLoginThenFlag() throws Exception {
        tab = NEW;
        othersOneOffersLoginThenFlag();
    }

    @Test
    public void othersVideoOffersLoginThenFlag() throws Exception {
        tab = VIDEOS;
        othersOneOffersLoginThenFlag();
    }

    /** Opened offline, the screen shows no media; tapping the comment order and leaving don't crash. */
    void openedOfflineIsSortedAndLeftWithoutCrash() throws Exception {
        twoOfBert(tab);
        // The first open happens online; only the second item is opened after the network info is
        // cleared.
        open(0, "Zweites Bild");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(grid, 1);
        // detail.getClass() is Image2Activity or Video2Activity, matching the tab.
        screen = Robolectric.buildActivity(detail.getClass(), shadowOf(mainScreen.get()).getNextStartedActivity()).setup();
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from the worker threads are caught here instead of ending the test
        // elsewhere.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            screen.get().findViewById(R.id.strCommentarTitle).performClick();
            waitForRequests();
            // Leaving goes through pause, stop and destroy while any failed request's results may
            // still be handled.
            screen.pause().stop().destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void photoOpenedOfflineIsSortedAndLeftWithoutCrash() throws Exception {
        tab = NEW;
        openedOfflineIsSortedAndLeftWithoutCrash();
    }

    @Test
    public void videoOpenedOfflineIsSortedAndLeftWithoutCrash() throws Exception {
        tab = VIDEOS;
        openedOfflineIsSortedAndLeftWithoutCrash();
    }

    /** Pages swiped past before their picture came are not added to the pager afterwards. */
    void pagesSwipedPastQuicklyAreNotKept() throws Exception {
        twoOfBert(tab);
        open(0, "Zweites Bild");
        ViewPager pager = detail.findViewById(R.id.container);
        // Both jumps skip the smooth scroll, so the pages near position 3 are passed before their
        // pictures arrive.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(0, false);
        // The first pass fires the page delays, waitForRequests lets the queued loads end, and the
        // second pass runs delays their results post, before the children are counted.
        pass();
        waitForRequests();
        pass();
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void photoPagesSwipedPastQuicklyAreNotKept() throws Exception {
        tab = NEW;
        pagesSwipedPastQuicklyAreNotKept();
    }

    @Test
    public void videoPagesSwipedPastQuicklyAreNotKept() throws Exception {
        tab = VIDEOS;
        pagesSwipedPastQuicklyAreNotKept();
    }
}
