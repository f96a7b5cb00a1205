/*
 * Runs the home screen: it sizes a banner slider and a logo to the display width, fills the banner
 * with missions fetched from the server on a background task, and hosts a tabbed pager of
 * fragments under a header that slides out of view as the content scrolls. Scroll callbacks decide
 * whether to show or hide the header. The chosen state is pushed into the other tabs' scroll views
 * and into the pager adapter, so tabs created later start at a matching offset. A handler repeats
 * a check every second that refreshes the unread-notification bubble while the activity is
 * resumed. A photo button lets a logged-in user capture or pick a photo or video; onActivityResult
 * loads it into static fields of CommonData and opens ContentSelectorActivity.
 */
package com.renrivik.fernfahrer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Besides being the drawer's item listener, it receives the observable-scroll callbacks from the
 * fragments' scroll views and slider click and page-change events; the slider page-change
 * callbacks below are left empty.
 */
public class MainActivity extends BaseActivity  implements ObservableScrollViewCallbacks,
        NavigationView.OnNavigationItemSelectedListener, BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener{

    /**
     * Application context, assigned in onCreate only when a connection is available.
     */
    public static Context public_context;
    /**
     * Screen density, set in init; onCreate declares a local of the same name that shadows it.
     */
    public static float scale;
    /**
     * The banner slider; init assigns it, and showToolbar and hideToolbar look it up again on
     * every call.
     */
    public static SliderLayout PimgHeader;
    public static FrameLayout PcontentFrame;
    /**
     * The header whose translationY encodes the toolbar state: 0 means fully shown and minus the
     * banner height means fully hidden.
     */
    public static View mHeaderView;
    /**
     * Looked up from R.id.imageview_header, the same view as the banner slider, so every "toolbar
     * height" below is really the banner's measured height.
     */
    public static View mToolbarView;
    /**
     * Set to the scroll position at the first drag event while the header is not fully hidden, and
     * reset to 0 when the finger is lifted.
     */
    private int mBaseTranslationY;
    NavigationView navigationView;
    /**
     * Static so other classes can reach the pager; it and mPagerAdapter are only assigned when
     * onCreate finds a connection.
     */
    public static ViewPager mPager;
    private NavigationAdapter mPagerAdapter;
    private Tracker mTracker;
    private int oldScrollY = 0;
    /**
     * Banner height computed in init from the 640:360 ratio.
     */
    private int startBannerHeight;
    /**
     * Created in onCreate before mStatusChecker first runs, because the runnable posts itself back
     * onto this handler.
     */
    private Handler mHandler;
    /**
     * Application context read by the static getImageFileUri, so onCreate must assign it before
     * any photo capture starts.
     */
    static Context context;
    /**
     * The six slider_* arrays are parallel: index i in each holds one field of the i-th mission
     * from the server, filled on the background thread and read by the slide click listeners.
     */
    String[] slider_name;
    String[] slider_url;
    String[] slider_id;
    String[] slider_text;
    String[] slider_endtext;
    String[] slider_ended;
    /**
     * Number of filled array entries; it stays 0 when the fetch or parse fails, so onPostExecute
     * adds no slides.
     */
    int SliderCount = 0;
    /**
     * Maps mission title to image URL; a duplicate title overwrites the earlier entry.
     */
    HashMap<String, String> slider_maps;
    /**
     * Request codes for gallery image, video capture and gallery video; the camera photo uses the
     * literal 1888 instead.
     */
    int REQ_CODE_PICK_IMAGE = 1234;
    int REQUEST_VIDEO_CAPTURE = 3241;
    int REQ_CODE_PICK_VIDEO = 5841;
    static Display display;
    /**
     * Each tick starts a fresh AsyncTask only when a connection is present, so ticks while offline
     * do nothing but reschedule.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if ( CommonFunctions.CheckInternet( MainActivity.this ) ) {
                    new AsyncTask< Void, Void, Void >() {
                        @Override
                        protected Void doInBackground( Void... params ) {

                            CommonFunctions.getUnreadNotificationsCount( CommonData.USER_ID );
                            return null;
                        }

                        // onPreExecute runs on the UI thread before doInBackground, so the bubble
                        // is redrawn before this tick's count request rather than after it.
                        @Override
                        protected void onPreExecute() {
                            notifyBubble();
                            super.onPreExecute();
                        }
                    }.execute();

                }
            } finally {
                // Posting the next run in finally keeps this check repeating every 1000 ms, even
                // when there is no connection or the check throws; onPause removes it and onResume
                // posts it again.
                mHandler.postDelayed( mStatusChecker, 1000 );
            }
        }
    };

    /**
     * Builds the toolbar, reports to analytics and starts the status checker unconditionally; the
     * header, pager, tabs, slider and photo button are only set up when a connection is available.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main );
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
        toolbar.setTitle( "" );
        setSupportActionBar( toolbar );

        // Must come before any photo capture, since getImageFileUri builds its FileProvider URI
        // from this static context.
        context = getApplicationContext();
        // Notify
        Intent MyIntent = new Intent(MainActivity.this,  MainActivity.class );
        PendingIntent pendingIntent = PendingIntent.getService( MainActivity.this, 0, MyIntent, 0 );
        PendingIntent pendingIntent2 = PendingIntent.getService( MainActivity.this, 0, MyIntent, 0 );

        // Writes the Firebase instance token to standard output; getToken can return null until a
        // token has been issued.
        System.out.println("MainActivity.onCreate: "+ FirebaseInstanceId.getInstance().getToken());

        // Analytics
        GoogleAnalytics.getInstance( MainActivity.this ).setLocalDispatchPeriod( 0 );
        // Sends any queued analytics hits immediately instead of waiting for a dispatch period.
        GoogleAnalytics.getInstance( MainActivity.this ).dispatchLocalHits();
        mTracker = ( ( AnalyticsApplication ) getApplication() ).getDefaultTracker();
        // An event hit with category "Action" and action "Share" is sent on every creation of this
        // activity.
        mTracker.send( new HitBuilders.EventBuilder().setCategory( "Action" ).setAction( "Share" ).build() );

        // Notify
        mHandler = new Handler();
        // The first run happens synchronously and posts the next one 1000 ms later, so the check
        // chain is live from here on.
        mStatusChecker.run();

        // Everything the scroll and toolbar methods rely on (mHeaderView, mToolbarView, mPager,
        // mPagerAdapter, the slider) is assigned only inside this branch.
        if ( CommonFunctions.CheckInternet( MainActivity.this ) ) {

            // init runs first so the banner already has its computed height and the content frame
            // its top padding before the pager is attached.
            init();

            CommonData.ACTIVE_FRAGMENT = "";

            navigationView = ( NavigationView ) findViewById( R.id.nav_view );
            navigationView.setNavigationItemSelectedListener( this );
            View headerView = navigationView.getHeaderView( 0 );

            public_context = getApplicationContext();
            mHeaderView = findViewById( R.id.header );
            ViewCompat.setElevation( mHeaderView, getResources().getDimension( R.dimen.toolbar_elevation ) );
            // The header's "toolbar" is the banner itself; its height is the distance the header
            // moves when hidden.
            mToolbarView = findViewById( R.id.imageview_header );
            mPagerAdapter = new NavigationAdapter( getSupportFragmentManager() );
            mPager = ( ViewPager ) findViewById( R.id.pager );
            mPager.setAdapter( mPagerAdapter );

            // The sliding tabs read their titles from the adapter's getPageTitle, so the adapter
            // must be set on the pager before setViewPager.
            SlidingTabLayout mSlidingTabLayout = ( SlidingTabLayout ) findViewById( R.id.sliding_tabs );

            mSlidingTabLayout.setCustomTabView( R.layout.tab_indicator, android.R.id.text1 );
            // Set the selected indicator colors
            mSlidingTabLayout.setSelectedIndicatorColors( getResources().getColor( R.color.colorAccent ) );
            mSlidingTabLayout.setDistributeEvenly( false );
            mSlidingTabLayout.setViewPager( mPager );
            // The header starts untranslated, so this propagates the shown state and sets the
            // adapter's initial scroll offset to 0.
            propagateToolbarState( toolbarIsShown() );


            final ImageView toolbarMenu = ( ImageView ) findViewById( R.id.toolbar_menu );
            toolbarMenu.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DrawerLayout mDrawerLayout = ( DrawerLayout ) findViewById( R.id.drawer_layout );
                    mDrawerLayout.openDrawer( GravityCompat.START );
                }
            } );

            ImageView toolbar_serach = ( ImageView ) findViewById( R.id.toolbar_serach );
            toolbar_serach.setVisibility( View.GONE );

            // Starts the background mission fetch; the slides appear later in onPostExecute.
            init_slider();
            init_photoButton();
        }

        // The menu list is the NavigationView's first child; its bottom padding is 70 dp in
        // pixels, rounded by adding 0.5 before truncation, e.g. density 2.0 gives 70 * 2.0 + 0.5 =
        // 140.5, hence 140 px. This runs even without a connection.
        NavigationMenuView navigationMenuView = ( NavigationMenuView ) ( ( NavigationView ) findViewById( R.id.nav_view ) ).getChildAt( 0 );
        final float scale = getResources().getDisplayMetrics().density;
        int logoPadding = ( int ) ( 70 * scale + 0.5f );
        navigationMenuView.setPadding( 0, 0, 0, logoPadding );
    }

    /**
     * Only reacts while the finger is dragging; the header itself is not moved here, only adjusted
     * when the gesture ends in onUpOrCancelMotionEvent.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if ( dragging ) {
            int toolbarHeight = mToolbarView.getHeight();

            final float currentHeaderTranslationY = ViewHelper.getTranslationY( mHeaderView );
            if ( firstScroll ) {
                // True unless the header is fully hidden: with a 300 px banner and a translation
                // of -100, -300 < -100 holds, so the current scrollY becomes the base.
                if ( -toolbarHeight < currentHeaderTranslationY ) {

                    mBaseTranslationY = scrollY;
                }
            }

            Log.d( CommonData.TAG, "scrollY:" + scrollY );
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Clears the drag base and decides the final header state from the current tab's scroll view;
     * it returns early if the tab's fragment or its view has not been created yet.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        mBaseTranslationY = 0;
        Fragment fragment = getCurrentFragment();
        if ( fragment == null ) {
            return;
        }
        View view = fragment.getView();

        if ( view == null ) {
            return;
        }
        adjustToolbar( scrollState, view );
    }

    /**
     * DOWN always shows the header; UP hides it only once the content is scrolled at least one
     * banner height. E.g. with a 300 px banner, scrollY 450 hides and 120 shows. Other states
     * settle a header stuck between the two positions by showing it.
     */
    private void adjustToolbar(ScrollState scrollState, View view) {
        int toolbarHeight = mToolbarView.getHeight();
        // Fragments are expected to hold their scrollable view under R.id.scroll; a tab without
        // one is left untouched.
        final Scrollable scrollView = ( Scrollable ) view.findViewById( R.id.scroll );
        if ( scrollView == null ) {
            return;
        }
        int scrollY = scrollView.getCurrentScrollY();
        if ( scrollState == ScrollState.DOWN ) {
            showToolbar();
        } else if ( scrollState == ScrollState.UP ) {
            if ( toolbarHeight <= scrollY ) {
                hideToolbar();
            } else {
                showToolbar();
            }
        } else {
            // Even if onScrollChanged occurs without scrollY changing, toolbar should be adjusted
            if ( !toolbarIsShown() && !toolbarIsHidden() ) {
                // Toolbar is moving but doesn't know which to move:
                // you can change this to hideToolbar()
                showToolbar();
            } else {
                propagateToolbarState( toolbarIsShown() );
            }
        }
    }

    /**
     * getItemAt returns the adapter's cached fragment for that position, which can be null before
     * the page is instantiated; callers check for null.
     */
    private Fragment getCurrentFragment() {
        return mPagerAdapter.getItemAt( mPager.getCurrentItem() );
    }

    /**
     * Stores the offset that newly created tabs will start at (0 when shown, the banner height
     * when hidden), then syncs every other already-created tab. The current tab is skipped because
     * its scroll position is the one the user just produced.
     */
    private void propagateToolbarState(boolean isShown) {
        int toolbarHeight = mToolbarView.getHeight();

        mPagerAdapter.setScrollY( isShown ? 0 : toolbarHeight );
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            if ( i == mPager.getCurrentItem() ) {
                continue;
            }
            Fragment f = mPagerAdapter.getItemAt( i );
            if ( f == null ) {
                continue;
            }
            View view = f.getView();
            if ( view == null ) {
                continue;
            }
            propagateToolbarState( isShown, view, toolbarHeight );
        }
    }

    /**
     * When shown, the tab scrolls back to the top; when hidden, it scrolls down to at least the
     * banner height so the padding under the header is off screen. E.g. with a 300 px banner,
     * scrollY 120 becomes 300 while 800 is left as is.
     */
    private void propagateToolbarState(boolean isShown, View view, int toolbarHeight) {
        Scrollable scrollView = ( Scrollable ) view.findViewById( R.id.scroll );
        if ( scrollView == null ) {
            return;
        }
        if ( isShown ) {
            // Scroll up
            if ( 0 < scrollView.getCurrentScrollY() ) {
                scrollView.scrollVerticallyTo( 0 );
            }
        } else {
            // Scroll down (to hide padding)
            if ( scrollView.getCurrentScrollY() < toolbarHeight ) {
                scrollView.scrollVerticallyTo( toolbarHeight );
            }
        }
    }

    /**
     * Exact float comparison; during the 200 ms animation neither this nor toolbarIsHidden is
     * true, which adjustToolbar treats as the in-between case.
     */
    private boolean toolbarIsShown() {

        return ViewHelper.getTranslationY( mHeaderView ) == 0;
    }

    private boolean toolbarIsHidden() {

        return ViewHelper.getTranslationY( mHeaderView ) == -mToolbarView.getHeight();
    }

    /**
     * A running animation is cancelled first so two translations do not compete; then the content
     * frame's top padding is restored to the full banner height so the content starts below the
     * banner.
     */
    public void showToolbar() {
        float headerTranslationY = ViewHelper.getTranslationY( mHeaderView );
        if ( headerTranslationY != 0 ) {
            ViewPropertyAnimator.animate( mHeaderView ).cancel();
            ViewPropertyAnimator.animate( mHeaderView ).translationY( 0 ).setDuration( 200 ).start();
        }

        PimgHeader = ( SliderLayout ) findViewById( R.id.imageview_header );
        FrameLayout contentFrame = ( FrameLayout ) findViewById( R.id.contentFrame );
        contentFrame.setPadding( 0, PimgHeader.getLayoutParams().height, 0, 0 );

        propagateToolbarState( true );
    }

    /**
     * Slides the header up by the banner height and shrinks the content's top padding to the tab
     * height, so the tabs stay visible above the content.
     */
    public void hideToolbar() {
        float headerTranslationY = ViewHelper.getTranslationY( mHeaderView );
        int toolbarHeight = mToolbarView.getHeight();
        if ( headerTranslationY != -toolbarHeight ) {
            ViewPropertyAnimator.animate( mHeaderView ).cancel();
            ViewPropertyAnimator.animate( mHeaderView ).translationY( -toolbarHeight ).setDuration( 200 ).start();
        }

        PimgHeader = ( SliderLayout ) findViewById( R.id.imageview_header );
        FrameLayout contentFrame = ( FrameLayout ) findViewById( R.id.contentFrame );
        contentFrame.setPadding( 0, ( int ) getResources().getDimension( R.dimen.tab_height ), 0, 0 );

        propagateToolbarState( false );
    }

    /**
     * Sizes the banner to the full display width at a 640:360 ratio; multiplying before dividing
     * keeps precision, e.g. a 1080 px width gives 388800 / 640 = 607 px after integer division.
     */
    void init() {

        display = getWindowManager().getDefaultDisplay();
        scale = getResources().getDisplayMetrics().density;

        // Banner
        final SliderLayout PimgHeader = ( SliderLayout ) findViewById( R.id.imageview_header );
        PimgHeader.getLayoutParams().width = display.getWidth();
        PimgHeader.getLayoutParams().height = ( display.getWidth() * 360 ) / 640;
        startBannerHeight = ( display.getWidth() * 360 ) / 640;
        final FrameLayout contentFrame = ( FrameLayout ) findViewById( R.id.contentFrame );
        // The content frame is padded by the banner height so the pager starts below the banner
        // rather than under it.
        contentFrame.setPadding( 0, PimgHeader.getLayoutParams().height, 0, 0 );

        MainActivity.PimgHeader = PimgHeader;
        PcontentFrame = contentFrame;

        // Logo
        final ImageView toolbar_logo = ( ImageView ) findViewById( R.id.toolbar_logo );
        toolbar_logo.getLayoutParams().width = display.getWidth();
        // The logo keeps an 88:640 ratio, e.g. 1080 px wide gives 95040 / 640 = 148 px high.
        toolbar_logo.getLayoutParams().height = ( display.getWidth() * 88 ) / 640;

        toolbar_logo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CommonFunctions.HeaderLogoFunc( MainActivity.this );
            }
        } );

        notifyBubble();
    }

    /**
     * Each item id is tested in its own if, so only the matching branch acts. Returning false
     * keeps the tapped item from being shown as the selected one.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == R.id.action_start ) {
            DrawerLayout drawer = ( DrawerLayout ) findViewById( R.id.drawer_layout );
            drawer.closeDrawers();
        }
        if ( id == R.id.action_rubriken ) {
            Intent intent = new Intent( this, CategoryActivity.class );
            startActivity( intent );
        }
        if ( id == R.id.action_auftrage ) {
            Intent intent = new Intent( this, MissionActivity.class );
            startActivity( intent );
        }
        if ( id == R.id.action_login ) {
            Intent intent = new Intent( this, LoginActivity.class );
            startActivity( intent );
        }
        // Logout clears the stored user both in preferences, with commit writing synchronously,
        // and in the CommonData copies, then starts MainActivity again so the drawer menu is
        // rebuilt for the logged-out state.
        if ( id == R.id.action_logout ) {
            SharedPreferences.Editor editor = CommonData.sharedPref.edit();
            editor.putInt( "sp_user_id", 0 );
            editor.putString( "sp_user_name", "" );
            editor.putString( "sp_user_fname", "" );
            editor.putString( "sp_user_lname", "" );
            editor.commit();

            CommonData.USER_ID = 0;
            CommonData.USER_NAME = "";
            CommonData.USER_FNAME = "";
            CommonData.USER_LNAME = "";

            Intent intent = new Intent( this, MainActivity.class );
            startActivity( intent );
        }
        // The profile view reads its target through CommonData fields; USER_LIKES must hold a
        // decimal integer, since parseInt throws otherwise.
        if ( id == R.id.action_profil ) {
            CommonData.PROFILVIEW_USERID = CommonData.USER_ID;
            CommonData.PROFILVIEW_USERNAME = CommonData.USER_NAME;
            CommonData.PROFILVIEW_FROM = -1;
            CommonData.PROFILVIEW_USERLIKE = Integer.parseInt( CommonData.USER_LIKES );
            Intent intent = new Intent( this, ProfilViewActivity.class );
            startActivity( intent );
        }
        if ( id == R.id.action_notify ) {
            CommonFunctions.NotifyAlertDialog( this );
        }

        if ( id == R.id.action_datenschutz ) {
            // Opens the privacy page in whichever app handles ACTION_VIEW for the address, usually
            // the browser.
            Intent myIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://reporter-app.example/artikel/datenschutzerklarung" ) );
            startActivity( myIntent );
        }
        // The three content pages pass their title and HTML text to ContentActivity through
        // CommonData fields rather than intent extras, so the fields must be set before
        // startActivity.
        if ( id == R.id.action_informationen ) {
            CommonData.CONTENT_TITLE = getResources().getText( R.string.nav_informationen ).toString();
            CommonData.CONTENT_HTML = getResources().getText( R.string.text_about ).toString();
            CommonData.CONTENT_BUTTON_VISIBLE = false;
            Intent intent = new Intent( this, ContentActivity.class );
            startActivity( intent );
        }
        if ( id == R.id.action_haufige_fragen ) {
            CommonData.CONTENT_TITLE = getResources().getText( R.string.nav_haufige_fragen ).toString();
            CommonData.CONTENT_HTML = getResources().getText( R.string.text_faq ).toString();
            CommonData.CONTENT_BUTTON_VISIBLE = false;
            Intent intent = new Intent( this, ContentActivity.class );
            startActivity( intent );
        }
        if ( id == R.id.action_agb ) {
            CommonData.CONTENT_TITLE = getResources().getText( R.string.nav_agb ).toString();
            CommonData.CONTENT_HTML = getResources().getText( R.string.text_agb ).toString();
            CommonData.CONTENT_BUTTON_VISIBLE = false;
            Intent intent = new Intent( this, ContentActivity.class );
            startActivity( intent );
        }
        if ( id == R.id.action_suche ) {
            Intent intent = new Intent( this, SearchActivity.class );
            startActivity( intent );
        }

        return false;
    }

    /**
     * Empty because each slide gets its own click listener in init_slider.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    /**
     * Downloads the mission list on a background thread and parses it into the parallel slider
     * arrays; onPostExecute then turns each entry into a slide on the UI thread.
     */
    void init_slider() {
        AsyncTask< Void, Void, Void > task = new AsyncTask< Void, Void, Void >() {
            @Override
            protected Void doInBackground( Void... params ) {

                String result = "";
                BufferedReader reader = null;
                try {
                    URL url = new URL( CommonData.API_URL + "getMissions" );
                    Log.i( CommonData.TAG, "URL: " + url.toString() );
                    URLConnection conn = url.openConnection();
                    reader = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );

                    // The first line is skipped
                    String line = reader.readLine().toString();

                    while ( ( line = reader.readLine() ) != null ) {
                        // Lines are joined without separators, which the XML parser tolerates
                        // since line breaks are only whitespace between tags.
                        result += line;
                    }

                } catch ( MalformedURLException ex ) {
                    ex.printStackTrace();

                } catch ( IOException ex ) {
                    ex.printStackTrace();

                } catch ( Exception ex ) {
                    ex.printStackTrace();

                } finally {
                    // Closing happens in finally so the stream is released on every path,
                    // including after an exception partway through the read.
                    if ( reader != null ) {
                        try {
                            reader.close();
                        } catch ( IOException ex ) {
                            ex.printStackTrace();
                        }
                    }
                }

                Log.i( CommonData.TAG, "Result: " + result );

                // Parse result
                // Getting DOM element
                try {

                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement( result );
                    // Level 1 - ROOT
                    NodeList nlRoot = doc.getElementsByTagName( "dict" );
                    // The first dict element carries the status; only "ok" and "fail" are acted
                    // on, and any other value leaves the arrays and SliderCount unchanged.
                    Element e = ( Element ) nlRoot.item( 0 );
                    // Value of 'status'
                    String status = parser.getValue( e, "status" );
                    NodeList nl = doc.getElementsByTagName( "mission" );
                    if ( status.equals( "ok" ) ) {
                        int a = 0;
                        // All arrays are sized to the number of mission elements, so a, i and the
                        // slide position all refer to the same index.
                        slider_id = new String[ nl.getLength() ];
                        slider_name = new String[ nl.getLength() ];
                        slider_url = new String[ nl.getLength() ];
                        slider_text = new String[ nl.getLength() ];
                        slider_endtext = new String[ nl.getLength() ];
                        slider_ended = new String[ nl.getLength() ];
                        slider_maps = new HashMap< String, String >();
                        for ( int i = 0; i < nl.getLength(); i++ ) {
                            // New Object
                            Element eleMission = ( Element ) nl.item( i );
                            slider_id[ a ] = parser.getValue( eleMission, "id" );
                            slider_name[ a ] = parser.getValue( eleMission, "title" );
                            // The image address is the image root joined to the lead_image value
                            // with a slash.
                            slider_url[ a ] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue( eleMission, "lead_image" );
                            slider_text[ a ] = parser.getValue( eleMission, "lead_text" );
                            slider_endtext[ a ] = parser.getValue( eleMission, "mission_end_labal" );
                            slider_ended[ a ] = parser.getValue( eleMission, "ended" );
                            // An empty id falls back to "1", so the Integer.parseInt in the slide
                            // click listener always gets a number.
                            if ( slider_id[ a ].equals( "" ) || slider_id[ a ] == null ) {
                                slider_id[ a ] = "1";
                            }
                            slider_maps.put( slider_name[ a ], slider_url[ a ] );
                            Log.d( CommonData.TAG, "TITLE " + a + ": " + slider_name[ a ] );
                            a++;
                        }
                        // Set only after the loop completes, so an exception partway through
                        // leaves SliderCount at its old value and no half-filled entries are
                        // shown.
                        SliderCount = a;
                    }
                    if ( status.equals( "fail" ) ) {
                        // Errors
                        NodeList nlErrors = doc.getElementsByTagName( "error" );
                        Element eleErrors = ( Element ) nlErrors.item( 0 );
                        String errorCode = parser.getValue( e, "message" );
                    }
                } catch ( Exception e ) {
                    Log.e( "Error x", String.valueOf(e.getMessage()));
                }
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid ) {
                super.onPostExecute( aVoid );
                final SliderLayout pimgHeader = ( SliderLayout ) findViewById( R.id.imageview_header );
                int position = 0;
                int a = 0;
                // position and a always advance together, so the "extra" bundle value of each
                // slide equals its array index, e.g. the third slide carries "2".
                while ( a < SliderCount ) {
                    Log.d( CommonData.TAG, "in FOR name[" + a + "]:" + slider_name[ a ] );
                    Log.d( CommonData.TAG, "in FOR image[" + a + "]:" + slider_url[ a ] );
                    TextSliderView textSliderView = new TextSliderView( getApplication() );
                    textSliderView.description( slider_name[ a ] ).image( slider_url[ a ] ).setScaleType( BaseSliderView.ScaleType.Fit ).setOnSliderClickListener( new BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(BaseSliderView slider) {
                            Log.d( CommonData.TAG, "SliderPosiiton: " + slider.getBundle().get( "extra" ) );
                            // The index is parsed back from the slide's bundle and used to copy
                            // that mission's fields into CommonData, which MissionInnerActivity is
                            // then started with.
                            int slider_position = Integer.parseInt( slider.getBundle().get( "extra" ).toString() );
                            Log.d( CommonData.TAG, "SliderName: " + slider_name[ slider_position ] );
                            CommonData.MISSION_INNER_ID = Integer.parseInt( slider_id[ slider_position ] );
                            CommonData.MISSION_INNER_NAME = slider_name[ slider_position ];
                            CommonData.MISSION_INNER_IMAGE = slider_url[ slider_position ];
                            CommonData.MISSION_INNER_TEXT = slider_text[ slider_position ];
                            CommonData.MISSION_INNER_ENDTEXT = slider_endtext[ slider_position ];
                            CommonData.MISSION_INNER_ENDED = slider_ended[ slider_position ];
                            Intent intent = new Intent( MainActivity.this, MissionInnerActivity.class );
                            startActivity( intent );
                        }
                    } );
                    //add your extra information
                    textSliderView.bundle( new Bundle() );
                    textSliderView.getBundle().putString( "extra", Integer.toString( position ) );
                    pimgHeader.addSlider( textSliderView );

                    position++;
                    a++;
                }
                /* Slider */
                pimgHeader.setPresetTransformer( SliderLayout.Transformer.Accordion );
                pimgHeader.setPresetIndicator( SliderLayout.PresetIndicators.Center_Bottom );
                pimgHeader.setIndicatorVisibility( PagerIndicator.IndicatorVisibility.Invisible );
                pimgHeader.setCustomAnimation( new ChildAnimationSlider() );
                pimgHeader.setDuration( 5000 );
                pimgHeader.addOnPageChangeListener( MainActivity.this );
            }
        };
        task.execute();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Removing before posting keeps a single pending status-check chain even if onResume runs more
     * than once.
     */
    @Override
    public void onResume() {
        super.onResume();
        mHandler.removeCallbacks( mStatusChecker );
        mHandler.postDelayed( mStatusChecker, 1000 );

        if ( CommonFunctions.CheckInternet( MainActivity.this ) ) {

            // Must run before the preferences read below, because it reassigns
            // CommonData.sharedPref.
            OpenDirectMissionFromPush();

            NavigationView navigationView = ( NavigationView ) findViewById( R.id.nav_view );
            View headerView = navigationView.getHeaderView( 0 );
            // The drawer menu is cleared and re-inflated on every resume so it matches the current
            // login state; a stored user id of 1 or more counts as logged in.
            navigationView.getMenu().clear();

            int loggedIn = CommonData.sharedPref.getInt( "sp_user_id", 0 );
            if ( loggedIn < 1 ) {

                final TextView helloText = ( TextView ) headerView.findViewById( R.id.hello_text );
                helloText.setText( getResources().getText( R.string.app_name ) );
                navigationView.inflateMenu( R.menu.activity_home_drawer );

            } else {

                final TextView helloText = ( TextView ) headerView.findViewById( R.id.hello_text );
                helloText.setText( getResources().getText( R.string.nav_hallo ) + ", " + CommonData.sharedPref.getString( "sp_user_name", "" ) );
                navigationView.inflateMenu( R.menu.activity_home_drawer_logedin );

            }
        }
    }

    /**
     * The photo button delegates to startPhoto, which handles both the logged-in choice dialog and
     * the login prompt.
     */
    void init_photoButton() {
        // Photo Button
        ImageView add_photo = ( ImageView ) findViewById( R.id.add_photo );
        add_photo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d( CommonData.TAG, "add_photo.setOnClickListener onClick" );
                startPhoto( MainActivity.this );
            }
        } );

    }

    /**
     * Decodes Base64 text with default flags into bytes and then into a bitmap; BitmapFactory
     * returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode( input, Base64.DEFAULT );
        return BitmapFactory.decodeByteArray( decodedByte, 0, decodedByte.length );
    }

    /**
     * Handles four independent results: camera photo (1888), gallery image, captured video and
     * gallery video. Each successful branch leaves a bitmap in CommonData.taken_photo and opens
     * ContentSelectorActivity; a result other than RESULT_OK does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ( requestCode == 1888 ) {
            if ( resultCode == RESULT_OK ) {
                try {
                    try {
                        // The camera wrote the full-size image to global_imageUri, so it is read
                        // back from there rather than from the intent.
                        CommonData.taken_photo = MediaStore.Images.Media.getBitmap( this.getContentResolver(), CommonData.global_imageUri );
                    } catch ( OutOfMemoryError e ) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The decoder rounds a sample size down to a power of two, so 6 acts as 4,
                        // e.g. a 4000x3000 photo decodes to 1000x750.
                        options.inSampleSize = 6;
                        CommonData.taken_photo = BitmapFactory.decodeFile( CommonData.global_filename, options );
                    }

                    // EXIF is read from the file path, not the URI, which is why TakeAPhoto sets
                    // global_filename next to global_imageUri.
                    ExifInterface exif = new ExifInterface( CommonData.global_filename );
                    // The default of 0 (undefined orientation) matches no case in the switch
                    // below, so the image is then left unrotated.
                    int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 );

                    float[] latlong = new float[2];
                    // The coordinates are set to null when the photo carries no GPS tags, so later
                    // readers can tell "no location" apart from a real position.
                    if ( exif.getLatLong( latlong ) ) {
                        CommonData.taken_photo_lat = latlong[ 0 ];
                        CommonData.taken_photo_long = latlong[ 1 ];
                    } else {
                        CommonData.taken_photo_lat = null;
                        CommonData.taken_photo_long = null;
                    }
                    Log.d( CommonData.TAG, "lat: " + CommonData.taken_photo_lat );
                    Log.d( CommonData.TAG, "lon: " + CommonData.taken_photo_long );

                    Log.d(CommonData.TAG, "orientation INTERNAL:" + MediaStore.Images.Media.getContentUri("internal"));
                    Log.d(CommonData.TAG, "orientation EXTERNAL:" + MediaStore.Images.Media.getContentUri("external"));

                    try {
                        // Halves both sides, e.g. 4000x3000 becomes 2000x1500; if that allocation
                        // fails, a quarter size (1000x750) is tried instead.
                        CommonData.taken_photo = Bitmap.createScaledBitmap(CommonData.taken_photo, CommonData.taken_photo.getWidth() / 2, CommonData.taken_photo.getHeight() / 2, true);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        CommonData.taken_photo = Bitmap.createScaledBitmap(CommonData.taken_photo, CommonData.taken_photo.getWidth() / 4, CommonData.taken_photo.getHeight() / 4, true);
                    }


                    Log.d( CommonData.TAG, "orientation:" + orientation );
                    // Only the three pure rotations are corrected; normal, undefined and mirrored
                    // orientations leave the bitmap as decoded.
                    switch ( orientation ) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            CommonData.taken_photo = CommonFunctions.rotateImage( CommonData.taken_photo, 180 );
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            CommonData.taken_photo = CommonFunctions.rotateImage( CommonData.taken_photo, 270 );
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            CommonData.taken_photo = CommonFunctions.rotateImage( CommonData.taken_photo, 90 );
                            break;
                    }
                } catch ( FileNotFoundException e ) {
                    e.printStackTrace();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }

                // Reached even after an IOException above, as long as the result was OK, with
                // whatever bitmap was loaded by then.
                Intent intent = new Intent( this, ContentSelectorActivity.class );
                startActivity( intent );
            }
        }

        Log.d( CommonData.TAG, "requestCode: " + requestCode );
        String path = "";

        Log.d( CommonData.TAG, "resultCode: " + resultCode );
        // The gallery returns a content URI; its DATA column is queried to get a file path for
        // EXIF and decoding, and the method returns when no path is available.
        if ( ( requestCode == REQ_CODE_PICK_IMAGE ) && ( resultCode == RESULT_OK ) ) {
            Uri selectedImage = data.getData();

            // MEDIA GALLERY
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query( selectedImage, filePathColumn, null, null, null );
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex( filePathColumn[ 0 ] );
            path = cursor.getString( columnIndex );
            cursor.close();
            if ( path == null ) {
                return;
            }
            // Defaults to 0 so a failed EXIF read leads to no rotation.
            int orientation = 0;
            try {
                ExifInterface exif = new ExifInterface( path );
                orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 );

                Log.d( CommonData.TAG, "orientation: " + orientation );

                float[] latlong = new float[2];

                if ( exif.getLatLong( latlong ) ) {
                    CommonData.taken_photo_lat = latlong[ 0 ];
                    CommonData.taken_photo_long = latlong[ 1 ];
                } else {
                    CommonData.taken_photo_lat = null;
                    CommonData.taken_photo_long = null;
                }

                Log.d( CommonData.TAG, "lat: " + CommonData.taken_photo_lat );
                Log.d( CommonData.TAG, "lon: " + CommonData.taken_photo_long );

            } catch ( FileNotFoundException e ) {
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            }

            Uri imageUri = Uri.parse( path );
            File file = new File( imageUri.getPath() );
            try {
                // A null decode returns without opening the selector; otherwise the bitmap is
                // halved like the camera photo.
                CommonData.taken_photo = BitmapFactory.decodeFile( file.getAbsolutePath() );
                if ( CommonData.taken_photo == null ) {
                    return;
                }
                CommonData.taken_photo = Bitmap.createScaledBitmap(CommonData.taken_photo, CommonData.taken_photo.getWidth() / 2, CommonData.taken_photo.getHeight() / 2, true);
            } catch ( OutOfMemoryError e ) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 6;
                // On an out-of-memory error the file is decoded again at a reduced sample size
                // instead of halving.
                CommonData.taken_photo = BitmapFactory.decodeFile( imageUri.getPath(), options );
            }

            switch ( orientation ) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    CommonData.taken_photo = CommonFunctions.rotateImage( CommonData.taken_photo, 180 );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    CommonData.taken_photo = CommonFunctions.rotateImage( CommonData.taken_photo, 270 );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    CommonData.taken_photo = CommonFunctions.rotateImage( CommonData.taken_photo, 90 );
                    break;
            }

            Intent intent = new Intent( this, ContentSelectorActivity.class );
            startActivity( intent );
        }

        // For video, the path is kept in CommonData.VideoURI and the frame at 1,000,000
        // microseconds (one second in) becomes the preview bitmap.
        if ( ( requestCode == REQUEST_VIDEO_CAPTURE ) && ( resultCode == RESULT_OK ) ) {

            Uri videoUri = data.getData();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            CommonData.VideoURI = CommonFunctions.getRealPathFromUri(this.getBaseContext(), videoUri);
            retriever.setDataSource( CommonData.VideoURI );
            CommonData.taken_photo = retriever.getFrameAtTime( 1000000 );
            try {
                retriever.release();
            } catch ( IOException e ) {
                e.printStackTrace();
            }

            Intent intent = new Intent( this, ContentSelectorActivity.class );
            startActivity( intent );
        }

        // Same as video capture, except the video comes from the gallery picker.
        if ( ( requestCode == REQ_CODE_PICK_VIDEO ) && ( resultCode == RESULT_OK ) ) {

            Uri videoUri = data.getData();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String videopath = CommonFunctions.getRealPathFromUri(this.getBaseContext(), videoUri);
            CommonData.VideoURI = videopath;
            Log.d(CommonData.TAG, videopath);
            retriever.setDataSource(videopath);
            CommonData.taken_photo = retriever.getFrameAtTime( 1000000 );
            try {
                retriever.release();
            } catch ( IOException e ) {
                e.printStackTrace();
            }

            Intent intent = new Intent( this, ContentSelectorActivity.class );
            startActivity( intent );
        }
    }

    /**
     * Chooses where the camera app should write the photo, records both its URI and file path in
     * CommonData, and starts the camera with request code 1888.
     */
    void TakeAPhoto() {
        Log.i( CommonData.TAG, "TakeAPhoto GO GO GO!" );

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy( builder.build() );

        // From Android N on, the camera receives a FileProvider content URI; older releases get a
        // plain file URI in the public Pictures folder.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            CommonData.global_imageUri = getImageFileUri();
            // The file behind the content URI; the EXIF reader in onActivityResult opens it.
            CommonData.global_filename = new File( CommonData.global_file, "Profil.jpg" ).getPath();

        } else {

            CommonData.global_filename = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).getPath() + "/testfile.jpg";
            CommonData.global_imageUri = Uri.fromFile( new File( CommonData.global_filename ) );

        }

        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // With EXTRA_OUTPUT set, the camera stores the full image at that URI instead of returning
        // a thumbnail in the result intent.
        intent.putExtra( MediaStore.EXTRA_OUTPUT, CommonData.global_imageUri );
        startActivityForResult( intent, 1888 );
    }

    /**
     * A logged-in user (USER_ID above 0) gets a four-item chooser; anyone else gets a dialog
     * offering the login screen.
     */
    void startPhoto( final Activity activity ) {

        Log.d( CommonData.TAG, "startPhoto USER_ID: " + CommonData.USER_ID );

        if ( CommonData.USER_ID > 0 ) {

            // The permission request is asynchronous, and the chooser is shown right away whatever
            // the user answers.
            if ( CommonFunctions.shouldAskPermission() ) {

                // Request code 200 is the one onRequestPermissionsResult handles.
                String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA" };
                int permsRequestCode = 200;

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    requestPermissions( perms, permsRequestCode );
                }

            }

            // The order of these four items fixes the which values 0 to 3 handled in the click
            // listener.
            List< String > list = new ArrayList<>();
            list.add( activity.getResources().getString( R.string.photo_takeaPhoto ) );
            list.add( activity.getResources().getString( R.string.photo_browse_photo ) );
            list.add( activity.getResources().getString( R.string.photo_takeaVideo ) );
            list.add( activity.getResources().getString( R.string.photo_browse_video ) );
            CharSequence[] cs = list.toArray( new String[ list.size() ] );

            final AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setItems( cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // CAPTURE_TYPE is 0 for the two photo choices and 1 for the two video choices;
                    // picking uses ACTION_PICK filtered by MIME type.
                    if ( which == 0 ) {
                        CommonData.CAPTURE_TYPE = 0;
                        Log.i( CommonData.TAG, "TakeAPhotoValidate GO!" );
                        TakeAPhotoValidate();

                    }

                    if ( which == 1 ) {
                        CommonData.CAPTURE_TYPE = 0;
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
                    }

                    if ( which == 2 ) {
                        CommonData.CAPTURE_TYPE = 1;

                        Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
                        startActivityForResult( intent, REQUEST_VIDEO_CAPTURE );

                    }

                    if ( which == 3 ) {
                        CommonData.CAPTURE_TYPE = 1;
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("video/*");
                        startActivityForResult(intent, REQ_CODE_PICK_VIDEO);

                    }

                }

            } );

            builder.create().show();


        } else {

            new AlertDialog.Builder( activity ).setTitle( activity.getResources().getString( R.string.app_name ) ).setMessage( activity.getResources().getString( R.string.alert_text ) ).setPositiveButton( activity.getResources().getText( R.string.alert_login ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent( activity, LoginActivity.class );
                    activity.startActivity( intent );
                }
            } ).setNeutralButton( activity.getResources().getString( R.string.alert_cancle ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            } ).show();

        }
    }

    /**
     * Asks the runtime for a garbage collection after teardown; the VM may ignore the request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Removing the pending callback stops the one-second status check while the activity is not in
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks( mStatusChecker );
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Only request code 200 is handled, and only the first entry, the write-storage permission in
     * the order it was requested, is examined.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i( CommonData.TAG, "onRequestPermissionsResult ON" );
        switch ( requestCode ) {

            case 200:
                Log.i( CommonData.TAG, "onRequestPermissionsResult ON - 200" );
                // The result list is empty when the request was interrupted
                if ( grantResults.length > 0 ) {
                    boolean permissionGranted = grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                }
                break;

        }
    }

    /**
     * CommonFunctions.notifyBubble is always called on the UI thread, and any exception it throws
     * is swallowed so a failed bubble update cannot stop the status-check chain.
     */
    void notifyBubble() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CommonFunctions.notifyBubble( MainActivity.this );
                        } catch ( Exception e ) {
                        }
                    }
                } );
            }
        } );
    }

    /**
     * Reopens the shared preferences into CommonData.sharedPref and, when a mission id above 0 is
     * stored under sp_mission2open, loads that mission's detail in the background and then opens
     * MissionInnerActivity.
     */
    void OpenDirectMissionFromPush() {
        CommonData.sharedPref = getApplicationContext().getSharedPreferences( getString( R.string.SharedPreferencesKey ), Context.MODE_PRIVATE );
        final int toMission = CommonData.sharedPref.getInt( "sp_mission2open", 0 );
        Log.i( CommonData.TAG, "toMission:" + toMission );
        if ( toMission > 0 ) {

            AsyncTask< Void, Void, Void > task = new AsyncTask< Void, Void, Void >() {
                @Override
                protected Void doInBackground( Void... params ) {

                    // Runs off the UI thread; MissionInnerActivity is started only after it
                    // returns, in onPostExecute.
                    CommonFunctions.getMissionDeatil2DirectLink( toMission );

                    return null;

                }

                @Override
                protected void onPostExecute( Void aVoid ) {
                    super.onPostExecute( aVoid );
                    Intent intent = new Intent( MainActivity.this, MissionInnerActivity.class );
                    startActivity( intent );
                }
            };
            task.execute();

        }
    }

    /**
     * Starts the camera at once when write storage, read storage and camera are all granted;
     * otherwise it requests them where the platform allows.
     */
    void TakeAPhotoValidate() {
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED ) {
            Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 8" );
            TakeAPhoto();
        } else {
            Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 2" );
            if ( CommonFunctions.shouldAskPermission() ) {
                Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 3" );
                String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA" };
                int permsRequestCode = 200;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    // requestPermissions returns while the system dialog is still open, so the
                    // re-check below reflects the state at that moment; after a grant, the camera
                    // opens on a later choice of the photo item.
                    requestPermissions( perms, permsRequestCode );
                    Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 4" );
                    if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED ) {
                        Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 6" );
                        TakeAPhoto();
                    } else {
                        Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 5" );
                    }
                } else {
                    Log.i( CommonData.TAG, "TakeAPhotoValidate GO! - 7" );
                }
            }
        }
    }

    /**
     * Ensures a folder in the public Pictures directory and an empty Profil.jpg inside it, storing
     * the folder in CommonData.global_file; it returns null if the folder cannot be created.
     */
    private static Uri getImageFileUri() {
        CommonData.global_file = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "Radio88" );
        if ( !CommonData.global_file.exists() ) {
            if ( !CommonData.global_file.mkdirs() ) {
                return null;
            }
        }

        File imageFile = new File( CommonData.global_file, "Profil.jpg" );
        if ( !imageFile.exists() ) {
            try {
                imageFile.createNewFile();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        // The authority is the package name plus ".provider", so a FileProvider with exactly that
        // authority must be declared for this call to succeed.
        return FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", imageFile );
    }

    /**
     * Supplies the seven tab fragments and their titles; fragments are cached, so getItemAt can
     * hand back created pages to the activity's toolbar logic.
     */
    private class NavigationAdapter extends CacheFragmentStatePagerAdapter {

        /**
         * Built from string resources when the adapter is constructed in onCreate; its length
         * fixes getCount at 7, and its order must match the positions in createItem.
         */
        private final String[] TITLES = { getResources().getText( R.string.nav_new ).toString(), getResources().getText( R.string.nav_popular ).toString(), getResources().getText( R.string.nav_best ).toString(), getResources().getText( R.string.nav_mission ).toString(), getResources().getText( R.string.nav_category ).toString(), getResources().getText( R.string.nav_bought ).toString(), getResources().getText( R.string.nav_videos ).toString() };

        /**
         * Offset handed to newly created tabs; only setScrollY changes it, with 0 or the banner
         * height.
         */
        private int mScrollY;

        public NavigationAdapter(FragmentManager fm) {
            super( fm );
        }

        public void setScrollY(int scrollY) {
            mScrollY = scrollY;
        }

        /**
         * Each position creates its fragment and passes the current offset; tabs 3 and 4 receive
         * it as ARG_INITIAL_POSITION, the others as ARG_SCROLL_Y. Since mScrollY is never
         * negative, the arguments are always attached.
         */
        @Override
        protected Fragment createItem(int position) {
            // Initialize fragments.
            // Please be sure to pass scroll position to each fragments using setArguments.
            Fragment f;
            switch ( position ) {
                case 0:
                    f = new ViewPagerTabNewFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_SCROLL_Y", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                case 1:
                    f = new ViewPagerTabPopularFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_SCROLL_Y", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                case 2:
                    f = new ViewPagerTabBestFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_SCROLL_Y", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                case 3:
                    f = new ViewPagerTabCategoryFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_INITIAL_POSITION", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                case 4:
                    f = new ViewPagerTabCategoryRubrikenFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_INITIAL_POSITION", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                case 5:
                    f = new ViewPagerTabBoughtFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_SCROLL_Y", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                case 6:
                    f = new ViewPagerTabVideoFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_SCROLL_Y", mScrollY );
                        f.setArguments( args );
                    }
                    break;
                // Any position outside 0 to 6 falls back to the first tab's fragment type.
                default:
                    f = new ViewPagerTabNewFragment();
                    if ( 0 <= mScrollY ) {
                        Bundle args = new Bundle();
                        args.putInt( "ARG_SCROLL_Y", mScrollY );
                        f.setArguments( args );
                    }
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Valid only for positions 0 to 6; other values throw ArrayIndexOutOfBoundsException.
            return TITLES[ position ];
        }
    }
}
