/*
 * Gives fragments shared helpers that measure the host activity's action bar and content area and
 * fill list, grid and recycler views with BaseActivity's placeholder strings. Both measuring
 * helpers return 0 while the fragment has no activity. Each WithHeader variant attaches the header
 * before or together with the data, so the header leads the rows.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    public static ArrayList<String> getDummyData() {
        return BaseActivity.getDummyData();
    }

    /**
     * Resolves the theme's actionBarSize attribute to whole pixels, giving -1 if the theme does
     * not define it. The TypedArray is recycled right after the single read so the pooled array
     * goes back to the framework.
     */
    protected int getActionBarSize() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * This is the height of the activity's content view, which stays 0 until that view has been
     * laid out.
     */
    protected int getScreenHeight() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        return activity.findViewById(android.R.id.content).getHeight();
    }

    protected void setDummyData(ListView listView) {
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getDummyData()));
    }

    /**
     * The header is added before setAdapter because older ListView versions reject addHeaderView
     * once an adapter is set.
     */
    protected void setDummyDataWithHeader(ListView listView, View headerView) {
        listView.addHeaderView(headerView);
        setDummyData(listView);
    }

    protected void setDummyData(GridView gridView) {
        gridView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getDummyData()));
    }

    protected void setDummyDataWithHeader(ObservableGridView gridView, View headerView) {
        gridView.addHeaderView(headerView);
        setDummyData(gridView);
    }

    protected void setDummyData(RecyclerView recyclerView) {
        recyclerView.setAdapter(new SimpleRecyclerAdapter(getActivity(), getDummyData()));
    }

    /**
     * RecyclerView has no header API, so the header view is handed to SimpleHeaderRecyclerAdapter
     * together with the data.
     */
    protected void setDummyDataWithHeader(RecyclerView recyclerView, View headerView) {
        recyclerView.setAdapter(new SimpleHeaderRecyclerAdapter(getActivity(), getDummyData(), headerView));
    }
}
