package com.renrivik.fernfahrer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo and video detail screens (R.id.container in activity_image2 and
 * activity_video2). Its pages are plain views, so it behaves like a ViewPager.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
