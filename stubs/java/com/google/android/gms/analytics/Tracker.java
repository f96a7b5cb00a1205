// Stand-in for Google Analytics' Tracker: a hit is written to the log, as nothing can receive it here.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "hit " + params);
    }
}
