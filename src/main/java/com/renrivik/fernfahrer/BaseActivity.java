package com.renrivik.fernfahrer;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Common superclass of the tabbed screens (MainActivity, SearchActivity, CategoryActivity).
 */
public abstract class BaseActivity extends AppCompatActivity {

    //region CONSTANTS
    private static final int NUM_OF_ITEMS = 100;
    //endregion

    /**
     * Placeholder list items ("Eintrag 1" to "Eintrag 100") for lists that have no data yet.
     * Every call returns a new list, so callers may change it.
     */
    public static ArrayList<String> getDummyData() {
        ArrayList<String> items = new ArrayList<>(NUM_OF_ITEMS);
        for (int i = 1; i <= NUM_OF_ITEMS; i++) {
            items.add("Eintrag " + i);
        }
        return items;
    }
}
