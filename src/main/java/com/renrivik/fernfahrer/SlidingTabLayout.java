package com.renrivik.fernfahrer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager (R.id.sliding_tabs in activity_main and activity_search): one tab
 * per page title of the pager's adapter, a line in the indicator colour under the selected tab,
 * a tap on a tab shows its page, and the strip follows the pager when it is swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    //region CONSTANTS
    // How far (dp) the selected tab stays from the left edge when the strip scrolls to it.
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    //endregion

    private final TabStrip mTabStrip;
    private final int mTitleOffset;
    private final PageListener mPageListener = new PageListener();

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, so evenly distributed tabs span the whole bar.
        setFillViewport(true);
        mTitleOffset = dpToPx(TITLE_OFFSET_DIPS);
        mTabStrip = new TabStrip(context, dpToPx(INDICATOR_THICKNESS_DIPS));
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    //region PUBLIC API

    /**
     * Each tab is inflated from layoutResId and its title goes into the TextView textViewId.
     * A textViewId of 0 means the inflated view itself is the TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        rebuildTabs();
    }

    /**
     * Colours of the line under the selected tab; tab i uses colors[i % colors.length].
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setIndicatorColors(colors);
    }

    /**
     * true: the tabs share the bar's width equally; false: each tab is as wide as its title and
     * the strip scrolls.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
        rebuildTabs();
    }

    /**
     * Builds the tabs from the pager's adapter and follows the pager from now on. The strip adds
     * its own page listener, so listeners set on the pager by others keep working.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mPageListener);
        }
        rebuildTabs();
    }
    //endregion

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    //region TABS
    private void rebuildTabs() {
        mTabStrip.removeAllViews();
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            Log.w(CommonData.TAG, "SlidingTabLayout: the ViewPager has no adapter, no tabs shown");
            return;
        }

        OnClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                if (mTabViewTextViewId != 0) {
                    tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
                }
                if (tabTitleView == null && tabView instanceof TextView) {
                    tabTitleView = (TextView) tabView;
                }
            }
            if (tabView == null) {
                tabTitleView = createDefaultTabView(getContext());
                tabView = tabTitleView;
            }

            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            } else {
                Log.w(CommonData.TAG, "SlidingTabLayout: tab layout has no TextView for the title");
            }

            LinearLayout.LayoutParams lp;
            ViewGroup.LayoutParams inflatedLp = tabView.getLayoutParams();
            if (inflatedLp instanceof LinearLayout.LayoutParams) {
                lp = (LinearLayout.LayoutParams) inflatedLp;
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            if (mDistributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }

            tabView.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabView, lp);
        }

        int current = mViewPager.getCurrentItem();
        mTabStrip.onViewPagerPageChanged(current, 0f);
        setSelectedTab(current);
        scrollToTab(current, 0);
    }

    /**
     * Tab used when no custom tab layout is set: a centred, bold, upper-case title.
     */
    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            textView.setBackgroundResource(outValue.resourceId);
        }
        int padding = dpToPx(TAB_VIEW_PADDING_DIPS);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Marks the tab of the given page as selected (for state-list colours in the tab layouts).
     */
    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Scrolls so that the tab (moved on by positionOffset pixels) sits mTitleOffset from the
     * left edge; the first tab at rest stays flush left.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    //endregion

    //region LISTENERS
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int index = mTabStrip.indexOfChild(v);
            if (index >= 0 && mViewPager != null) {
                mViewPager.setCurrentItem(index);
            }
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the user drags, onPageScrolled moves the indicator; a page chosen by a tap or
            // by code jumps there directly.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            setSelectedTab(position);
        }
    }
    //endregion

    /**
     * The row of tabs; draws the indicator line under the selected tab, sliding between two
     * tabs while the pager is between two pages.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private int[] mIndicatorColors = {DEFAULT_INDICATOR_COLOR};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context, int indicatorThickness) {
            super(context);
            setOrientation(HORIZONTAL);
            // A LinearLayout does not draw itself unless told to.
            setWillNotDraw(false);
            mIndicatorThickness = indicatorThickness;
        }

        void setIndicatorColors(int... colors) {
            if (colors == null || colors.length == 0) {
                mIndicatorColors = new int[]{DEFAULT_INDICATOR_COLOR};
            } else {
                mIndicatorColors = colors.clone();
            }
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            if (childCount == 0 || mSelectedPosition < 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(mSelectedPosition);
            float left = selectedTitle.getLeft();
            float right = selectedTitle.getRight();
            int color = mIndicatorColors[mSelectedPosition % mIndicatorColors.length];

            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right;
                if (mSelectionOffset > 0.5f) {
                    color = mIndicatorColors[(mSelectedPosition + 1) % mIndicatorColors.length];
                }
            }

            mIndicatorPaint.setColor(color);
            int height = getHeight();
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }
    }
}
