/*
 * Process-wide setup that runs before any screen. onCreate starts Firebase, opens the app's
 * private preferences file and copies the stored login into CommonData's USER_* fields, so every
 * screen reads the logged-in user from CommonData rather than from preferences. getDefaultTracker
 * builds one analytics tracker from the global_tracker XML on first use and returns that same
 * instance on every later call.
 */
package com.renrivik.fernfahrer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

/**
 * The app's Application: the analytics tracker, Firebase, and the stored login restored at start.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // The handle goes into CommonData before the reads below because they, and later screens,
        // all reach preferences through CommonData.sharedPref.
        CommonData.sharedPref = getSharedPreferences(getString(R.string.SharedPreferencesKey), MODE_PRIVATE);
        // With nothing stored, the id reads as 0, and CommonFunctions treats an id of 0 or below
        // as not logged in.
        CommonData.USER_ID = CommonData.sharedPref.getInt("sp_user_id", 0);
        CommonData.USER_NAME = CommonData.sharedPref.getString("sp_user_name", "");
        CommonData.USER_FNAME = CommonData.sharedPref.getString("sp_user_fname", "");
        CommonData.USER_LNAME = CommonData.sharedPref.getString("sp_user_lname", "");
        // Likes are stored and restored as a string, with "0" as the default.
        CommonData.USER_LIKES = CommonData.sharedPref.getString("sp_user_likes", "0");
    }

    /**
     * The default tracker of this application.
     */
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so two threads calling it at once still create only one
        // tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
