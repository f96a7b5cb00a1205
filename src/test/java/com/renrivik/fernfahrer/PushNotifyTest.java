/*
 * Robolectric tests of push messages, the notification setting and the unread bubble, run against
 * the test server that ServerTestBase provides. receive wraps string pairs in a RemoteMessage and
 * hands it to a new MyFirebaseMessagingService, and the tests then read what the shadowed
 * NotificationManager holds. The other tests drive MainActivity through its drawer with tapDrawer
 * and check the stored preferences sp_wantnotify and sp_mission2open and the notify_bubble view.
 * logIn writes the user both to shared preferences and to the CommonData statics, and it is called
 * before MainScreenTest.startFromLauncher so that the started activity sees the logged-in user.
 */
package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushNotifyTest extends ServerTestBase {

    /** Hands the app's messaging service the data message Firebase would deliver. */
    static void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key and value, so receive("id", "7", "title", "Stau") puts two
        // entries; an odd count makes the last key read past the array and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // setupService builds and creates a new service instance on each call, so no state carries
        // over between two received messages.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void logIn(int id, String name) {
        // commit writes at once rather than in the background, so the values are there when the
        // activity started next reads them.
        CommonData.sharedPref.edit().putInt("sp_user_id", id).putString("sp_user_name", name).commit();
        CommonData.USER_ID = id;
        CommonData.USER_NAME = name;
    }

    static void tapDrawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs what the menu action posted to the main looper, so the dialog or the started
        // activity exists before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user whose image another user liked and commented on, and who commented on it herself. */
    int userWithTwoNotifications() {
        int dora = server.addUser("dora@example.org", "dora", "Dora", "Dietz", "geheim12");
        int ben = server.addUser("ben@example.org", "ben_k", "Ben", "Kurz", "geheim34");
        int image = server.addImage(dora, "Nebel auf der A3", "1", "", false);
        // The like is sent straight to the server API, while each comment goes through sendComment
        // with USER_ID switched first: ben's like and comment count for dora, and her own "Danke!"
        // is the comment the bubble test expects not to count.
        CommonFunctions.readUrl(CommonData.API_URL + "likeImage/?id=" + image + "&user_id=" + ben);
        CommonData.USER_ID = ben;
        CommonFunctions.sendComment("addImageComment", image, 0, "Fahr vorsichtig!");
        CommonData.USER_ID = dora;
        CommonFunctions.sendComment("addImageComment", image, 0, "Danke!");
        return dora;
    }

    @Test
    public void pushShowsDecodedNotificationWhenSettingIsOn() {
        CommonData.sharedPref.edit().putInt("sp_wantnotify", 1).commit();
        // The values come form-encoded ('+' for a space, %3A, %C3%A4, %26), and the assertions
        // expect them decoded; "id" 7 is the key under which getNotification finds it.
        receive("title", "Neuer+Auftrag%3A+Gl%C3%A4tte", "text", "Zeigt+uns+Schnee+%26+Eis", "id", "7", "image", "/missions/1.jpg");
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("Neuer Auftrag: Glätte", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zeigt uns Schnee & Eis", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachOfTwoNotificationsOpensTheAppWhenTapped() throws Exception {
        CommonData.sharedPref.edit().putInt("sp_wantnotify", 1).commit();
        receive("title", "Stau", "text", "A7", "id", "7");
        receive("title", "Blitzer", "text", "A1", "id", "8");
        // The two messages carry different ids, 7 and 8, so the second notification does not
        // replace the first, and each content intent can be sent on its own.
        shadowOf(notifications()).getNotification(7).contentIntent.send();
        shadowOf(notifications()).getNotification(8).contentIntent.send();
        for (int i = 0; i < 2; i++) {
            // Each call pops one started activity, so the loop checks both taps in turn.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void drawerItemTurnsSettingOnAndOffAndOffShowsNoPush() throws Exception {
        logIn(server.addUser("eva@example.org", "eva", "Eva", "Ernst", "geheim56"), "eva");
        MainActivity main = MainScreenTest.startFromLauncher();

        tapDrawer(main, R.id.action_notify);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing stored sp_wantnotify for this fresh user, and the dialog reports the setting as
        // off.
        assertEquals(main.getString(R.string.notify_is_off), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default 0 differs from the expected 1, so a missing key fails here, just as the
        // default 1 does for the expected 0 further down.
        assertEquals(1, CommonData.sharedPref.getInt("sp_wantnotify", 0));

        tapDrawer(main, R.id.action_notify);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notify_is_on), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, CommonData.sharedPref.getInt("sp_wantnotify", 1));

        receive("title", "Stau", "text", "A7", "id", "8");
        // With the setting off, the received message posts no notification at all.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void pushWithMissionOpensItOnNextStartAndMissionScreenClearsIt() throws Exception {
        // The setting is never turned on in this test, yet the mission id 2 is still stored for
        // the next start.
        receive("title", "Auftrag", "text", "Neu", "id", "9", "openMission", "2");
        assertEquals(2, CommonData.sharedPref.getInt("sp_mission2open", 0));

        MainActivity main = MainScreenTest.startFromLauncher();
        // The mission screen is started only after the launch has loaded its data, so the test
        // waits until some activity has been started.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MissionInnerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, CommonData.MISSION_INNER_ID);
        // The title, text and end text asserted here are those of mission 2 on the test server.
        assertEquals("Kein limit", CommonData.MISSION_INNER_ENDTEXT);

        MissionInnerActivity mission = Robolectric.buildActivity(MissionInnerActivity.class, next).setup().get();
        assertEquals("Die schönste Raststätte", ((TextView) mission.findViewById(R.id.imageview_title)).getText().toString());
        assertEquals("Wo macht ihr am liebsten Pause?", ((TextView) mission.findViewById(R.id.imageview_text)).getText().toString());
        mission.onBackPressed();
        // The default -1 lets only a stored 0 pass, so the key is shown to be reset rather than
        // absent.
        assertEquals(0, CommonData.sharedPref.getInt("sp_mission2open", -1));
    }

    @Test
    public void bubbleShowsOthersLikesAndCommentsUntilTheNotificationsTabIsRead() throws Exception {
        logIn(userWithTwoNotifications(), "dora");
        MainActivity main = MainScreenTest.startFromLauncher();
        final TextView bubble = main.findViewById(R.id.notify_bubble);
        // The count of 2 is ben's like and ben's comment; dora's own comment is not counted.
        waitFor(() -> bubble.getVisibility() == View.VISIBLE && bubble.getText().toString().equals("2"));

        tapDrawer(main, R.id.action_profil);
        ProfilViewActivity profile = Robolectric.buildActivity(ProfilViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final ViewPager pager = profile.findViewById(R.id.pager);
        // Five tabs mark the user's own profile, and index 4 is its notifications tab.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        // Both notifications have to be listed before leaving, since showing the tab is what marks
        // them read.
        waitFor(() -> MainScreenTest.itemsOfTab(pager, 4) == 2);
        profile.findViewById(R.id.toolbar_menu).performClick();
        assertTrue(profile.isFinishing());

        // The bubble hides only after MainActivity takes over again once the profile finishes.
        waitFor(() -> bubble.getVisibility() == View.GONE);
    }

    @Test
    public void loggingOutHidesTheBubble() throws Exception {
        logIn(userWithTwoNotifications(), "dora");
        MainActivity main = MainScreenTest.startFromLauncher();
        final TextView bubble = main.findViewById(R.id.notify_bubble);
        waitFor(() -> bubble.getVisibility() == View.VISIBLE);

        tapDrawer(main, R.id.action_logout);
        // Logging out hides the bubble even though the notifications were never read.
        waitFor(() -> bubble.getVisibility() == View.GONE);
    }
}
