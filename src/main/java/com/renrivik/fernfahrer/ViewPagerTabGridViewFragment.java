/*
 * Builds a grid screen: it inflates the grid layout, then hands the grid and an inflated padding
 * header to setDummyDataWithHeader. Scrolling is wired to the host only when the activity
 * implements ObservableScrollViewCallbacks. In that case an optional initial selection is applied
 * after layout, and touch interception and scroll callbacks go to the activity.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

/**
 * A dummy fragment containing a GridView.
 */
public class ViewPagerTabGridViewFragment extends BaseFragment {
    /**
     * Argument key for the adapter position to select once the grid is laid out; if the key is
     * absent, no selection is made.
     */
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gridview, container, false);

        final Activity activity = getActivity();
        // The cast requires R.id.scroll in fragment_gridview to be an ObservableGridView,
        // otherwise it throws ClassCastException.
        final ObservableGridView gridView = (ObservableGridView) view.findViewById(R.id.scroll);

        // Inflating header layout.
        final View headerView = inflater.inflate(R.layout.padding, gridView, false);
        setDummyDataWithHeader(gridView, headerView);
        // Hosts that do not implement the callbacks get a plain grid with no selection restore and
        // no scroll reporting.
        if (activity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_INITIAL_POSITION)) {
                final int initialPosition = args.getInt(ARG_INITIAL_POSITION, 0);
                // A selection made before layout would have no measured items to move to, so it is
                // deferred to the first global layout pass.
                ScrollUtils.addOnGlobalLayoutListener(gridView, new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(initialPosition);
                    }
                });
            }

            // The activity's R.id.root view is the parent allowed to take over touch events from
            // the grid.
            gridView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
            gridView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
        }
        return view;
    }
}
