/*
 * Shows one category's images in a staggered grid under a sliding header and lets a signed-in user
 * add a photo or video. When a connection exists, onCreate sizes the toolbar and header from the
 * screen width, wires the add-photo button and calls init_main. init_main's background task runs
 * get_gallery, which fetches and parses the category XML into static arrays and mData, then builds
 * the grid on the UI thread. Scrolling the grid slides the header up or back and animates the
 * content frame's top padding to match, through the static PimgHeader and PcontentFrame
 * references. The add-photo chooser starts a camera or picker, and onActivityResult turns the
 * result into a bitmap in CommonData.taken_photo before opening ContentSelectorActivity.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Its ObservableScrollViewCallbacks methods react to a scroll view reporting to this activity; the
 * grid built in init_main gets its own AbsListView scroll listener instead.
 */
public class CategoryInnerActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {

    /**
     * Scroll position captured on the first dragging scroll while the header is not fully hidden;
     * reset to 0 when the finger lifts or the gesture is cancelled.
     */
    private int mBaseTranslationY;

    /**
     * The sliding header container; its translationY is 0 when shown and minus mToolbarView's
     * height when hidden, and toolbarIsShown and toolbarIsHidden compare against exactly these
     * values.
     */
    public static View mHeaderView;
    /**
     * Looked up from R.id.imageview_header in init, so every toolbar height in this class is the
     * measured height of the header image. Static like mHeaderView, so each new instance replaces
     * the views of the previous one.
     */
    public static View mToolbarView;
    private boolean mHasRequestedMore;

    /**
     * Thumbnail URLs for the grid, filled by get_gallery on the background thread and read in
     * onPostExecute; null after an ok response with no images, which shows the no-items text.
     */
    private ArrayList<String> mData;
    private StaggeredGridView mGridView;
    private GalleryAdapter mAdapter;
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    private int oldScrollY = 0;
    /**
     * Raw XML of the last response that contained the closing xml tag, or null after a response
     * without it.
     */
    private String data_db = "";
    /**
     * Holds the message value from a response whose status is fail.
     */
    private String error_text = "";
    /**
     * Set to the application context in init; as a static field it outlives this activity
     * instance.
     */
    public static Context public_context;

    /**
     * Default display stored in init; its width drives every size set in init_toolbar.
     */
    Display display;
    NavigationView navigationView;
    private View global_view;

    /**
     * Static references to the header image and the content frame, read by the anonymous Animation
     * objects in onResume and init_main to resize the padding; init_toolbar, showToolbar and
     * hideToolbar reassign them to this activity's views.
     */
    public static ImageView PimgHeader;
    public static FrameLayout PcontentFrame;
    private int startBannerHeight = 0;

    private ViewPager mPager;
    /**
     * Request codes for the image picker, video capture and video picker intents, matched in
     * onActivityResult; the camera photo uses the literal 1888 instead.
     */
    int REQ_CODE_PICK_IMAGE = 1234;
    int REQUEST_VIDEO_CAPTURE = 3241;
    int REQ_CODE_PICK_VIDEO = 5841;


    /**
     * All setup is skipped when CheckInternet fails, leaving the inflated layout with no listeners
     * and no data. init must run first because init_toolbar reads display, and the toolbar code
     * reads the header views that init assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_inner);

        if(CommonFunctions.CheckInternet(CategoryInnerActivity.this))
        {
            init();

            init_toolbar();

            init_photoButton();

            init_main();

            propagateToolbarState(toolbarIsShown());
        }
    }

    /**
     * Stores the display and the header views that all later size and translation code reads, so
     * it has to run before the other init methods.
     */
    void init()
    {
        display = getWindowManager().getDefaultDisplay();
        public_context = getApplicationContext();

        mHeaderView = findViewById(R.id.header);
        mToolbarView = findViewById(R.id.imageview_header);

    }

    /**
     * Turns the toolbar into a back bar titled with the rubric string and sizes the header from
     * the screen width. Example with a 1080-pixel display: the title bar is 1080*88/640 = 148
     * pixels high (integer division drops the .5), and the header image and its overlaid title are
     * 1080*360/640 = 607 pixels high.
     */
    void init_toolbar()
    {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView toolbar_logo = (ImageView) findViewById(R.id.toolbar_logo);
        toolbar_logo.setVisibility(View.GONE);

        ImageView toolbar_serach = (ImageView) findViewById(R.id.toolbar_serach);
        toolbar_serach.setVisibility(View.GONE);

        ImageView menu_view = (ImageView) findViewById(R.id.toolbar_menu);
        // The menu icon is reused as a back button that only finishes this activity.
        menu_view.setImageResource(R.drawable.icon_back);
        menu_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView txt_title = (TextView) findViewById(R.id.toolbar_title);
        txt_title.setText(getResources().getText(R.string.nav_rubriken));
        txt_title.setVisibility(View.VISIBLE);
        txt_title.getLayoutParams().width = display.getWidth();
        txt_title.getLayoutParams().height = (display.getWidth()*88)/640;

        ImageView imgHeader = (ImageView) findViewById(R.id.imageview_header);
        // The loading, empty-URI and failure cases all show the same loading drawable, and images
        // are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .showImageOnLoading(R.drawable.loading)
                .build();
        PimgHeader = imgHeader;
        // Loads CommonData.CATEGORY_INNER_IMAGE through the image loader held by
        // ViewPagerTabNewFragment, not through this class's own imageLoader field.
        ViewPagerTabNewFragment.imageLoader.displayImage(CommonData.CATEGORY_INNER_IMAGE, imgHeader, options);

        // Header size
        ImageView imageview = (ImageView) findViewById(R.id.imageview_header);
        imageview.getLayoutParams().width = display.getWidth();
        imageview.getLayoutParams().height = (display.getWidth()*360)/640;

        // Header size
        TextView txt_title2 = (TextView) findViewById(R.id.imageview_title);
        txt_title2.getLayoutParams().width = display.getWidth();
        txt_title2.getLayoutParams().height = (display.getWidth()*360)/640;
        txt_title2.setText(CommonData.CATEGORY_INNER_NAME);

        // Calc padding
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
        // Top padding equal to the header height keeps the grid's first row below the header;
        // showToolbar, hideToolbar and the scroll animations later change this same padding.
        contentFrame.setPadding(
                0,
                imageview.getLayoutParams().height,
                0,
                0
        );
        PcontentFrame = contentFrame;
    }

    /**
     * Only dragging scrolls are handled. On the first one, if the header sits above its fully
     * hidden position (translation greater than minus the header height), the current scrollY
     * becomes the base; with a 607-pixel header a translation of -200 qualifies and -607 does not.
     * Every dragging scroll is logged.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if(dragging)
        {
            int toolbarHeight = mToolbarView.getHeight();

            final float currentHeaderTranslationY = ViewHelper.getTranslationY(mHeaderView);
            if (firstScroll) {
                if (-toolbarHeight < currentHeaderTranslationY) {
                    mBaseTranslationY = scrollY;
                }
            }
            Log.d(CommonData.TAG, "scrollY:"+scrollY);
        }

    }

    /**
     * Nothing needs to happen when a touch starts.
     */
    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Ends a gesture: clears the drag base, then asks adjustToolbar to settle the header for the
     * final scroll direction.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        mBaseTranslationY = 0;
        adjustToolbar(scrollState, null);
    }

    /**
     * Chooses the header's end position from a view that holds an R.id.scroll Scrollable,
     * returning early when that view has none. DOWN always shows it; UP hides it only once the
     * scroll has passed the header height, so with a 607-pixel header a scrollY of 300 shows and
     * 700 hides. With no direction, a header caught between shown and hidden is shown, and a
     * settled one is propagated to the scroll view.
     */
    private void adjustToolbar(ScrollState scrollState, View view) {

        int toolbarHeight = mToolbarView.getHeight();

        final Scrollable scrollView = (Scrollable) view.findViewById(R.id.scroll);
        if (scrollView == null) {
            return;
        }
        int scrollY = scrollView.getCurrentScrollY();
        if (scrollState == ScrollState.DOWN) {
            showToolbar();
        } else if (scrollState == ScrollState.UP) {
            if (toolbarHeight <= scrollY) {
                hideToolbar();
            } else {
                showToolbar();
            }
        } else {
            // Even if onScrollChanged occurs without scrollY changing, toolbar should be adjusted
            if (!toolbarIsShown() && !toolbarIsHidden()) {
                // Toolbar is moving but doesn't know which to move:
                // you can change this to hideToolbar()
                showToolbar();
            } else {
                propagateToolbarState(toolbarIsShown());
            }
        }
    }

    private void propagateToolbarState(boolean isShown) {
        int toolbarHeight = mToolbarView.getHeight();
    }

    /**
     * Keeps the scroll view in line with the header: when shown it scrolls back to 0, and when
     * hidden it scrolls to at least toolbarHeight so the padding under the hidden header is out of
     * view. Positions already at or past the target are left alone.
     */
    private void propagateToolbarState(boolean isShown, View view, int toolbarHeight) {
        Scrollable scrollView = (Scrollable) view.findViewById(R.id.scroll);
        if (scrollView == null) {
            return;
        }
        if (isShown) {
            // Scroll up
            if (0 < scrollView.getCurrentScrollY()) {
                scrollView.scrollVerticallyTo(0);
            }
        } else {
            // Scroll down (to hide padding)
            if (scrollView.getCurrentScrollY() < toolbarHeight) {
                scrollView.scrollVerticallyTo(toolbarHeight);
            }
        }
    }

    /**
     * Exact float comparison, so a header in the middle of an animation counts as neither shown
     * nor hidden.
     */
    private boolean toolbarIsShown() {
        return ViewHelper.getTranslationY(mHeaderView) == 0;
    }

    private boolean toolbarIsHidden() {
        return ViewHelper.getTranslationY(mHeaderView) == -mToolbarView.getHeight();
    }

    /**
     * Animates the header back to translation 0 over 200 ms, cancelling any running header
     * animation first so two animations do not compete. The full header height is restored as the
     * content frame's top padding at once, even when the header was already at 0.
     */
    public void showToolbar() {
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        int duration = 200;
        if (headerTranslationY != 0) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(duration).start();
        }

        PimgHeader = (ImageView) findViewById(R.id.imageview_header);
        FrameLayout con = (FrameLayout) findViewById(R.id.contentFrame);
        con.setPadding(
                0,
                PimgHeader.getLayoutParams().height,
                0,
                0
        );

        propagateToolbarState(true);
    }

    /**
     * Counterpart of showToolbar: slides the header up by its own height and sets the content
     * padding to the tab_height dimension, so a tab-height strip of padding stays.
     */
    public void hideToolbar() {
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        int toolbarHeight = mToolbarView.getHeight();
        int duration = 200;
        if (headerTranslationY != -toolbarHeight) {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(-toolbarHeight).setDuration(duration).start();
        }

        PimgHeader = (ImageView) findViewById(R.id.imageview_header);
        FrameLayout con = (FrameLayout) findViewById(R.id.contentFrame);
        con.setPadding(
                0,
                (int) getResources().getDimension(R.dimen.tab_height),
                0,
                0
        );

        propagateToolbarState(false);
    }

    // Pulling from XML
    private static String[] image_id;
    /**
     * Parallel arrays indexed like the grid, so one position gives the image id, the full image
     * URL and the thumbnail URL. Being static, they outlive this activity and are handed to
     * Image2Activity through CommonData.
     */
    private static String[] image_url;
    private static String[] image_surl;

    /**
     * Runs on the background thread started by init_main. It requests getCategory for
     * CommonData.CATEGORY_INNER_ID, drops the first response line, joins the remaining lines and
     * parses the result only when it contains the closing xml tag. A connection or read failure
     * leaves server_response empty, which takes the else branch and shows the connection notice on
     * the UI thread.
     */
    void get_gallery() {
        String server_response = "";
        StringBuilder total = new StringBuilder();
        BufferedReader br = null;
        URL targetURL;
        try {
            targetURL=new URL(CommonData.API_URL+"getCategory?id="+CommonData.CATEGORY_INNER_ID);
            Log.i(CommonData.TAG, "URL: "+ targetURL.toString());
            // Connecting and reading both happen inside the try, so a response with no lines,
            // which makes the first read fail, ends in the generic catch with server_response
            // still empty.
            URLConnection conn=targetURL.openConnection();
            br=new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // The first line is skipped
            String data = br.readLine().toString();

            String result = "";
            while ((result=br.readLine()) != null){
                // Lines are appended without newlines, so the parser receives one continuous
                // string.
                total = total.append(result);
            }
            server_response = total.toString();

        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch(Exception exeption)
        {
            exeption.printStackTrace();
        }
        finally{
            // The reader is closed whether reading succeeded or not; a failure while closing is
            // only logged.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(CommonData.TAG, "Result: "+server_response);
        if(server_response.contains("</xml>"))
        {
            data_db = server_response;
            try{
                String status = "";
                int index = 0;
                XMLParser parserx = new XMLParser();
                Document doc = parserx.getDomElement(data_db); // getting DOM element
                // The status value is read from the first dict element of the document.
                NodeList nl1 = doc.getElementsByTagName("dict");
                Element e1 = (Element) nl1.item(0);
                status = parserx.getValue(e1, "status");

                NodeList nl2 = doc.getElementsByTagName("image");
                // Every array, including the width and height helpers in CommonData, is sized to
                // the image count before filling, so each index stays in range. A status other
                // than ok leaves mData and the arrays as they were.
                if(status.equals("ok"))
                {
                    image_id = new String[nl2.getLength()];
                    image_url = new String[nl2.getLength()];
                    image_surl = new String[nl2.getLength()];
                    CommonData.WIDTH_HELPER_CATEGORY = new int[nl2.getLength()];
                    CommonData.HEIGH_HELPER_CATEGORY = new int[nl2.getLength()];

                    int i = 0;
                    ArrayList<String> passedData = new ArrayList<String>();
                    // index advances together with i, so both address the same slot. A non-numeric
                    // img_width or img_height makes Integer.parseInt throw out of the loop into
                    // the catch, leaving the arrays partly filled and mData unchanged.
                    for (i = 0; i < nl2.getLength(); i++) {
                        Element e2 = (Element) nl2.item(i);
                        image_id[index] = parserx.getValue(e2, "id");
                        image_url[index] = CommonData.IMAGE_ROOT_URL + parserx.getValue(e2, CommonData.getPicTAG);
                        image_surl[index] = CommonData.IMAGE_ROOT_URL + parserx.getValue(e2, CommonData.getThumb);

                        CommonData.WIDTH_HELPER_CATEGORY[index] = Integer.parseInt(parserx.getValue(e2, "img_width"));
                        CommonData.HEIGH_HELPER_CATEGORY[index] = Integer.parseInt(parserx.getValue(e2, "img_height"));

                        // passedData repeats image_surl as a list for the adapter, keeping grid
                        // positions aligned with the arrays.
                        passedData.add(CommonData.IMAGE_ROOT_URL + parserx.getValue(e2, CommonData.getThumb));

                        index++;
                    }
                    // Example: three image elements give arrays of length 3 and a three-entry
                    // list; an ok response with zero images sets mData to null, which
                    // onPostExecute shows as the no-items text.
                    if(index > 0){
                        mData = passedData;
                    }else{
                        mData = null;
                    }
                }

                // On a fail status the message value is read from the dict element e1.
                if(status.equals("fail")){
                    Element e2 = (Element) doc.getElementsByTagName("error").item(0);
                    error_text = parserx.getValue(e1, "message");
                }
            }catch (Exception e){
                // Any parsing failure is only logged, and onPostExecute then renders whatever
                // mData already held.
                Log.e("Error x", String.valueOf(e.getMessage()));
            }
        }
        else
        {
            // Without the closing xml tag the stored data is cleared and CheckXMLInternet runs on
            // the UI thread, because get_gallery itself runs on a background thread.
            data_db = null;
            runOnUiThread(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CommonFunctions.CheckXMLInternet(CategoryInnerActivity.this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Reloads the grid only when CommonData.DELETE_RESUME_CATEGORY is 1, clearing the flag first
     * so each request causes a single reload. onResume also runs right after onCreate, and with
     * the flag at 0 no second load starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(CommonFunctions.CheckInternet(CategoryInnerActivity.this))
        {
            if(CommonData.DELETE_RESUME_CATEGORY == 1){
                CommonData.DELETE_RESUME_CATEGORY = 0;
                init_main();

                // If the header had slid away, it is brought back and the content padding grows
                // from 0 to the full header height over the same 200 ms; with a 607-pixel header
                // the padding is 303 halfway through.
                if (ViewHelper.getTranslationY(mHeaderView) != 0) {
                    ViewPropertyAnimator.animate(mHeaderView).cancel();
                    ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();

                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                            int calcHeight = (int) (PimgHeader.getLayoutParams().height*interpolatedTime);
                            PcontentFrame.setPadding(
                                    0,
                                    calcHeight,
                                    0,
                                    0
                            );
                            PcontentFrame.setLayoutParams(params);
                        }
                    };
                    a.setDuration(200);
                    PcontentFrame.startAnimation(a);
                }
            }
        }
    }

    /**
     * Fetches on a background thread, then builds the grid in onPostExecute, which runs on the UI
     * thread where views may be changed. Each call starts a new task and creates a new adapter.
     */
    void init_main()
    {
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void...arg0) {
                get_gallery();
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // GalleryAdapter receives mData itself, and the item listener uses the grid
                // position as an index into image_id and image_url, which get_gallery filled in
                // the same order.
                if(mData != null )
                {
                    mGridView = (StaggeredGridView) findViewById(R.id.grid_view);
                            mAdapter = new GalleryAdapter(
                                    getApplicationContext(),
                                    android.R.layout.simple_list_item_1,
                                    mData
                            );
                    TextView txt_noitem = (TextView) findViewById(R.id.txt_noitem);
                    txt_noitem.setVisibility(View.GONE);
                            mGridView.setAdapter(mAdapter);

                            mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    view.getChildAt(0).getTop();

                                    // Once the first visible item is past position 0, the header
                                    // slides up by its height while the top padding shrinks from
                                    // the full header height to 0 in 200 ms. Example with a
                                    // 607-pixel header: at interpolatedTime 0.25 the padding is
                                    // 607 - 151.75 = 455.25, cast to 455.
                                    if(view.getFirstVisiblePosition() > 0){
                                        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
                                        // Holds the negated height, which is the hidden
                                        // translation, not the height itself.
                                        float toolbarHeight = -mToolbarView.getHeight();
                                        int duration = 200;
                                        if (headerTranslationY != toolbarHeight) {
                                            ViewPropertyAnimator.animate(mHeaderView).cancel();
                                            ViewPropertyAnimator.animate(mHeaderView).translationY(toolbarHeight).setDuration(duration).start();

                                            Animation a = new Animation() {
                                                @Override
                                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                    ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                                                    int calcHeight = (int) (PimgHeader.getLayoutParams().height-(PimgHeader.getLayoutParams().height*interpolatedTime));
                                                    PcontentFrame.setPadding(
                                                            0,
                                                            calcHeight,
                                                            0,
                                                            0
                                                    );
                                                    PcontentFrame.setLayoutParams(params);
                                                }
                                            };
                                            a.setDuration(200);
                                            PcontentFrame.startAnimation(a);
                                        }
                                    }

                                    // Back at the first item the reverse runs: the header returns
                                    // to 0 and the padding grows from 0 to the full header height.
                                    if((view.getFirstVisiblePosition() == 0)){
                                        if (ViewHelper.getTranslationY(mHeaderView) != 0) {
                                            ViewPropertyAnimator.animate(mHeaderView).cancel();
                                            ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();

                                            Animation a = new Animation() {
                                                @Override
                                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                    ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                                                    int calcHeight = (int) (PimgHeader.getLayoutParams().height*interpolatedTime);
                                                    PcontentFrame.setPadding(
                                                            0,
                                                            calcHeight,
                                                            0,
                                                            0
                                                    );
                                                    PcontentFrame.setLayoutParams(params);
                                                }
                                            };
                                            a.setDuration(200);
                                            PcontentFrame.startAnimation(a);
                                        }
                                    }
                                }

                                // Scroll offsets are not used; only scroll state changes move the
                                // header.
                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                            });

                            //click event
                            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    Log.d(CommonData.TAG, "GridView clicked position @"+position );

                                    // The detail screen receives the array references and the
                                    // tapped position through CommonData fields, not through
                                    // intent extras.
                                    CommonData.DETAIL_IDS = image_id;
                                    CommonData.DETAIL_URLS = image_url;
                                    CommonData.DETAIL_START_POSITION = position;
                                    Intent intent = new Intent(CategoryInnerActivity.this, Image2Activity.class);
                                    startActivity(intent);
                                }
                            });
                }else{
                    TextView txt_noitem = (TextView) findViewById(R.id.txt_noitem);
                    txt_noitem.setVisibility(View.VISIBLE);
                }
            }

        }.execute();
    }

    /**
     * When shouldAskPermission is true and the API level is at least Marshmallow, asks for storage
     * and camera access with request code 200. requestPermissions returns at once, so the button
     * is wired whatever the user answers.
     */
    void init_photoButton() {
        if (CommonFunctions.shouldAskPermission()) {

            String[] perms = {
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.CAMERA"
            };

            int permsRequestCode = 200;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(perms, permsRequestCode);
            }
        }

        // Listener for the add photo button
        ImageView add_photo = (ImageView) findViewById(R.id.add_photo);
        add_photo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(CommonData.TAG, "add_photo.setOnClickListener onClick" );
                        startPhoto(CategoryInnerActivity.this);
                    }
                }
        );
    }

    /**
     * Decodes Base64 text with default flags into a bitmap. BitmapFactory returns null when the
     * bytes are not an image, and malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static Bitmap decodeBase64(String input)
    {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Each accepted result becomes a bitmap in CommonData.taken_photo and then opens
     * ContentSelectorActivity. The blocks are separate ifs checked in order, each matching only
     * its own request code, and results that are not RESULT_OK are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1888 is the code TakeAPhoto uses; the camera wrote its picture to
        // CommonData.global_imageUri, which is read back here.
        if((requestCode == 1888) && (resultCode == Activity.RESULT_OK))
        {
            try {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), CommonData.global_imageUri);
                } catch (OutOfMemoryError e) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 6;
                    bitmap = BitmapFactory.decodeFile(CommonData.global_imageUri.getPath(), options);
                }
                // Stored before the EXIF read, so taken_photo already holds the unrotated image if
                // that read throws and the method returns.
                CommonData.taken_photo = bitmap;

                final ExifInterface ei = new ExifInterface(CommonData.global_filename);
                // Orientation defaults to 0 when the tag is absent, which matches no rotate case
                // and leaves the bitmap as it is.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                // We can read lat and long like this
                float[] exarray = new float[2];
                // Latitude and longitude are set together or both cleared, so a photo without GPS
                // data never keeps the coordinates of an earlier one.
                if(ei.getLatLong(exarray)){
                    CommonData.taken_photo_lat = exarray[0];
                    CommonData.taken_photo_long = exarray[1];
                }else{
                    CommonData.taken_photo_lat = null;
                    CommonData.taken_photo_long = null;
                }
                Log.d(CommonData.TAG, "lat: "+CommonData.taken_photo_lat);
                Log.d(CommonData.TAG, "lon: "+CommonData.taken_photo_long);

                // Both content URIs are only logged.
                Uri orientationUri = MediaStore.Images.Media.getContentUri("internal");
                Log.d(CommonData.TAG, "orientation INTERNAL:"+orientationUri);
                orientationUri = MediaStore.Images.Media.getContentUri("external");
                Log.d(CommonData.TAG, "orientation EXTERNAL:"+orientationUri);

                try {
                    // Halves each side, a quarter of the pixels: 2000x1500 becomes 1000x750. If
                    // that runs out of memory, a quarter of each side is tried instead, giving
                    // 500x375.
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
                }
                catch(OutOfMemoryError e){
                    e.printStackTrace();
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/4, bitmap.getHeight()/4, true);
                }

                Log.d(CommonData.TAG, "orientation:" + orientation);
                // Rotation runs after scaling, so it works on the smaller bitmap.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = CommonFunctions.rotateImage(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = CommonFunctions.rotateImage(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = CommonFunctions.rotateImage(bitmap, 270);
                        break;

                    default:
                        break;
                }
                CommonData.taken_photo = bitmap;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // ContentSelectorActivity starts only when the photo was read; otherwise the user
            // stays on this screen.
            Intent i = new Intent(CategoryInnerActivity.this, ContentSelectorActivity.class);
            startActivity(i);
        }

        Log.d(CommonData.TAG, "requestCode: "+requestCode);
        Log.d(CommonData.TAG, "resultCode: "+resultCode);

        if ((requestCode == REQ_CODE_PICK_IMAGE) && (resultCode == Activity.RESULT_OK))
        {
            // Let's read picked image data - its URI
            Uri pickedImage = data.getData();
            // Let's read picked image path using content resolver
            String[] filePath = { MediaStore.Images.Media.DATA };
            // The picked URI is turned into a file path through the MediaStore DATA column,
            // because both ExifInterface and decodeFile need a path. Without a row or that column
            // there is no file to read, and the user stays on this screen.
            Cursor cursor = getContentResolver().query(pickedImage, filePath, null, null, null);
            String imagePath = null;
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePath[0]) != -1)
                imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
            if (cursor != null)
                cursor.close();
            if (imagePath == null)
                return;

            // Stays 0, meaning no rotation, if the EXIF read fails.
            int orientation = 0;

            try {
                final ExifInterface ei = new ExifInterface(imagePath);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                Log.d(CommonData.TAG, "orientation: "+orientation);

                // We can read lat and long like this
                float[] exarray = new float[2];
                if(ei.getLatLong(exarray)){
                    CommonData.taken_photo_lat = exarray[0];
                    CommonData.taken_photo_long = exarray[1];
                }else{
                    CommonData.taken_photo_lat = null;
                    CommonData.taken_photo_long = null;
                }
                Log.d(CommonData.TAG, "lat: "+CommonData.taken_photo_lat);
                Log.d(CommonData.TAG, "lon: "+CommonData.taken_photo_long);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Loading the picked image
            Uri imageUri = Uri.parse(imagePath);
            File imgFile = new  File(imageUri.getPath());
            try {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // A file that cannot be decoded leaves the user on this screen.
                if (myBitmap == null)
                    return;
                // Halves each side as the camera branch does; on out-of-memory the file is decoded
                // again with inSampleSize 6 and stored without further scaling.
                CommonData.taken_photo = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth()/2, myBitmap.getHeight()/2, true);
            }
            catch(OutOfMemoryError e){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 6;
                Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);
                CommonData.taken_photo = bitmap;
            }

            // Same rotation as the camera branch, applied to the stored bitmap.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 270);
                    break;
                default:
                    break;
            }

            Intent i = new Intent(CategoryInnerActivity.this, ContentSelectorActivity.class);
            startActivity(i);
        }

        // A recorded video is represented by one frame: getFrameAtTime takes microseconds, so
        // 1000000 asks for a frame near the one-second mark. The resolved file path is also kept
        // in CommonData.VideoURI.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            Uri videoUri = data.getData();
            // Initialize MediaMetadataRetriever and set its data source to the video path
            MediaMetadataRetriever mRet = new MediaMetadataRetriever();
            CommonData.VideoURI = CommonFunctions.getRealPathFromUri(getBaseContext(), videoUri);
            Log.d(CommonData.TAG, CommonData.VideoURI);
            mRet.setDataSource(CommonData.VideoURI);

            // Take a snapshot of video after 1 second
            Bitmap mSnapshot = mRet.getFrameAtTime(1000000);
            try {
                mRet.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            CommonData.taken_photo = mSnapshot;
            Intent i = new Intent(CategoryInnerActivity.this, ContentSelectorActivity.class);
            startActivity(i);
        }

        // Picked videos take the same steps as recorded ones: resolve the real path, grab a frame
        // near one second, release the retriever and continue to ContentSelectorActivity.
        if ((requestCode == REQ_CODE_PICK_VIDEO) && (resultCode == Activity.RESULT_OK)) {
            Uri videoUri = data.getData();
            // Initialize MediaMetadataRetriever and set its data source to the video path
            MediaMetadataRetriever mRet = new MediaMetadataRetriever();
            CommonData.VideoURI = CommonFunctions.getRealPathFromUri(getBaseContext(), videoUri);
            Log.d(CommonData.TAG, CommonData.VideoURI);
            mRet.setDataSource(CommonData.VideoURI);

            // Take a snapshot of video after 1 second
            Bitmap mSnapshot = mRet.getFrameAtTime(1000000);
            try {
                mRet.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            CommonData.taken_photo = mSnapshot;
            Intent i = new Intent(CategoryInnerActivity.this, ContentSelectorActivity.class);
            startActivity(i);
        }
    }

    /**
     * Always targets the same testfile.jpg in the public Pictures directory, so each capture
     * overwrites the previous one. The path and URI are stored in CommonData because
     * onActivityResult reads them back after the camera returns.
     */
    void TakeAPhoto()
    {
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()+"/testfile.jpg");
        CommonData.global_filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()+"/testfile.jpg";
        CommonData.global_imageUri = Uri.fromFile(imageFile);

        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CommonData.global_imageUri);
        startActivityForResult(cameraIntent, 1888);
    }

    /**
     * A positive CommonData.USER_ID shows a four-entry chooser; any other value shows a prompt
     * whose positive button opens LoginActivity and whose neutral button only dismisses it.
     */
    void startPhoto(final Activity activity) {
        Log.d(CommonData.TAG, "startPhoto USER_ID: "+CommonData.USER_ID);
        if(CommonData.USER_ID > 0)
        {
            List<String> options = new ArrayList<String>();
            options.add(activity.getResources().getString(R.string.photo_takeaPhoto));
            options.add(activity.getResources().getString(R.string.photo_browse_photo));
            options.add(activity.getResources().getString(R.string.photo_takeaVideo));
            options.add(activity.getResources().getString(R.string.photo_browse_video));

            // Item order fixes the which values below: 0 camera photo, 1 pick image, 2 record
            // video, 3 pick video.
            CharSequence items[] = options.toArray(new String[options.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // CAPTURE_TYPE is set to 0 for both image choices and to 1 for both video
                        // choices.
                        CommonData.CAPTURE_TYPE = 0;
                        TakeAPhoto();
                    }
                    if (which == 1) {
                        CommonData.CAPTURE_TYPE = 0;
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                        startActivityForResult(i, REQ_CODE_PICK_IMAGE);
                    }
                    if (which == 2) {
                        CommonData.CAPTURE_TYPE = 1;
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                    }
                    if (which == 3) {
                        CommonData.CAPTURE_TYPE = 1;
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType("video/*");
                        startActivityForResult(i, REQ_CODE_PICK_VIDEO);
                    }
                }
            });
            builder.create().show();
        }
        else
        {
            // This prompt is built on the activity parameter, while the chooser above is built on
            // this activity.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.app_name))
                    .setMessage(activity.getResources().getString(R.string.alert_text))
                    .setPositiveButton(activity.getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivity(intent);
                        }
                    })
                    .setNeutralButton(activity.getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        }

    }
}
