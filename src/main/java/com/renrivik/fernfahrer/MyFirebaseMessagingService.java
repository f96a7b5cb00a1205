/*
 * Receives Firebase data messages and, when the user has opted in, turns them into system
 * notifications that open MainActivity. onMessageReceived pulls title, text, image and id out of
 * the data map, stores any openMission value in the shared preferences under sp_mission2open, and
 * hands a NotificationData to sendNotification. sendNotification builds the notification,
 * registers the "default" channel on Android O and later, and posts it under the message id. Both
 * methods read sp_wantnotify, so a notification is posted only while that preference holds 1.
 */
package com.renrivik.fernfahrer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Sound name passed into each NotificationData; the only value this class ever assigns to it
     * is the string "null".
     */
    String sound="null";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i(CommonData.TAG,"JOTT A MSG:"+message);

        // Each field stays an empty string when its key is absent from the data payload, so later
        // code gets empty text rather than null for title, text or image.
        String title="";
        Object o_title = message.getData().get("title");
        if (o_title!=null) {try { title = String.valueOf(o_title.toString());} catch (Exception e) {} }
        String body="";
        Object o_body = message.getData().get("text");
        if (o_body!=null) {try { body = String.valueOf(o_body.toString());} catch (Exception e) {}}
        String image="";
        Object o_image = message.getData().get("image");
        if (o_image!=null) {try { image= String.valueOf(o_image.toString());} catch (Exception e) {}}

        // The preferences handle lives in the static field CommonData.sharedPref; it is reloaded
        // here and again before each sp_wantnotify check.
        CommonData.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.SharedPreferencesKey), Context.MODE_PRIVATE);

        // Only the openMission key is acted on, and its value must be a decimal integer: "17"
        // stores 17 as sp_mission2open, while a non-numeric value throws NumberFormatException out
        // of this method before any notification is built.
        for (Map.Entry<String,String> entry : message.getData().entrySet()) {
            String key = entry.getKey();
            if (key.equals("openMission")) {
                String value = entry.getValue();

                SharedPreferences.Editor prefEditor = CommonData.sharedPref.edit();
                prefEditor.putInt("sp_mission2open", Integer.parseInt(value));
                // commit writes synchronously, so the mission number is stored before the
                // notification exists and can be tapped.
                prefEditor.commit();
                Log.d(CommonData.TAG,"key, " + key + " value " + value);
            }
        }
        try{
            // An empty sound value is normalised to the literal string "null" before it reaches
            // NotificationData.
            if (sound.equals(null) || sound.equals("")) sound="null";
        } catch (Exception e) {sound="null";}
        Log.i(CommonData.TAG,"Sound:"+sound);

        // A missing id gives 0; the id doubles as notification id and PendingIntent request code,
        // so messages without an id share slot 0 and each replaces the one before.
        Object o_id = message.getData().get("id");
        int id = 0;
        if (o_id!=null) {
            id = Integer.valueOf(o_id.toString());
        }

        CommonData.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.SharedPreferencesKey), Context.MODE_PRIVATE);
        if (CommonData.sharedPref.getInt("sp_wantnotify", 0)==1) sendNotification(new NotificationData(image,id, title, body,sound));

        Log.i(CommonData.TAG,"PUSH TEXT:"+body);

    }


    private void sendNotification(NotificationData data) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished so it ends
        // up on top instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is the request code, so each notification has its own one-shot intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,data.getId(),intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = null;

        try{
            String title = data.getTitle();
            // A missing title arrives as an empty string.
            if (title==null || title.equals("")) title = getResources().getString(R.string.app_name);

            Log.d(CommonData.TAG, "From: " + "Firebase");
            Log.d(CommonData.TAG, "Notification Message Body: " +data.getTextMessage());

            // Title and text are URL-decoded as UTF-8, so a payload of "Neue+Tour%21" shows as
            // "Neue Tour!"; a malformed escape throws IllegalArgumentException, which the catch
            // below swallows, leaving notificationBuilder null.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(URLDecoder.decode(title,"UTF-8"))
                    .setContentText(URLDecoder.decode(data.getTextMessage(),"UTF-8"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(URLDecoder.decode(data.getTextMessage(),"UTF-8")))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // From API 22 on, the builder is rebuilt with the "default" channel id and replaces
            // the first one; the channel itself is registered only from API 26, where a
            // notification needs one to be shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                notificationBuilder = new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(URLDecoder.decode(title,"UTF-8"))
                        .setContentText(URLDecoder.decode(data.getTextMessage(),"UTF-8"))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(URLDecoder.decode(data.getTextMessage(),"UTF-8")))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }
            // notification channels exist only from Android O on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("default");
                // Registering an existing channel id again does not create a second channel, so
                // this can run for every message.
                notificationManager.createNotificationChannel(channel);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.i(CommonData.TAG, "Baj van:"+e);

        }
            // A null builder means the build step above failed, which is logged as PUSH == -1.
            if (notificationBuilder!=null) {

                CommonData.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.SharedPreferencesKey), Context.MODE_PRIVATE);
                // The opt-in is read fresh from preferences right before posting, independent of
                // the check in onMessageReceived.
                if (CommonData.sharedPref.getInt("sp_wantnotify", 0) == 1) {
                    Log.d(CommonData.TAG, "PUSH == 1");
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Posting under an id that is already showing replaces that notification
                    // instead of adding another.
                    notificationManager.notify(data.getId(), notificationBuilder.build());
                } else {
                    Log.d(CommonData.TAG, "PUSH == 0");
                }
            } else {
                    Log.d(TAG, "PUSH == -1");
            }


    }


}
