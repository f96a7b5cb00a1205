/*
 * Robolectric tests for the account flows against the test server. They cover registering and
 * logging in, a login that survives a simulated restart with its like count, wrong-password and
 * taken-email errors, password reset for known and unknown addresses, and the connection dialog
 * when the server or the network is missing. Each test fills EditTexts with type, clicks the
 * screen's button, and polls with waitFor for the toast, dialog or finishing screen that the
 * asynchronous request produces. Results are read from CommonData's statics and from shared
 * preferences.
 */
package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginRegistrationTest extends ServerTestBase {

    /**
     * Sets the text directly, so no key events or focus changes take place.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void waitForToast(final String text) throws Exception {
        // Only the latest toast counts: an older toast with the same text that was followed by
        // another one does not end the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills every registration field, with a fixed first and last name, then clicks register;
     * callers wait for the resulting dialog or toast.
     */
    RegistrationActivity register(String email, String username, String password) {
        RegistrationActivity reg = Robolectric.setupActivity(RegistrationActivity.class);
        type(reg, R.id.reg_email, email);
        type(reg, R.id.reg_username, username);
        type(reg, R.id.reg_firstname, "Anna");
        type(reg, R.id.reg_lastname, "Berger");
        type(reg, R.id.reg_password, password);
        reg.findViewById(R.id.bnt_register).performClick();
        return reg;
    }

    @Test
    public void userRegistersAndThenLogsIn() throws Exception {
        RegistrationActivity reg = register("anna@example.org", "anna", "Rad und Achse");
        // A successful registration is reported by a dialog, not by a toast.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.registration_success), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the dialog button queued before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        type(login, R.id.login_name, "anna@example.org");
        type(login, R.id.login_password, "Rad und Achse");
        login.findViewById(R.id.bnt_login).performClick();
        // Waiting for the login screen to finish is the sign that the login request has completed.
        waitFor(login::isFinishing);
        assertTrue(CommonData.USER_ID > 0);
        assertEquals("anna", CommonData.USER_NAME);
        assertEquals("Anna", CommonData.USER_FNAME);
        // A new user has no likes, held as the string "0".
        assertEquals("0", CommonData.USER_LIKES);
        // The login is also kept in shared preferences under sp_user_id and sp_user_name, which
        // the restart test relies on.
        assertEquals(CommonData.USER_ID, CommonData.sharedPref.getInt("sp_user_id", 0));
        assertEquals("anna", CommonData.sharedPref.getString("sp_user_name", ""));
    }

    @Test
    public void loginIsKeptWithItsLikesWhenTheAppStartsAgain() throws Exception {
        // User 1 likes Bert's own photo before he logs in, so his profile should later show 1
        // like.
        int bert = server.addUser("bert@example.org", "bert", "Bert", "Brandt", "richtig");
        int image = server.addImage(bert, "Stau vor dem Elbtunnel", "1", "", false);
        CommonFunctions.readUrl(CommonData.API_URL + "likeImage/?id=" + image + "&user_id=1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_name, "bert@example.org");
        type(login, R.id.login_password, "richtig");
        login.findViewById(R.id.bnt_login).performClick();
        waitFor(login::isFinishing);

        // a new process: the statics hold their first values until the application restores them
        CommonData.USER_ID = 0;
        CommonData.USER_NAME = "";
        CommonData.USER_LIKES = "0";
        // Running the application's onCreate again is expected to restore the user from shared
        // preferences; otherwise the profile would not show bert.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity main = MainScreenTest.startFromLauncher();
        PushNotifyTest.tapDrawer(main, R.id.action_profil);
        // The intent that the drawer started is built into the profile screen by hand.
        ProfilViewActivity profile = Robolectric.buildActivity(ProfilViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("bert", ((TextView) profile.findViewById(R.id.profil_username)).getText().toString());
        assertEquals("1 Likes", ((TextView) profile.findViewById(R.id.profil_likes)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndMarksFields() throws Exception {
        server.addUser("bert@example.org", "bert", "Bert", "Brandt", "richtig");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_name, "bert@example.org");
        type(login, R.id.login_password, "falsch");
        login.findViewById(R.id.bnt_login).performClick();
        waitForToast("E-Mail oder Passwort ist falsch.");
        EditText name = login.findViewById(R.id.login_name);
        // A failed login turns the name field to the error colour and leaves the screen open.
        assertEquals(login.getResources().getColor(R.color.colorLoginErrorText), name.getCurrentTextColor());
        assertTrue(!login.isFinishing());
        // A failed login stores no user id.
        assertEquals(0, CommonData.sharedPref.getInt("sp_user_id", 0));
    }

    @Test
    public void takenEmailFailsRegistration() throws Exception {
        server.addUser("bert@example.org", "bert", "Bert", "Brandt", "richtig");
        register("bert@example.org", "bert2", "geheim");
        waitForToast("Diese E-Mail-Adresse ist bereits registriert.");
        // A taken address shows only the server's toast and no success dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void passwordResetForKnownAndUnknownEmail() throws Exception {
        server.addUser("bert@example.org", "bert", "Bert", "Brandt", "richtig");
        PasswordActivity reset = Robolectric.setupActivity(PasswordActivity.class);
        type(reset, R.id.login_name, "niemand@example.org");
        reset.findViewById(R.id.login_button).performClick();
        // An unknown address gets the server's toast and no dialog.
        waitForToast("Diese E-Mail-Adresse ist nicht bekannt.");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(reset, R.id.login_name, "bert@example.org");
        reset.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog text is the fixed message, a space, the known address and "!".
        assertEquals(reset.getString(R.string.password_successfully_sent) + " bert@example.org!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    static String connectionDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void passwordResetWithTheServerDownSaysSo() throws Exception {
        // Resetting the static dialog field keeps a dialog left over from an earlier test from
        // affecting this one.
        CommonFunctions.connectionDialog = null;
        CommonData.API_URL = apiNobodyAnswers();
        PasswordActivity reset = Robolectric.setupActivity(PasswordActivity.class);
        type(reset, R.id.login_name, "bert@example.org");
        reset.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(reset.getString(R.string.login_msg_nointernet), connectionDialogMessage());
    }

    @Test
    public void loginScreenOpensAndClosesWithoutNetwork() throws Exception {
        CommonFunctions.connectionDialog = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The dialog is checked straight after setup with no waiting, so it has to appear while
        // the screen starts.
        assertEquals(login.get().getString(R.string.login_msg_nointernet), connectionDialogMessage());
        // Taking the screen through pause, stop and destroy checks that it also closes with no
        // network and the dialog present.
        login.pause().stop().destroy();
    }
}
