/*
 * Runs the app's upload flow under Robolectric against the in-process server from ServerTestBase.
 * A screen's "+" dialog starts a camera or gallery request, the test hands back a result, and the
 * content, selector and description screens are stepped through until the server's XML listings
 * hold the new item. Gallery stands in for the media store, so a picked content Uri resolves to a
 * file in the cache directory, and turnedPhoto writes a JPEG with orientation and GPS EXIF tags.
 * The helpers chain the screens: each one builds or drives the activity that the previous screen
 * started. CommonData's statics are set again before every test because they outlive each screen.
 */
package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Upload of a photo or a video through the "+" of the main, category and mission screens.
 */
public class UploadTest extends ServerTestBase {

    /** The gallery's media store: the file behind a picked content Uri (its DATA column). */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so entries put by one test stay for later tests in the same JVM; each test uses
         * its own Uri (41, 7, 42, 43), so they never collide.
         */
        static final Map<Uri, String> files = new HashMap<>();
        public boolean onCreate() { return true; }
        /**
         * Answers any query with a single row holding the mapped path, ignoring selection and
         * sort. The caller must ask for exactly one column, because MatrixCursor rejects a row of
         * another length. An unmapped Uri gives a null value, which is how media/43 acts as a
         * picture with no file behind it.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] {files.get(uri)});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Scratch folder for the photos and clips the tests write.
     */
    File dir;

    @Before
    public void logInAnna() {
        Robolectric.setupContentProvider(Gallery.class, "media");
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Cleared so that a position left by an earlier test can't pass for one read from this
        // test's photo.
        CommonData.taken_photo_lat = null;
        // The logged-in user goes both into CommonData and into the shared preferences, so the two
        // agree; loggedOutThePlusOffersTheLogin overrides both.
        CommonData.USER_ID = 1;
        CommonData.USER_NAME = "anna_trucker";
        CommonData.sharedPref.edit().putInt("sp_user_id", 1).putString("sp_user_name", "anna_trucker").commit();
    }

    /**
     * Fetches one API call's raw XML body straight from the server. The delimiter \A matches only
     * at the start of input, so next() returns the whole stream as one token.
     */
    static String api(String path) throws Exception {
        try (InputStream in = new URL(CommonData.API_URL + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock the way waitFor's
     * idleFor does.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "+" and picks the dialog's item; returns the request the screen started. */
    static IntentForResult plus(Activity screen, int item) {
        screen.findViewById(R.id.add_photo).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(item);
        // Lets the work posted by the item click run before the started request is read.
        idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Starts the screen the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the start the screen recorded and builds that activity from the same intent, so
        // any extras the app put in reach the new screen. The class check fails at once when
        // something else was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rows of a selector once loaded. */
    static ListView rows(final Activity selector, final int count) throws Exception {
        final ListView list = selector.findViewById(R.id.list_view2);
        // Equality, not "at least": a list that shows an extra row never meets the wait and fails
        // after waitFor's ten seconds.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == count);
        return list;
    }

    /** Waits until a selector row shows its picture, loaded from the server. */
    static void showsPicture(ListView list, int row) throws Exception {
        final ImageView picture = list.getChildAt(row).findViewById(R.id.row_image);
        // The row counts as showing its picture only once its drawable is a BitmapDrawable.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
    }

    /** Describes and uploads on DescriptionSelectorActivity, started by the selector. */
    static void describeAndUpload(Activity selector, String text) throws Exception {
        final DescriptionSelectorActivity describe = next(selector, DescriptionSelectorActivity.class);
        ((EditText) describe.findViewById(R.id.desc)).setText(text);
        describe.findViewById(R.id.toolbar_serach).performClick();
        // The upload runs off the main thread, so the test waits until the description screen
        // finishes on its own.
        waitFor(describe::isFinishing);
        // Success closes the selector that led here as well.
        assertTrue(selector.isFinishing());
        // 1 is the value these tests take as a successful upload.
        assertEquals(1, CommonData.CAPTURE_SUCC);
    }

    /** Writes a 40x20 photo taken with the camera turned (EXIF orientation 6), with its position. */
    static File turnedPhoto(File jpeg) throws Exception {
        jpeg.getParentFile().mkdirs();
        // 40 wide and 20 high as stored. Orientation 6 means the picture must be turned a quarter
        // clockwise to stand upright, which gives 20x40, and halved that is the 10x20 asserted in
        // the first test.
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // Degrees, minutes, seconds as rationals: 53 + 30/60 = 53.5 and 10 + 0 + 0 = 10.0. The
        // refs N and E keep both values positive.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "53/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "10/1,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Without saveAttributes the tags would stay in memory only and the app would read a JPEG
        // without them.
        exif.saveAttributes();
        return jpeg;
    }

    @Test
    public void photoFromTheGalleryGoesIntoTwoCategories() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/41");
        Gallery.files.put(picked, turnedPhoto(new File(dir, "pick.jpg")).getPath());

        // Started from the launcher intent, as a tap on the app icon would start it.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.renrivik.fernfahrer")).setup();
        MainActivity main = mainScreen.get();
        final ViewPager pager = main.findViewById(R.id.pager);
        // The New tab holds 8 items before the upload; after it, 9 are expected.
        waitFor(() -> MainScreenTest.itemsOfTab(pager, 0) == 8);

        IntentForResult pick = plus(main, 1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Paused as when the picker covers the screen; the resume further down is what makes the
        // New tab reload.
        mainScreen.pause();
        // The result carries the Uri that Gallery maps to pick.jpg.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Halved, turned upright, with the position of the photo.
        assertEquals(10, CommonData.taken_photo.getWidth());
        assertEquals(20, CommonData.taken_photo.getHeight());
        assertEquals(53.5f, CommonData.taken_photo_lat, 0.01f);
        assertEquals(10.0f, CommonData.taken_photo_long, 0.01f);

        ContentSelectorActivity content = next(main, ContentSelectorActivity.class);
        content.findViewById(R.id.select_category).performClick();
        CategorySelectorActivity categories = next(content, CategorySelectorActivity.class);
        ListView list = rows(categories, 3);
        showsPicture(list, 2);
        // Rows 0 and 2 are categories 1 and 3: the server numbers categories from 1 in seed order.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        // The toolbar button moves on to the description screen.
        categories.findViewById(R.id.toolbar_serach).performClick();
        describeAndUpload(categories, "Glätte & Schnee auf der A7");
        assertTrue(content.isFinishing());

        // The New tab reloads; the photo is in categories 1 and 3 and on Anna's profile.
        mainScreen.resume();
        waitFor(() -> MainScreenTest.itemsOfTab(pager, 0) == 9);
        // Id 9 follows the 8 items of the New tab. The size 10x20 is the halved upright photo, and
        // & shows as &amp; because the server escapes it. The string stops before username, so the
        // tags after it don't matter.
        String item = "<image><id>9</id><image_url_hd>/images/9.jpg</image_url_hd><thumb_url>/images/9_thumb.jpg</thumb_url><img_width>10</img_width><img_height>20</img_height><description>Glätte &amp; Schnee auf der A7</description><user_id>1</user_id>";
        for (String shown : new String[] {"latestImages", "getCategory?id=1", "getCategory?id=3", "getUploadedImages?user_id=1"}) {
            assertTrue(shown, api(shown).contains(item));
        }
        assertFalse(api("getCategory?id=2").contains(item));
    }

    @Test
    public void photoFromTheCameraIsHalvedAndPlaced() throws Exception {
        // As on a device, the public Pictures folder lies in the storage the FileProvider serves.
        Path sdcard = dir.toPath().resolve("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // With these permissions granted, the app's permission checks pass and the camera request
        // itself is what gets started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity main = MainScreenTest.startFromLauncher();

        IntentForResult camera = plus(main, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Written after the request starts and before the result, as a camera would write it, at
        // the path the app's capture is expected at.
        turnedPhoto(new File(sdcard.toFile(), "Pictures/Radio88/Profil.jpg"));
        // No data Intent: the photo is found through the file alone.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Robolectric's MediaStore decodes the camera's photo as 100x100: halved, with the position.
        assertEquals(50, CommonData.taken_photo.getWidth());
        assertEquals(53.5f, CommonData.taken_photo_lat, 0.01f);
        assertEquals(10.0f, CommonData.taken_photo_long, 0.01f);
        next(main, ContentSelectorActivity.class);
    }

    @Test
    public void videoFromTheGalleryGoesIntoAMission() throws Exception {
        File clip = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Not a real MP4; the app gets its still from the frame registered below, not from
            // these bytes.
            out.write("mp4 bytes".getBytes("UTF-8"));
        }
        Bitmap still = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.BLUE);
        // The shadow hands back this 32x18 still for the clip's path at time 1000000; the content
        // screen must show exactly this bitmap.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, still);
        Uri picked = Uri.parse("content://media/external/video/media/7");
        Gallery.files.put(picked, clip.getPath());

        MissionActivity missions = Robolectric.setupActivity(MissionActivity.class);
        ListView missionList = missions.findViewById(R.id.list_view2);
        // Three missions are loaded; the first row is picked.
        waitFor(() -> missionList.getChildCount() == 3);
        missionList.performItemClick(missionList.getChildAt(0), 0, 0);
        MissionInnerActivity mission = next(missions, MissionInnerActivity.class);

        IntentForResult pick = plus(mission, 3);
        assertEquals("video/*", pick.intent.getType());
        shadowOf(mission).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked Uri is resolved to the clip's file path through Gallery's DATA column, and 1
        // marks a video.
        assertEquals(clip.getPath(), CommonData.VideoURI);
        assertEquals(1, CommonData.CAPTURE_TYPE);

        ContentSelectorActivity content = next(mission, ContentSelectorActivity.class);
        assertTrue(still.sameAs(((BitmapDrawable) ((ImageView) content.findViewById(R.id.bg_image)).getDrawable()).getBitmap()));
        content.findViewById(R.id.select_mission).performClick();
        MissionSelectorActivity selector = next(content, MissionSelectorActivity.class);
        // Only 2 of the 3 missions are open.
        ListView open = rows(selector, 2);
        showsPicture(open, 0);
        open.getChildAt(0).performClick();
        selector.findViewById(R.id.toolbar_serach).performClick();
        // A mission upload selects mission "1" and leaves the category list as the empty string.
        assertEquals("1", CommonData.LISTVIEW_SELECTED_MISSION);
        assertEquals("", CommonData.LISTVIEW_SELECTED_CATEGORIES);
        describeAndUpload(selector, "Schneeglätte am Brenner");

        // 32x18 are the still's size, which the server stores as the video's width and height.
        String item = "<video><id>3</id><image_url_hd>/videos/3.jpg</image_url_hd><thumb_url>/videos/3_thumb.jpg</thumb_url><video_url>/videos/3.mp4</video_url><img_width>32</img_width><img_height>18</img_height><description>Schneeglätte am Brenner</description><user_id>1</user_id>";
        assertTrue(api("getVideos").contains(item));
        assertTrue(api("getUploadedVideos?user_id=1").contains(item));
    }

    @Test
    public void galleryPhotoWithoutAReadableFileOpensNoEditor() throws Exception {
        File note = new File(dir, "note.jpg");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write("no photo".getBytes("UTF-8"));
        }
        // As on a device, a file that is no image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri unreadable = Uri.parse("content://media/external/images/media/42");
        Gallery.files.put(unreadable, note.getPath());
        // A cloud gallery has no file behind this one: its DATA column is null.
        Uri withoutFile = Uri.parse("content://media/external/images/media/43");

        MissionActivity missions = Robolectric.setupActivity(MissionActivity.class);
        ListView missionList = missions.findViewById(R.id.list_view2);
        waitFor(() -> missionList.getChildCount() == 3);
        missionList.performItemClick(missionList.getChildAt(0), 0, 0);
        MissionInnerActivity mission = next(missions, MissionInnerActivity.class);

        // Three screens times two Uris gives six cases, and each must start nothing and stay open.
        for (Activity screen : new Activity[] {MainScreenTest.startFromLauncher(), mission, Robolectric.setupActivity(CategoryInnerActivity.class)}) {
            for (Uri picked : new Uri[] {withoutFile, unreadable}) {
                IntentForResult pick = plus(screen, 1);
                // Clears the gallery request and anything else recorded, so the check below sees
                // only what handling the result started.
                shadowOf(screen).clearNextStartedActivities();
                shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
                assertNull(shadowOf(screen).getNextStartedActivity());
                assertFalse(screen.isFinishing());
            }
        }
    }

    /** The mission and the category selector, opened from the content screen. */
    static Activity[] selectors() {
        // The content screen needs a taken photo, so a 20x10 blank bitmap is set first.
        CommonData.taken_photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ContentSelectorActivity content = Robolectric.setupActivity(ContentSelectorActivity.class);
        content.findViewById(R.id.select_mission).performClick();
        MissionSelectorActivity missions = next(content, MissionSelectorActivity.class);
        content.findViewById(R.id.select_category).performClick();
        return new Activity[] {missions, next(content, CategorySelectorActivity.class)};
    }

    static void nextWantsAChoice(Activity[] selectors) {
        for (Activity selector : selectors) {
            // Reset so the toast read below is the one this click showed.
            ShadowToast.reset();
            selector.findViewById(R.id.toolbar_serach).performClick();
            assertEquals(selector.getString(R.string.photo_please_choose), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(selector).getNextStartedActivity());
        }
    }

    @Test
    public void selectorsWantAChoiceAndOfferOpenMissionsOnly() throws Exception {
        Activity[] selectors = selectors();
        // "Sommerferien-Stau" ended ten days ago.
        ListView open = rows(selectors[0], 2);
        assertEquals("Wintereinbruch", ((TextView) open.getChildAt(0).findViewById(R.id.row_name)).getText().toString());
        assertEquals("Die schönste Raststätte", ((TextView) open.getChildAt(1).findViewById(R.id.row_name)).getText().toString());
        // The category selector lists all 3 categories.
        rows(selectors[1], 3);
        nextWantsAChoice(selectors);
    }

    @Test
    public void selectorsWithoutAListWantAChoice() throws Exception {
        // No list has loaded since the start, and the server can't be reached.
        CategorySelectorActivity.item_id = null;
        MissionSelectorActivity.item_id = null;
        server.stop();
        Activity[] selectors = selectors();
        // The mission selector shows its txt_nocat view once its load has failed.
        waitFor(() -> selectors[0].findViewById(R.id.txt_nocat).getVisibility() == View.VISIBLE);
        nextWantsAChoice(selectors);
    }

    @Test
    public void loggedOutThePlusOffersTheLogin() throws Exception {
        // User 0 in both CommonData and the preferences, so every "+" below finds no one logged
        // in.
        CommonData.USER_ID = 0;
        CommonData.sharedPref.edit().putInt("sp_user_id", 0).commit();
        CommonData.MISSION_INNER_ENDED = "0";
        Activity[] screens = {MainScreenTest.startFromLauncher(),
                Robolectric.setupActivity(CategoryInnerActivity.class), Robolectric.setupActivity(MissionInnerActivity.class)};
        for (Activity screen : screens) {
            screen.findViewById(R.id.add_photo).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // Instead of the four-item dialog, "+" asks the user to log in, and the positive
            // button opens LoginActivity.
            assertEquals(screen.getString(R.string.alert_text), shadowOf(ask).getMessage().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
