/*
 * Fills the header from CommonData.PROFILVIEW_USERNAME and PROFILVIEW_USERLIKE and places a tabbed
 * pager under it whose pages are the user fragments for pictures, videos, favourites, comments and
 * notifications. NavigationAdapter fixes its page count once, when it is built: five on the
 * logged-in user's own profile, four otherwise. Because notifications is the last tab, dropping
 * the fifth page hides it. The activity implements the observable scroll callbacks, and only
 * onUpOrCancelMotionEvent acts, sliding the header out of view or back in.
 */
package com.renrivik.fernfahrer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * A user's profile (CommonData.PROFILVIEW_*): name and likes over the tabs pictures, videos,
 * favourites, comments and, on one's own profile, notifications.
 */
public class ProfilViewActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {
    /**
     * The header slid by onUpOrCancelMotionEvent; it is only set when the internet check passes.
     */
    View mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_view);

        // Without a connection the screen stays empty, with no toolbar, header text or pager.
        if (CommonFunctions.CheckInternet(ProfilViewActivity.this)) {
            init_toolbar();
            mHeaderView = findViewById(R.id.profil_header);
            ((TextView) findViewById(R.id.profil_username)).setText(CommonData.PROFILVIEW_USERNAME);
            ((TextView) findViewById(R.id.profil_likes)).setText(CommonData.PROFILVIEW_USERLIKE + " " + getResources().getText(R.string.profil_likes));

            ViewPager mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(new NavigationAdapter(getSupportFragmentManager()));
            SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.colorAccent));
            mSlidingTabLayout.setDistributeEvenly(false);
            mSlidingTabLayout.setViewPager(mPager);
        }
    }

    void init_toolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getText(R.string.menu_profil));
        // The title spans the display width at a 640:88 shape; a 720-pixel wide display gives
        // 720*88/640 = 99 pixels.
        toolbar_title.getLayoutParams().width = display.getWidth();
        toolbar_title.getLayoutParams().height = (display.getWidth() * 88) / 640;

        ImageView toolbar_menu = (ImageView) findViewById(R.id.toolbar_menu);
        toolbar_menu.setImageResource(R.drawable.icon_back);
        toolbar_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Notifications are private: only the logged-in user's own profile shows them.
     */
    boolean isOwnProfile() {
        // A USER_ID of 0 or less counts as not logged in, so a guest never sees notifications even
        // if PROFILVIEW_USERID happens to match.
        return CommonData.USER_ID > 0 && CommonData.PROFILVIEW_USERID == CommonData.USER_ID;
    }

    /**
     * Continuous scroll positions are ignored; the header only reacts when a gesture ends.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the profile header, scrolling down shows it again.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Moving the header up by its own height puts it fully above its place, and DOWN brings it
        // back to 0. Any other state leaves it where it is, and each animation runs for 200 ms.
        if (scrollState == ScrollState.UP) {
            ViewPropertyAnimator.animate(mHeaderView).translationY(-mHeaderView.getHeight()).setDuration(200).start();
        } else if (scrollState == ScrollState.DOWN) {
            ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();
        }
    }

    private class NavigationAdapter extends CacheFragmentStatePagerAdapter {

        /**
         * Titles are read from resources when the adapter is built. Their order matches the cases
         * in createItem, with notifications last, so it is the tab that gets dropped.
         */
        private final String[] TITLES = {getResources().getText(R.string.profil_pictures).toString(), getResources().getText(R.string.nav_videos).toString(), getResources().getText(R.string.profil_favourites).toString(), getResources().getText(R.string.profil_comments).toString(), getResources().getText(R.string.profil_notifications).toString()};

        // Fixed for this screen: CommonData.PROFILVIEW_* change when another profile opens on top
        private final int count = isOwnProfile() ? TITLES.length : TITLES.length - 1;

        public NavigationAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 4 falls to the default branch, the notifications tab, which can only be reached
         * when count is 5.
         */
        @Override
        protected Fragment createItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = new ViewPagerTabUserPICFragment();
                    break;
                case 1:
                    f = new ViewPagerTabUserVideoFragment();
                    break;
                case 2:
                    f = new ViewPagerTabUserFAVFragment();
                    break;
                case 3:
                    f = new ViewPagerTabUserCommentFragment();
                    break;
                default:
                    f = new ViewPagerTabUserNotificationFragment();
                    break;
            }
            Bundle args = new Bundle();
            args.putInt("ARG_SCROLL_Y", 0);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            // Either 4 or 5, depending on isOwnProfile at construction.
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position stays below count and count never exceeds TITLES.length, so the index is
            // always in range.
            return TITLES[position];
        }
    }
}
