package com.renrivik.fernfahrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends ServerTestBase {

    static MainActivity startFromLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.renrivik.fernfahrer");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The number of items the grid or list of a tab of the pager shows. */
    static int itemsOfTab(ViewPager pager, int position) {
        Fragment tab = ((CacheFragmentStatePagerAdapter) pager.getAdapter()).getItemAt(position);
        View list = tab.getView().findViewById(R.id.grid_view);
        if (list == null) {
            list = tab.getView().findViewById(R.id.list_view2);
        }
        return ((AdapterView<?>) list).getAdapter().getCount();
    }

    @Test
    public void mainScreenFillsItsTabsFromTheServer() throws Exception {
        MainActivity main = startFromLauncher();
        final ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            final int tab = i;
            pager.setCurrentItem(tab);
            waitFor(() -> itemsOfTab(pager, tab) >= 2);
        }
    }
}
