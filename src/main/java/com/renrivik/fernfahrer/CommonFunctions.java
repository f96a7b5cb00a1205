/*
 * Helpers shared by the screens, plus the server calls that no single screen owns. Requests go
 * through readUrl, which fetches a URL as UTF-8 text without its first line; callers then parse
 * that text with XMLParser and read fields from the first matching element. Failures are logged,
 * and earlier values are left in place. connectionDialog and unreadNotifications are static state
 * shared across activities: the dialog field keeps at most one connectivity warning on screen, and
 * getUnreadNotificationsCount stores the count that notifyBubble later shows. The network helpers
 * block the calling thread, and Android rejects network I/O on the main thread.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;

/**
 * Helpers that the screens share, and the server calls that are not tied to one screen.
 */
public class CommonFunctions {

    /**
     * Kept static so that a later call, even from another activity, sees that a dialog is still
     * showing and does not stack a second one.
     */
    static AlertDialog connectionDialog;
    // Unread notifications of the logged-in user, as last counted by the server
    static int unreadNotifications = 0;

    //region INTERNET
    /**
     * True when the device is online; otherwise tells the user once (the main screen asks every second).
     */
    public static boolean CheckInternet(Activity activity) {
        // A new detector is built on each call; it only reads the current connectivity.
        if (new ConnectionDetector(activity).isConnectingToInternet()) {
            return true;
        }
        showConnectionDialog(activity);
        return false;
    }

    /**
     * An answer came back empty or broken.
     */
    public static void CheckXMLInternet(Activity activity) {
        showConnectionDialog(activity);
    }

    static void showConnectionDialog(Activity activity) {
        // Nothing is shown when there is no activity, when the activity is finishing (a dialog
        // cannot attach to its window then) or when a warning is already on screen, so repeated
        // checks raise only one dialog.
        if (activity == null || activity.isFinishing() || (connectionDialog != null && connectionDialog.isShowing())) {
            return;
        }
        connectionDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.app_name))
                .setMessage(activity.getResources().getString(R.string.login_msg_nointernet))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Reads an answer of the server: the first line is skipped, the others are joined.
     */
    static String readUrl(String address) {
        StringBuilder result = new StringBuilder();
        BufferedReader in = null;
        try {
            // Only the endpoint: the query may carry credentials
            Log.i(CommonData.TAG, "URL: " + address.split("\\?")[0]);
            in = new BufferedReader(new InputStreamReader(new URL(address).openConnection().getInputStream(), "UTF-8"));
            // The first line is read and thrown away. Callers' parsing expects the answer without
            // it, so removing this read changes what XMLParser receives.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined with no separator, so line breaks inside the answer are lost.
                result.append(line);
            }
        } catch (Exception e) {
            // Any failure (bad URL, HTTP error, broken stream) is only logged, and whatever was
            // read so far is returned, possibly "".
            Log.e(CommonData.TAG, "readUrl: " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The method returns an empty string, never null, when nothing was read, so callers cannot
        // tell "no data" from "request failed".
        return result.toString();
    }
    //endregion

    //region IMAGES
    public static Bitmap getBitmapFromURL(String src) {
        // A null address gives null without any network access.
        if (src == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data that is not an image, so a null result covers
            // both download and decode failures.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(CommonData.TAG, "getBitmapFromURL: " + e);
            return null;
        }
    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // createBitmap sizes the result to the rotated bounds, so a 90-degree turn of a 400x300
        // bitmap gives 300x400. The filter flag smooths the pixels, and the source bitmap is left
        // unchanged.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The file path behind a picked or recorded video.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Asks the content resolver for the media row's DATA column, which holds the file
            // path.
            cursor = context.getContentResolver().query(contentUri, new String[] {MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            }
        } catch (Exception e) {
            Log.e(CommonData.TAG, "getRealPathFromUri: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentUri.getPath();
    }

    public static boolean shouldAskPermission() {
        // Runtime permissions start after LOLLIPOP_MR1 (API 22), meaning on API 23 and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    //endregion

    //region TEXT
    public static String implodeArray(String[] inputArray, String glueString) {
        // The glue goes only between elements: {"a","b","c"} with "," gives "a,b,c", one element
        // gives itself, and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inputArray.length; i++) {
            if (i > 0) {
                sb.append(glueString);
            }
            sb.append(inputArray[i]);
        }
        return sb.toString();
    }

    public static String removeDiacriticalMarks(String string) {
        // NFD splits a letter such as "é" into "e" plus a combining accent, and the regex removes
        // the accent, so "Café" becomes "Cafe". Letters with no decomposition, such as "ß", stay
        // as they are.
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
    //endregion

    //region KEYBOARD
    /**
     * A touch anywhere outside a text field hides the keyboard.
     */
    public void setupUI(View view, final Activity activity) {
        // Text fields keep their own touch handling, so tapping into one still opens the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the event unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            // The recursion covers the whole view tree as it exists now. Views added later get no
            // listener unless setupUI runs again.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // When no view has focus, there is no window token to hide the keyboard from, so nothing
        // is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
    //endregion

    //region NAVIGATION
    /**
     * The toolbar logo leads back to the main screen.
     */
    public static void HeaderLogoFunc(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP closes the activities above an existing MainActivity, and SINGLE_TOP hands the
        // intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the target app, with the share string as its title.
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.share)));
    }
    //endregion

    //region SERVER
    /**
     * Sends a comment (parentCommentId 0) or a reply as the logged-in user; apiMethod is
     * addImageComment or addVideoComment.
     */
    public static void sendComment(String apiMethod, int mediaId, int parentCommentId, String text) {
        try {
            // Only the text is URL-encoded, since the ids are plain numbers. The answer is
            // ignored, and a failure is neither retried nor shown to the user.
            readUrl(CommonData.API_URL + apiMethod + "/?id=" + mediaId + "&parent_id=" + parentCommentId
                    + "&user_id=" + CommonData.USER_ID + "&content=" + URLEncoder.encode(text, "UTF-8"));
        } catch (Exception e) {
            Log.e(CommonData.TAG, "sendComment: " + e);
        }
    }

    public static void getUnreadNotificationsCount(int userId) {
        // An id of 0 or below means nobody is logged in, so the count is reset without a request.
        if (userId <= 0) {
            unreadNotifications = 0;
            return;
        }
        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(readUrl(CommonData.API_URL + "getUnreadNotificationsCount/?user_id=" + userId));
            Element dict = (Element) doc.getElementsByTagName("dict").item(0);
            // The count changes only on status "ok". Any other status, or an exception, keeps the
            // previous value.
            if (parser.getValue(dict, "status").equals("ok")) {
                unreadNotifications = Integer.parseInt(parser.getValue(dict, "count"));
            }
        } catch (Exception e) {
            Log.e(CommonData.TAG, "getUnreadNotificationsCount: " + e);
        }
    }

    /**
     * Shows the unread count on the main screen's bubble.
     */
    public static void notifyBubble(Activity activity) {
        TextView bubble = (TextView) activity.findViewById(R.id.notify_bubble);
        // The bubble is hidden for a logged-out user or a zero count. The calling activity's
        // layout must contain notify_bubble, or setText and setVisibility fail on null.
        if (CommonData.USER_ID > 0 && unreadNotifications > 0) {
            bubble.setText(String.valueOf(unreadNotifications));
            bubble.setVisibility(View.VISIBLE);
        } else {
            bubble.setVisibility(View.GONE);
        }
    }

    /**
     * Fills MISSION_INNER_* with one mission, for the link of a push message.
     */
    public static void getMissionDeatil2DirectLink(int missionId) {
        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(readUrl(CommonData.API_URL + "getMission/?id=" + missionId));
            Element mission = (Element) doc.getElementsByTagName("mission").item(0);
            // The fields are assigned one at a time, so an exception partway through leaves
            // MISSION_INNER_* partly filled with the new mission and partly with old values.
            CommonData.MISSION_INNER_ID = Integer.parseInt(parser.getValue(mission, "id"));
            CommonData.MISSION_INNER_NAME = parser.getValue(mission, "title");
            // The server returns a relative image path, which is joined to IMAGE_ROOT_URL with
            // "/".
            CommonData.MISSION_INNER_IMAGE = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(mission, "lead_image");
            CommonData.MISSION_INNER_TEXT = parser.getValue(mission, "lead_text");
            CommonData.MISSION_INNER_ENDTEXT = parser.getValue(mission, "mission_end_labal");
            CommonData.MISSION_INNER_ENDED = parser.getValue(mission, "ended");
        } catch (Exception e) {
            Log.e(CommonData.TAG, "getMissionDeatil2DirectLink: " + e);
        }
    }
    //endregion

    //region SETTINGS
    /**
     * Turns the push notifications on or off.
     */
    public static void NotifyAlertDialog(Activity activity) {
        final SharedPreferences pref = CommonData.sharedPref;
        // Only the stored value 1 counts as on; a missing key reads as 0, meaning off.
        boolean on = pref.getInt("sp_wantnotify", 0) == 1;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.menu_notify))
                .setMessage(activity.getResources().getString(on ? R.string.notify_is_on : R.string.notify_is_off))
                .setPositiveButton(activity.getResources().getString(R.string.notify_on), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes the choice right away, and either button closes the dialog
                        // after storing it.
                        pref.edit().putInt("sp_wantnotify", 1).commit();
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.notify_off), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pref.edit().putInt("sp_wantnotify", 0).commit();
                    }
                })
                .show();
    }
    //endregion

    /**
     * The Facebook profile fields that the registration sends.
     */
    public static Bundle getFacebookData(JSONObject object) {
        Bundle bundle = new Bundle();
        // optString returns "" for a missing key, so the bundle always contains every entry.
        bundle.putString("idFacebook", object.optString("id"));
        bundle.putString("first_name", object.optString("first_name"));
        bundle.putString("last_name", object.optString("last_name"));
        bundle.putString("email", object.optString("email"));
        bundle.putString("gender", object.optString("gender"));
        bundle.putString("birthday", object.optString("birthday"));
        JSONObject location = object.optJSONObject("location");
        // location is a nested object whose "name" is used, or "" when the object is absent.
        bundle.putString("location", location != null ? location.optString("name") : "");
        Log.d(CommonData.TAG, "Facebook data: " + bundle);
        return bundle;
    }
}
