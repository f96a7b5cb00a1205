/*
 * Loads one mission's image list from the server in a background task, shows the thumbnails in a
 * staggered grid, and opens the detail screen for a tapped image. Scroll-state changes on the grid
 * slide the header up or down and animate the content frame's top padding to match. The add-photo
 * button lets a logged-in user capture or pick a photo or video. onActivityResult turns the result
 * into a bitmap in CommonData.taken_photo, also storing EXIF location for photos and the file path
 * for videos, then opens ContentSelectorActivity. Most inputs and outputs travel through static
 * CommonData fields: init_toolbar and get_gallery read the mission fields, and the click handlers
 * write the detail and capture fields.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Shows a mission's description, header image and a staggered grid of its images, and starts photo
 * or video capture or picking for an upload. Its image arrays are static, so a second instance
 * overwrites those of the first.
 */
public class MissionInnerActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {
    private ViewPager mPager;
	private boolean mHasRequestedMore;
	/**
	 * image_id, image_url and image_surl are parallel arrays indexed by grid position: the server
	 * id, the full image URL and the thumbnail URL. get_gallery fills them and the item click
	 * handler hands the first two to CommonData.
	 */
	private static String[] image_id;
	private static String[] image_url;
	private static String[] image_surl;
	/**
	 * Thumbnail URLs for the adapter. onPostExecute shows the grid when this is non-null and the
	 * no-item text when it is null, so get_gallery sets it to null when the response has zero
	 * images.
	 */
	private ArrayList<String> mData;
	/**
	 * Set to the application context in init, so it outlives this activity.
	 */
	public static Context public_context;
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	Display display;
	private GalleryAdapter mAdapter;
	public View mToolbarView;
	public View mToolbarView2;
	NavigationView navigationView;
	private StaggeredGridView mGridView;
	public ImageView PimgHeader;
	public FrameLayout PcontentFrame;
	public View mHeaderView;
	/**
	 * Scroll position recorded at the start of a drag while the header is not fully hidden. It is
	 * reset to 0 when the finger lifts or the gesture is cancelled.
	 */
	private int mBaseTranslationY;
	private View global_view;
	private int startBannerHeight;
	private int oldScrollY = 0;
	/**
	 * Pixel height of the description text measured at screen width by getHeightTest. It is added
	 * to the header image height wherever the content frame's top padding is computed.
	 */
	int desc_height = 0;
	/**
	 * Holds the raw response when it contains "</xml>", and null when the download failed or was
	 * incomplete.
	 */
	private String data_db = "";
	/**
	 * Receives the message of a response whose status is "fail".
	 */
	private String error_text = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission_inner);
		
		// When the connectivity check fails, none of the setup below runs and the layout stays
		// unfilled. onResume repeats the same check before it reloads.
		if(CommonFunctions.CheckInternet(MissionInnerActivity.this))
		{
			// Order matters: init sets display, mHeaderView and the two toolbar views, which
			// init_toolbar and the later steps read. init_main starts the background load last.
			init();
			init_toolbar();
			init_photoButton();
			init_main();
			propagateToolbarState(toolbarIsShown());
		}
	}
	
	/**
	 * Caches the display and the three header views that every translation and padding calculation
	 * below uses.
	 */
	void init()
	{
		TextView txt_imageview_text = (TextView) findViewById(R.id.imageview_text);
		txt_imageview_text.setText(CommonData.MISSION_INNER_TEXT);
		
		display = getWindowManager().getDefaultDisplay();
		public_context = getApplicationContext();

		mHeaderView = findViewById(R.id.header);
        // mToolbarView is the header image and mToolbarView2 the description text. The sum of
        // their laid-out heights is how far the header slides up when hidden.
        mToolbarView = findViewById(R.id.imageview_header);
        mToolbarView2 = findViewById(R.id.imageview_text);
	}
	
	
	void init_toolbar()
	{
		Toolbar toolbar = (Toolbar)  findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ImageView toolbar_logo = (ImageView) findViewById(R.id.toolbar_logo);
		toolbar_logo.setVisibility(View.GONE);

		ImageView toolbar_search = (ImageView) findViewById(R.id.toolbar_serach);
		toolbar_search.setVisibility(View.GONE);

		ImageView toolbar_menu = (ImageView) findViewById(R.id.toolbar_menu);
		toolbar_menu.setImageResource(R.drawable.icon_back);
		// The back icon behaves like onBackPressed. It clears sp_mission2open before finishing, so
		// the stored value no longer asks for this mission to open.
		toolbar_menu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences.Editor editor = CommonData.sharedPref.edit();
                editor.putInt("sp_mission2open", 0);
                editor.commit();

				finish();
			}
		});
		
		TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		toolbar_title.setText(getResources().getText(R.string.nav_auftrage));
		toolbar_title.setVisibility(View.VISIBLE);
        // The title is sized from screen width, not dp. For example, a 1080 px wide display gives
        // a width of 1080 and a height of 1080*88/640 = 148 px after integer division.
        toolbar_title.getLayoutParams().width = display.getWidth();
        toolbar_title.getLayoutParams().height = (display.getWidth() * 88)/640;

		ImageView imageview_header = (ImageView) findViewById(R.id.imageview_header);
        // Uses the loader held by ViewPagerTabNewFragment. The options cache in memory and on
        // disk, and they show the loading drawable while loading, for an empty URI and on failure.
        final ImageLoader imageLoader = ViewPagerTabNewFragment.imageLoader;
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .showImageOnLoading(R.drawable.loading).build();
        PimgHeader = imageview_header;
        imageLoader.displayImage(CommonData.MISSION_INNER_IMAGE, imageview_header, options);


        PimgHeader.getLayoutParams().width = display.getWidth();
        // The header image keeps a 640:360 ratio of screen width. For example, 1080 px wide gives
        // 1080*360/640 = 607 px high.
        PimgHeader.getLayoutParams().height = (display.getWidth() * 360)/640;

		TextView txt_header = (TextView) findViewById(R.id.imageview_title);
		txt_header.setText(CommonData.MISSION_INNER_NAME);

		TextView txt_endtext = (TextView) findViewById(R.id.imageview_endtext);
		txt_endtext.setText(CommonData.MISSION_INNER_ENDTEXT);

        LinearLayout add_photo_container = (LinearLayout) findViewById(R.id.add_photo_container);
        // Only the exact string "1" hides the add-photo controls. Any other value shows them.
        if(CommonData.MISSION_INNER_ENDED.equals("1"))
        {
            add_photo_container.setVisibility(View.GONE);
        }
        else
        {
            add_photo_container.setVisibility(View.VISIBLE);
        }

		TextView txt_imageview_text = (TextView) findViewById(R.id.imageview_text);
        PcontentFrame = (FrameLayout)findViewById(R.id.contentFrame);
        // The description's height is measured on a detached TextView because in onCreate the real
        // view has not been laid out yet and would report a height of 0.
        desc_height = getHeightTest(getApplicationContext(), CommonData.MISSION_INNER_TEXT, (int)txt_imageview_text.getTextSize(),  display.getWidth());
        // Pushes the grid below the header image plus the description. For example, 607 + 200
        // gives a top padding of 807 px.
        PcontentFrame.setPadding(0,PimgHeader.getLayoutParams().height + desc_height, 0, 0);
	}
	
	/**
	 * Builds an unattached TextView with the same text and size and measures it. The width is
	 * AT_MOST widthPx so lines wrap as on screen, and the height is UNSPECIFIED so the full
	 * wrapped height is returned. The size is applied in pixels, which matches the getTextSize
	 * value the caller passes.
	 */
	public static int getHeightTest(Context context, String text, int fontSizeSp, int widthPx) {
	    TextView tv = new TextView(context);
	    tv.setText(text);
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSp);
	    tv.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    int height = tv.getMeasuredHeight();
	    return height;
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	    // Only finger drags are handled. Flings and programmatic scrolls fall through, and outside
	    // the first-scroll case this method only logs.
	    if (dragging) {
	        int toolbarHeight = mToolbarView.getHeight()+mToolbarView2.getHeight();
	        float currentHeaderTranslationY = ViewHelper.getTranslationY(mHeaderView);
	        if (firstScroll) {
	            // The base is recorded only when the header is still above its fully hidden
	            // translation, so a drag that begins with the header already hidden leaves the old
	            // base in place.
	            if (-toolbarHeight < currentHeaderTranslationY) {
	                mBaseTranslationY = scrollY;
	            }
	        }
	        Log.d(CommonData.TAG, "scrollY:" + scrollY);
	    }
	}
	
	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * When the finger lifts or the gesture is cancelled, clears the drag base and lets
	 * adjustToolbar decide the header state from the final scroll direction.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        mBaseTranslationY = 0;
        adjustToolbar(scrollState, null);
    }

	/**
	 * Chooses the header state from the final scroll direction. DOWN always shows the header. UP
	 * hides it only once the scroll view has scrolled at least the header height, so with a 807 px
	 * header a scrollY of 500 shows it and 900 hides it. Any other state shows a header caught
	 * mid-slide, or otherwise re-applies the current state.
	 */
	private void adjustToolbar(ScrollState scrollState,View view)
    {
        Log.i(CommonData.TAG, "adjustToolbar called");
        int toolbarHeight = mToolbarView.getHeight() + mToolbarView2.getHeight();
        // The passed view must contain an R.id.scroll view. If none is found, nothing changes.
        final Scrollable scrollView = (Scrollable) view.findViewById(R.id.scroll);
        if (scrollView == null) {
            return;
        }
        int scrollY = scrollView.getCurrentScrollY();
        if (scrollState == ScrollState.DOWN)
        {
            showToolbar();
        } else if (scrollState == ScrollState.UP)
        {
            if (toolbarHeight <= scrollY) {
                Log.i(CommonData.TAG, "adjustToolbar - hideToolbar");
                hideToolbar();
            } else {
                Log.i(CommonData.TAG, "adjustToolbar - showToolbar");
                showToolbar();
            }
        } else
            {
            if (!toolbarIsShown() && !toolbarIsHidden()) {
                Log.i(CommonData.TAG, "adjustToolbar - showToolbar 2");
                showToolbar();
            } else {
                Log.i(CommonData.TAG, "adjustToolbar - propagateToolbarState");
                propagateToolbarState(toolbarIsShown());
            }
        }
    }

    private void propagateToolbarState(boolean isShown)
    {
        int toolbarHeight = mToolbarView.getHeight()+mToolbarView2.getHeight();
    }

    /**
     * Aligns the scroll position with the header state. Shown means scroll back to the top. Hidden
     * means scroll at least toolbarHeight so the padding area is off screen. For example, with
     * toolbarHeight 807, a position of 300 moves to 807 and 900 stays where it is.
     */
    private void propagateToolbarState(boolean isShown, View view, int toolbarHeight)
    {
        final Scrollable scrollView = (Scrollable) view.findViewById(R.id.scroll);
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
     * Exact float comparison with 0, so while the slide animation runs the header counts as
     * neither shown nor hidden.
     */
    private boolean toolbarIsShown()
    {
        return ViewHelper.getTranslationY(mHeaderView) == 0;
    }

    private boolean toolbarIsHidden()
    {
        // Hidden means translated up by exactly the header image height plus desc_height. Any
        // other non-zero translation is in between.
        return ViewHelper.getTranslationY(mHeaderView) == -(mToolbarView.getHeight()+ desc_height);
    }

    /**
     * Slides the header back to translation 0 over 200 ms, then restores the content frame's
     * padding to header image height plus desc_height. The slide is skipped when the header is
     * already at 0.
     */
    public void showToolbar()
    {
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        
        if (headerTranslationY != 0)
        {
            // Any slide still running is cancelled first, so it cannot overwrite the new target
            // when it ends.
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();
            
        }
        ImageView imageview_header = (ImageView) findViewById(R.id.imageview_header);
        PimgHeader = imageview_header;
        FrameLayout item_view = (FrameLayout) findViewById(R.id.contentFrame);
        TextView txt_imageview_text = (TextView) findViewById(R.id.imageview_text);
        // Puts the description text back before the padding below is recomputed from desc_height.
        txt_imageview_text.setText(CommonData.MISSION_INNER_TEXT);
        
        item_view.setPadding(0, imageview_header.getLayoutParams().height + desc_height, 0, 0);
        propagateToolbarState(true);
    }

    /**
     * Slides the header up by the sum of the image and description heights and shrinks the content
     * frame's top padding to the tab_height dimension.
     */
    public void hideToolbar()
    {
        float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
        float height = -(mToolbarView.getHeight()+mToolbarView2.getHeight());
        if (headerTranslationY != height)
        {
            ViewPropertyAnimator.animate(mHeaderView).cancel();
            ViewPropertyAnimator.animate(mHeaderView).translationY(height).setDuration(200).start();
        }
        ImageView imageview_header = (ImageView) findViewById(R.id.imageview_header);
        PimgHeader = imageview_header;
        FrameLayout item_view = (FrameLayout) findViewById(R.id.contentFrame);
        item_view.setPadding(0, (int) getResources().getDimension(R.dimen.tab_height), 0, 0);
        propagateToolbarState(false);
    }
	
	
	/**
	 * Runs on the AsyncTask's background thread, so it makes a blocking network call and only
	 * touches views through runOnUiThread. On success it fills the static image arrays and mData
	 * from the XML. On a fetch failure it shows the connectivity check instead.
	 */
	void get_gallery()
	{
		// The mission id from CommonData is appended as the id query parameter.
		String string_url = CommonData.API_URL + "getMission/?id=" + CommonData.MISSION_INNER_ID;

		URL url;
		
		BufferedReader reader = null;
		
		String temp_str = "";

        String strLine = "";
		
		try
		{
			url = new URL(string_url);
            Log.i(CommonData.TAG, "URL: " + url.toString());
			
            URLConnection urlconn;
			
            urlconn = url.openConnection();
            
            reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
            // The first line is skipped
            reader.readLine().toString();
            
		    // The first line is discarded, and the rest are joined without line breaks into one
		    // string for the XML parser. An empty body or any exception leaves temp_str empty,
		    // which sends control to the failure branch below.
		    while ((strLine = reader.readLine()) != null)
		    {
		    	temp_str += strLine;
		    }
		    
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			// The finally block closes the reader on every path, including after an exception.
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        Log.i(CommonData.TAG, "Result: " + temp_str);

		// A body without the closing "</xml>" tag counts as a failed or truncated download.
		if(temp_str.contains("</xml>"))
		{
            data_db = temp_str;
            
            try
            {
            	Document doc = null;
            	
            	XMLParser parsernew = new XMLParser();

                doc = parsernew.getDomElement(data_db);
                
                NodeList nl2 = null;
                
                NodeList n_status = null;

                String xml_status = "status";

                // The status is read from the first <dict> element of the document.
                n_status = doc.getElementsByTagName("dict");

                Element e_tmp_status = (Element) n_status.item(0);
                
                xml_status = parsernew.getValue(e_tmp_status, "status");
                
                nl2 = doc.getElementsByTagName("image");
                
                // On "ok", all five arrays are sized to the number of <image> elements, and each
                // element fills one slot. The width and height arrays go into CommonData rather
                // than into this class.
                if(xml_status.equals("ok"))
                {
                	image_id = new String[nl2.getLength()];
                	image_url = new String[nl2.getLength()];
                	image_surl = new String[nl2.getLength()];
                	CommonData.WIDTH_HELPER_MISSION = new int[nl2.getLength()];
                	CommonData.HEIGH_HELPER_MISSION = new int[nl2.getLength()];
                    
                    // item_counter2 always equals i in this loop. It counts how many images were
                    // stored.
                    int item_counter2 = 0;
                    
                    ArrayList<String> thumb_urls = new ArrayList<>();
                    for(int i = 0; i < nl2.getLength(); i++)
                    {
                    	Element e2 = (Element) nl2.item(i);
                    	
                        image_id[item_counter2] = parsernew.getValue(e2, "id");
                        image_url[item_counter2] = CommonData.IMAGE_ROOT_URL + parsernew.getValue(e2, CommonData.getPicTAG);
                        image_surl[item_counter2] = CommonData.IMAGE_ROOT_URL + parsernew.getValue(e2, CommonData.getThumb);
                        // img_width and img_height must parse as integers. A non-numeric value
                        // throws, which is caught below after the arrays are only partly filled
                        // and before mData is updated.
                        CommonData.WIDTH_HELPER_MISSION[item_counter2] = Integer.parseInt(parsernew.getValue(e2, "img_width"));
                        CommonData.HEIGH_HELPER_MISSION[item_counter2] = Integer.parseInt(parsernew.getValue(e2, "img_height"));
                        
                        thumb_urls.add(image_surl[item_counter2]);
                        item_counter2++;
                    }

                    // Zero images makes mData null, and onPostExecute then shows the no-item text
                    // instead of the grid.
                    if(item_counter2 > 0)
                    {
                        mData = thumb_urls;
                    }
                    else
                    {
                        mData = null;
                    }
                }
                // On "fail", the message value is read from the status <dict> and stored in
                // error_text. Any status other than "ok" or "fail" changes nothing.
                if(xml_status.equals("fail"))
                {
                	NodeList n_error = null;

                    String xml_error = "error";

                    n_error = doc.getElementsByTagName("error");

                    Element e_tmp_error = (Element) n_error.item(0);
                    
                    xml_error = parsernew.getValue(e_tmp_status, "message");
                    
                    error_text = xml_error;
                }

            	
            }

            catch (Exception e)
            {
            	// Parse errors are only logged, and mData keeps its previous value, which is null
            	// on the first load.
            	Log.e("Error x", String.valueOf(e.getMessage()));
            }
		}
		else
		{
			// Hiba a letöltéskor
			data_db = null;
			
			// The failure path runs on the background thread, so the check is posted to the UI
			// thread. The inner runOnUiThread then runs at once because it is already on that
			// thread.
			runOnUiThread(new Runnable()
		    {
				@Override
				public void run() 
				{ 
					runOnUiThread(new Runnable()
				    {
						@Override
						public void run() 
						{ 
							CommonFunctions.CheckXMLInternet(MissionInnerActivity.this); 
						}
				    });
				}
		    });
		}
	}
	
	
	
	
	/**
	 * Starts a fresh AsyncTask for each call. The task fetches and parses in doInBackground, and
	 * onPostExecute builds the grid on the UI thread. It is called from onCreate and again from
	 * onResume when a reload is flagged.
	 */
	void init_main()
	{
		final AsyncTask<Void, Void, Void> myLoadImages = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				get_gallery();
				return null;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(final Void result)
			{
				super.onPostExecute(result);

				if(mData != null)
				{
					mGridView = (StaggeredGridView) findViewById(R.id.grid_view);
                    // A new adapter is created on every load and replaces the previous one,
                    // together with its listeners.
                    mAdapter = new GalleryAdapter(getApplicationContext(),android.R.layout.simple_list_item_1, mData);
                    TextView txt_noitem = (TextView) findViewById(R.id.txt_noitem);
	    	    	txt_noitem.setVisibility(View.GONE);
	    	    	mGridView.setAdapter(mAdapter);
                    // The header reacts only to scroll-state changes such as a drag starting, a
                    // fling or scrolling stopping, not to every pixel of movement. The four checks
                    // below choose between collapsing and expanding.
                    mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
					{

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState)
						{
                            // The top of the first visible child is negative when that item is
                            // partly scrolled above the grid's top edge, 0 when aligned, and
                            // positive when there is space above it.
                            int tmp_srcollY = view.getChildAt(0).getTop();
                            final TextView mTxtView = (TextView) findViewById(R.id.imageview_text);

                            Log.d(CommonData.TAG, "tmp_srcollY: "+ tmp_srcollY);
                            Log.d(CommonData.TAG, "scrollState: "+ scrollState);

                            Log.i(CommonData.TAG, "HAHA VISSZAJOSSZ?");
                            Log.i(CommonData.TAG,"HAHA view.getFirstVisiblePosition() + tmp_srcollY: " + view.getFirstVisiblePosition() + " ... " + tmp_srcollY);

                            // First case: the first item is off screen. Slide the header up,
                            // unless it is already fully up, and animate the padding down to zero.
                            if (view.getFirstVisiblePosition() > 0)
                            {
                                float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
                                float height = -(mToolbarView.getHeight() + mToolbarView2.getHeight());

                                if (headerTranslationY != height) {
                                    ViewPropertyAnimator.animate(mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(mHeaderView).translationY(height).setDuration(200).start();

                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                                            // The padding shrinks linearly from H to 0, where H is
                                            // the header image height plus the description view's
                                            // layout height plus desc_height. With H = 1000 it is
                                            // 1000 at the start, 500 halfway and 0 at the end of
                                            // the 200 ms.
                                            PcontentFrame.setPadding(0, (int) ((PimgHeader.getLayoutParams().height + mTxtView.getLayoutParams().height + desc_height) - ((PimgHeader.getLayoutParams().height + mTxtView.getLayoutParams().height + desc_height) * interpolatedTime)), 0, 0);
                                            // Setting the same params again requests a new layout
                                            // on each animation frame, so the changed padding is
                                            // applied.
                                            PcontentFrame.setLayoutParams(params);
                                        }
                                    };

                                    Log.i(CommonData.TAG, "HAHA 1");

                                    a.setDuration(200);
                                    PcontentFrame.startAnimation(a);
                                }
                            }

                            // Second case: the first item is still visible but partly scrolled off
                            // the top. It collapses exactly like the first case.
                            if (view.getFirstVisiblePosition() == 0 && tmp_srcollY < 0)
                            {
                                float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);
                                float height = -(mToolbarView.getHeight() + mToolbarView2.getHeight());

                                if (headerTranslationY != height) {
                                    ViewPropertyAnimator.animate(mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(mHeaderView).translationY(height).setDuration(200).start();

                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                                            PcontentFrame.setPadding(0, (int) ((PimgHeader.getLayoutParams().height + mTxtView.getLayoutParams().height + desc_height) - ((PimgHeader.getLayoutParams().height + mTxtView.getLayoutParams().height + desc_height) * interpolatedTime)), 0, 0);
                                            PcontentFrame.setLayoutParams(params);
                                        }
                                    };

                                    Log.i(CommonData.TAG, "HAHA 2");

                                    a.setDuration(200);
                                    PcontentFrame.startAnimation(a);
                                }
                            }

                            // Third case: the grid is at its first item with space above it while
                            // the header is not at 0. Slide the header back and grow the padding
                            // from 0 to H.
                            if (view.getFirstVisiblePosition() == 0 && tmp_srcollY > 0 && ViewHelper.getTranslationY(mHeaderView) != 0)
                            {
                                ViewPropertyAnimator.animate(mHeaderView).cancel();
                                ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();

                                Animation a = new Animation() {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                                        // The padding grows linearly with time. With H = 1000 it
                                        // is 0 at the start, 250 at a quarter of the animation and
                                        // 1000 at the end.
                                        PcontentFrame.setPadding(0, (int) ((PimgHeader.getLayoutParams().height + mTxtView.getLayoutParams().height + desc_height) * interpolatedTime), 0, 0);
                                        PcontentFrame.setLayoutParams(params);
                                    }
                                };

                                Log.i(CommonData.TAG, "HAHA 3");

                                a.setDuration(200);
                                PcontentFrame.startAnimation(a);
                            }

                            // Fourth case: the first item sits exactly at the top while the header
                            // is not at 0. It expands the same way as the third case.
                            if (view.getFirstVisiblePosition() == 0 && tmp_srcollY == 0 && ViewHelper.getTranslationY(mHeaderView) != 0)
                            {
                                ViewPropertyAnimator.animate(mHeaderView).cancel();
                                ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();


                                Animation a = new Animation() {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                                        PcontentFrame.setPadding(0, (int) ((PimgHeader.getLayoutParams().height + mTxtView.getLayoutParams().height + desc_height) * interpolatedTime), 0, 0);
                                        PcontentFrame.setLayoutParams(params);
                                    }
                                };

                                Log.i(CommonData.TAG, "HAHA 4");

                                a.setDuration(200);
                                PcontentFrame.startAnimation(a);
                            }
						}

						// Per-pixel scrolling is not tracked here. Only the state changes handled
						// above move the header.
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
						{

						}
					});
	                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	                {
	                    @Override
	                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	                    {
	                        Log.d(CommonData.TAG, "GridView clicked position @:" + position);

	                        // The detail screen receives the shared id and full-size URL arrays
	                        // and the tapped position. It reads them from CommonData rather than
	                        // from intent extras.
	                        CommonData.DETAIL_IDS       = image_id;
	                        CommonData.DETAIL_URLS      = image_url;

	                        CommonData.DETAIL_START_POSITION = position;
	                        Intent detailsIntent = new Intent(MissionInnerActivity.this, Image2Activity.class);
	                        startActivity(detailsIntent);
	                    }
	                });
				}
				else
				{
					TextView txt_noitem = (TextView) findViewById(R.id.txt_noitem);
	    	    	txt_noitem.setVisibility(View.VISIBLE);
				}
			}
		};
		
		myLoadImages.execute();
        
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(CommonFunctions.CheckInternet(MissionInnerActivity.this))
		{
			// A reload happens only when another screen set this flag to 1. The flag is cleared
			// before reloading, so one request gives exactly one reload.
			if(CommonData.DELETE_RESUME_MISSSION == 1)
			{
				CommonData.DELETE_RESUME_MISSSION = 0;
				init_main();

                // Header already fully shown: no animation is needed.
                if (ViewHelper.getTranslationY(mHeaderView) == 0)
                {

                }
                else
                {

                    ViewPropertyAnimator.animate(mHeaderView).cancel();
                    ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();

                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            ViewGroup.LayoutParams params = PcontentFrame.getLayoutParams();
                            // Here the padding grows to the header image height plus desc_height,
                            // without the description view's layout height. For example, with 607
                            // and 200 it ends at 807 px.
                            PcontentFrame.setPadding(0, (int) ((PimgHeader.getLayoutParams().height + desc_height) * interpolatedTime), 0, 0);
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
     * Requests the storage and camera permissions when CommonFunctions asks for it. The result is
     * not waited for, and the add-photo listener is attached either way.
     */
    void init_photoButton()
	{
	    if (CommonFunctions.shouldAskPermission())
	    {
		    String[] perms = {
		            "android.permission.WRITE_EXTERNAL_STORAGE",
		            "android.permission.READ_EXTERNAL_STORAGE",
		            "android.permission.CAMERA"};
		
		    int permsRequestCode = 200;
		
		    // requestPermissions exists only from API 23, hence the SDK guard inside the
		    // permission check.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    {
		        requestPermissions(perms, permsRequestCode);
		    }
	    }
	    
	    ImageView add_photo = (ImageView) findViewById(R.id.add_photo);
	    add_photo.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	Log.d(CommonData.TAG, "add_photo.setOnClickListener onClick");

				startPhoto(MissionInnerActivity.this);
            }
        });
	    
	}

    /**
     * Decodes standard Base64 text and then the image bytes. Malformed Base64 makes Base64.decode
     * throw IllegalArgumentException, and bytes that are not an image make decodeByteArray return
     * null.
     */
    public static Bitmap decodeBase64(String input)
	{
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	
	/**
	 * Four independent checks, one per request code. Each successful result ends with
	 * CommonData.taken_photo set and ContentSelectorActivity opened. A cancelled result, or an
	 * unknown request code, only logs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1888 is the code TakeAPhoto uses. The camera wrote its output to
		// CommonData.global_imageUri.
		if (requestCode == 1888 && resultCode == RESULT_OK)
		{
			try {
				
				try {
		            CommonData.taken_photo = MediaStore.Images.Media.getBitmap(getContentResolver(), CommonData.global_imageUri);
		        } catch(OutOfMemoryError e) {
			        // When the full-size load runs out of memory, the file is decoded again with
			        // inSampleSize 6, which asks the decoder for roughly one sixth of each side.
			        final BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inSampleSize = 6;
			        CommonData.taken_photo = BitmapFactory.decodeFile(CommonData.global_imageUri.getPath(), options);
		        }

				String file_path = CommonData.global_filename;
	            // EXIF is read from CommonData.global_filename, the same file TakeAPhoto pointed
	            // the camera at. When there is no orientation tag, the value is 0 and no rotation
	            // is applied.
	            ExifInterface exif = new ExifInterface(file_path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				
	            float latlong[] = new float[2];
	            
	            //If latlong is not empty
	            if(exif.getLatLong(latlong))
	            {
	            	CommonData.taken_photo_lat = latlong[0];
	            	CommonData.taken_photo_long = latlong[1];
	            }
	            else
	            {
	            	CommonData.taken_photo_lat = null;
	            	CommonData.taken_photo_long = null;
	            }

	            Log.d(CommonData.TAG, "lat: " + CommonData.taken_photo_lat);
	            Log.d(CommonData.TAG, "lon: " + CommonData.taken_photo_long);

				Log.d(CommonData.TAG, "orientation INTERNAL:" + MediaStore.Images.Media.getContentUri("internal"));
				Log.d(CommonData.TAG, "orientation EXTERNAL:" + MediaStore.Images.Media.getContentUri("external"));

				try
				{
					// Halves each side, for example 4000x3000 becomes 2000x1500. If that runs out
					// of memory, it scales to a quarter per side instead, giving 1000x750.
					CommonData.taken_photo = Bitmap.createScaledBitmap(CommonData.taken_photo, CommonData.taken_photo.getWidth() / 2, CommonData.taken_photo.getHeight() / 2, true);
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					CommonData.taken_photo = Bitmap.createScaledBitmap(CommonData.taken_photo, CommonData.taken_photo.getWidth() / 4, CommonData.taken_photo.getHeight() / 4, true);
				}

				Log.d(CommonData.TAG, "orientation:" + orientation);

				// The EXIF orientation codes 3, 6 and 8 mean the image is rotated by 180, 90 and
				// 270 degrees. Any other value, including the mirrored codes, leaves the bitmap
				// unrotated.
				switch (orientation)
				{
				case 3:
					CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 180f);
					break;
				case 6:
					CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 90f);
					break;
				case 8:
					CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 270f);
					break;
				default:
					break;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// ContentSelectorActivity opens only when the photo and its EXIF data were read.
			Intent detailsIntent = new Intent(this, ContentSelectorActivity.class);
			startActivity(detailsIntent);
		}
		
		Log.d(CommonData.TAG, "requestCode: " + requestCode);
		Log.d(CommonData.TAG, "resultCode: " + resultCode);
		
		// The picked image is read from its file path, located through the DATA column.
		if(requestCode == REQ_CODE_PICK_IMAGE && resultCode == RESULT_OK)
		{
			Uri selectedImageUri = data.getData();
            String[] projection = { MediaStore.MediaColumns.DATA };
            // The gallery result is turned into a file path through the DATA column. Without a
            // row or that column there is no file to read, and the user stays on this screen.
            Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
            String selectedImagePath = null;
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) != -1)
                selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            
            if (cursor != null)
                cursor.close();
            if (selectedImagePath == null)
                return;
            
            // If reading EXIF fails, orientation stays 0 and the lat/long in CommonData keep
            // whatever values they already held.
            int orientation = 0;
            
            try
            {
            	ExifInterface exif = new ExifInterface(selectedImagePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				Log.d(CommonData.TAG, "orientation: " + orientation);
				
				
	            float latlong[] = new float[2];
	            
	            //If latlong is not empty
	            if(exif.getLatLong(latlong))
	            {
	            	CommonData.taken_photo_lat = latlong[0];
	            	CommonData.taken_photo_long = latlong[1];
	            }
	            else
	            {
	            	CommonData.taken_photo_lat = null;
	            	CommonData.taken_photo_long = null;
	            }

	            Log.d(CommonData.TAG, "lat: " + CommonData.taken_photo_lat);
	            Log.d(CommonData.TAG, "lon: " + CommonData.taken_photo_long);
			} catch (FileNotFoundException e)
            {
				e.printStackTrace();
			} catch (IOException e)
            {
				e.printStackTrace();
			}

			
			// For a plain absolute path, parsing it as a Uri and taking getPath gives back the
			// same path.
			Uri yourUri = Uri.parse(selectedImagePath);
			
			File file = new File(yourUri.getPath());
			
			try {
	            CommonData.taken_photo = BitmapFactory.decodeFile(file.getAbsolutePath());
	            // A file that cannot be decoded leaves the user on this screen.
	            if (CommonData.taken_photo == null)
	                return;
	            CommonData.taken_photo = Bitmap.createScaledBitmap(CommonData.taken_photo, CommonData.taken_photo.getWidth() / 2, CommonData.taken_photo.getHeight() / 2, true);
	        } catch(OutOfMemoryError e) {
      	        // The out-of-memory fallback decodes at reduced sample size and replaces the
      	        // bitmap without the halving step.
      	        final BitmapFactory.Options options = new BitmapFactory.Options();
      	        options.inSampleSize = 6;
      	        CommonData.taken_photo = BitmapFactory.decodeFile(yourUri.getPath(), options);
	        }
			
			
			switch (orientation)
			{
			case 3:
				CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 180f);
				break;
			case 6:
				CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 90f);
				break;
			case 8:
				CommonData.taken_photo = CommonFunctions.rotateImage(CommonData.taken_photo, 270f);
				break;
			default:
				break;
			}
			
			Intent detailsIntent = new Intent(this, ContentSelectorActivity.class);
			startActivity(detailsIntent);
		}
		
		
		
		// Video capture result. The content Uri is turned into a file path, which is stored in
		// CommonData.VideoURI, and one frame becomes the preview bitmap.
		if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK)
		{
			Uri videoUri = data.getData();
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	        String realPath = CommonFunctions.getRealPathFromUri(getBaseContext(), videoUri);
	        CommonData.VideoURI = realPath;
	        
	        
	        Log.d(CommonData.TAG, realPath);
	        
	        retriever.setDataSource(realPath);
	        
	        // getFrameAtTime takes microseconds, so the preview frame is taken at 1 second into
	        // the clip.
	        Bitmap fullFrame = retriever.getFrameAtTime(1000000);
	        try {
	            // The release call is wrapped because MediaMetadataRetriever.release is declared
	            // to throw IOException in the SDK this code compiles against.
	            retriever.release();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        CommonData.taken_photo = fullFrame;
	        
	        
			Intent detailsIntent = new Intent(this, ContentSelectorActivity.class);
			startActivity(detailsIntent);
		}
		
		// Same steps as video capture, but for a video picked from the gallery.
		if(requestCode == REQ_CODE_PICK_VIDEO && resultCode == RESULT_OK)
		{
			Uri videoUri = data.getData();
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	        String realPath = CommonFunctions.getRealPathFromUri(getBaseContext(), videoUri);
	        CommonData.VideoURI = realPath;
	        
	        
	        Log.d(CommonData.TAG, realPath);
	        
	        retriever.setDataSource(realPath);
	        
	        Bitmap fullFrame = retriever.getFrameAtTime(1000000);
	        try {
	            retriever.release();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        CommonData.taken_photo = fullFrame;
	        
			Intent detailsIntent = new Intent(this, ContentSelectorActivity.class);
			startActivity(detailsIntent);
		}
		
	}
	
	
	/**
	 * Request codes that onActivityResult matches. They differ from each other, from the camera
	 * code 1888 and from the permission code 200.
	 */
	int REQ_CODE_PICK_IMAGE = 1234;
	int REQUEST_VIDEO_CAPTURE = 3241;
	int REQ_CODE_PICK_VIDEO = 5841;
	
	
	/**
	 * Points the camera at one fixed file in the public Pictures directory, so each capture
	 * overwrites the previous one. onActivityResult later reads that same path back from
	 * CommonData.
	 */
	void TakeAPhoto()
	{
		//EXTERNAL STORAGE
		CommonData.global_filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/testfile.jpg";
		CommonData.global_imageUri = Uri.fromFile(new File(CommonData.global_filename));
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonData.global_imageUri);
		startActivityForResult(intent, 1888);
	}
	
    /**
     * Logged-in users, meaning USER_ID above 0, get a four-item chooser. Others get a dialog
     * offering to log in.
     */
    void startPhoto(final Activity activity)
    {
    	
    	Log.d(CommonData.TAG, "startPhoto USER_ID: " + CommonData.USER_ID);

        if(CommonData.USER_ID > 0) {

            List<String> list = new ArrayList<>();
            list.add(activity.getResources().getString(R.string.photo_takeaPhoto));
            list.add(activity.getResources().getString(R.string.photo_browse_photo));
            list.add(activity.getResources().getString(R.string.photo_takeaVideo));
            list.add(activity.getResources().getString(R.string.photo_browse_video));
            CharSequence[] cs = list.toArray(new String[list.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(MissionInnerActivity.this);
            builder.setItems(cs, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if (which == 0) {
                        CommonData.CAPTURE_TYPE = 0;
                        TakeAPhoto();
                    }
                    if (which == 1) {
                        CommonData.CAPTURE_TYPE = 0;
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
                    }
                    if (which == 2) {
                        CommonData.CAPTURE_TYPE = 1;
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                    }
                    if (which == 3) {
                        CommonData.CAPTURE_TYPE = 1;
                        Intent takeVideoIntent = new Intent(Intent.ACTION_PICK);
                        takeVideoIntent.setType("video/*");
                        startActivityForResult(takeVideoIntent, REQ_CODE_PICK_VIDEO);
                    }
                }
            });

            builder.create().show();

		}
		else
		{
            // The positive button opens LoginActivity from the passed activity. The neutral button
            // only closes the dialog.
            AlertDialog AD =  new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.app_name))
                .setMessage(activity.getResources().getString(R.string.alert_text))

                .setPositiveButton(activity.getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent detailsIntent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(detailsIntent);
                    }
                })
                .setNeutralButton(activity.getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
		}
		
    }
	
    /**
     * Does the same sp_mission2open reset as the toolbar back icon, then finishes without calling
     * the superclass method.
     */
    @Override
	public void onBackPressed()
	{
		Log.i(CommonData.TAG, "onBackPressed");

        SharedPreferences.Editor editor = CommonData.sharedPref.edit();
        editor.putInt("sp_mission2open", 0);
        editor.commit();

        finish();
	}
	
}
