/*
 * Loads a user's favourite images from the server and shows their thumbnails in a staggered grid
 * inside a scroll view. onCreateView inflates the layout, sets up the shared image loader and
 * calls init_main. init_main clears the grid state and starts a background task in which
 * get_gallery fetches the XML reply and parses it into static arrays and mData; onPostExecute then
 * builds the adapter or shows the no-items text. Scrolling the grid slides MainActivity's header
 * and the content padding, and tapping a thumbnail hands this load's ids and URLs to CommonData.
 * onResume repeats the whole load.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.etsy.android.grid.StaggeredGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewPagerTabUserFAVFragment extends BaseFragment {

	private static final String TAG = CommonData.TAG;
	private String data_db = "";
	View view = null;
	/**
	 * Static, so every instance of this fragment shares them and each load replaces them; index i
	 * in each array describes the same image as position i in mData and in the grid.
	 */
	private static String[] image_id;
	private static String[] image_url;
	private static String[] image_surl;
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
	private GalleryAdapter mAdapter;
	private boolean mHasRequestedMore;
	/**
	 * Thumbnail URLs for the grid; null means nothing to show, which is both the value init_main
	 * sets before a load and the result of an empty or failed load.
	 */
	private ArrayList<String> mData;
	private String error_text = "";
	private StaggeredGridView mGridView;
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	private View global_view;

	@Override 
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) { 

		// This is the hierarchy that is returned, and the one init_main's onPostExecute searches
		// for the grid and the no-items text.
		view = inflater.inflate(R.layout.fragment_gallryview,container, false);
		global_view = inflater.inflate(R.layout.fragment_gallryview,container, false);
		
        // Done before init_main so the shared loader is set up before any load can finish and fill
        // the grid.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getContext());
        imageLoader.init(config);

		// Needs view to be inflated already, because the task's onPostExecute looks up views in
		// it.
		init_main();
		
		final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
		
		final Activity parentActivity = getActivity();
		// The scroll view is tied to the host only when the activity implements the callbacks;
		// otherwise it scrolls on its own.
		if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            final Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
                // Deferred until after layout so the content has its height when the offset is
                // applied; e.g. ARG_SCROLL_Y of 120 scrolls to y 120.
                ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }

            // Lets the scroll view share touch handling with the activity's root view group.
            scrollView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.root));

            scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }
		
		return view; 
	} 
	
	/**
	 * Runs on the background thread of init_main's task. It reads the whole reply into one string
	 * and then parses it; a read error only prints a stack trace, so the parse sees whatever text
	 * was read, or an empty string.
	 */
	void get_gallery() {
		
		String kelime = "",str_result = "";
		BufferedReader CevapOku = null;
		
        try {
            URL mAnaURL = new URL(CommonData.API_URL + "getFavouriteImages?user_id="+CommonData.PROFILVIEW_USERID);
            Log.i(CommonData.TAG, "URL: " + mAnaURL.toString());
            URLConnection uc = mAnaURL.openConnection();
            CevapOku = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            
            // the first line is skipped
            CevapOku.readLine().toString();
            // Line breaks are dropped as lines are joined. An empty reply makes the first readLine
            // return null, and toString on it throws NullPointerException, which the last catch
            // takes, leaving str_result empty.
            while ((kelime = CevapOku.readLine()) != null) {
            	str_result += kelime;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both the success path and the error paths.
            if (CevapOku != null) try {
                CevapOku.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "Result: "+ str_result);
        data_db = str_result;

        //Initizalization
        //---------------------------------------------
		try{
			XMLParser parser = new XMLParser();
  	          
		    Document doc = parser.getDomElement(data_db);
		    NodeList nl; 
		    
		    // The status and message come from the first dict element of the reply.
		    NodeList nl_dict = doc.getElementsByTagName("dict");
		    Element e_d = (Element) nl_dict.item(0);
		    String status=parser.getValue(e_d, "status");
		    nl = doc.getElementsByTagName("image");
		    
		    // Only an "ok" status rebuilds the arrays; any other status leaves mData at the null
		    // that init_main set, so the no-items text is shown.
		    if(status.equals("ok")){
			    
				    // All five arrays are sized to the count of image elements and filled at the
				    // same index, so grid position p matches image_id[p], image_url[p] and the
				    // size helpers at p.
				    image_id = new String[nl.getLength()];
				    image_url = new String[nl.getLength()];
				    image_surl = new String[nl.getLength()];
					CommonData.WIDTH_HELPER_USER_FAV = new int[nl.getLength()];
					CommonData.HEIGH_HELPER_USER_FAV = new int[nl.getLength()];

				    int number_record = 0;
				    ArrayList<String> list = new ArrayList<String>();
				    
				    for(int i=0;i<nl.getLength();i++){
				    	
				        Element e1 = (Element) nl.item(i);
				        image_id[number_record] = parser.getValue(e1, "id");
				        image_url[number_record] = CommonData.IMAGE_ROOT_URL + parser.getValue(e1, "image_url_hd");
				        image_surl[number_record] = CommonData.IMAGE_ROOT_URL + parser.getValue(e1, CommonData.getThumb);
						// A missing or non-numeric width or height throws NumberFormatException,
						// which the catch below takes; mData is then never assigned, so the grid
						// stays hidden even though earlier array entries were filled.
						CommonData.WIDTH_HELPER_USER_FAV[number_record] = Integer.parseInt(parser.getValue(e1, "img_width"));
						CommonData.HEIGH_HELPER_USER_FAV[number_record] = Integer.parseInt(parser.getValue(e1, "img_height"));
						list.add(image_surl[number_record]);
						number_record++;
						
				    }
				    
				    // An ok reply with zero images gives null, the same as a failed load; e.g. 3
				    // image elements give a 3-item list.
				    if(number_record > 0){
				    	mData = list;
				    }else{
				    	mData = null;
				    }
				    
		    }
		    // A "fail" status stores the server message in error_text; mData stays null.
		    if(status.equals("fail")){
		    	 // The message is read from the dict element, not from the error element.
		    	 error_text = parser.getValue(e_d, "message");
		    }

		}  catch (Exception e2) {
			// String.valueOf keeps the log call working when the exception has no message.
			Log.e("Error x", String.valueOf(e2.getMessage()));
		}

    }

 // Initialiaze
    void init_main(){
    	
    	// Reset before the task starts, so a load that fails or returns no images leaves mData
    	// null and onPostExecute takes the no-items branch.
    	mData = null;
    	mGridView = null;
    	mAdapter = null;

		// get_gallery does network I/O, so it runs off the main thread; onPostExecute runs on the
		// main thread after it finishes, sees the fields it wrote, and may touch views.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				get_gallery();
				return null;
			}
 		           
		    @Override
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        
		        if(mData != null) {
	                //GridView
	                mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);

	                // The adapter gets the same list as mData, so its order matches the static
	                // arrays used by the click handler.
	                mAdapter = new GalleryAdapter(getContext(), android.R.layout.simple_list_item_1, mData);
	                
	                view.findViewById(R.id.txt_noitem).setVisibility(View.GONE);
	                mGridView.setVisibility(View.VISIBLE);
	                mGridView.setAdapter(mAdapter);
	                
	                // hide or show the common header depending on the first visible item
	                mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	                    @Override
	                    public void onScrollStateChanged(AbsListView view, int scrollState) {
	                        view.getChildAt(0).getTop();
	                        // Only the first visible position counts: above 0 the header hides, at
	                        // 0 it shows. Each branch acts only if the header is not already at
	                        // its target offset, so repeated scroll events don't restart the
	                        // animation.
	                        int tmp_pos = view.getFirstVisiblePosition();
	                        
	                        if ( tmp_pos > 0 ) {
		                    	if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != -MainActivity.mToolbarView.getHeight()) {
		                    		ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
		                    		// Slides the header up by the toolbar height over 200 ms; the
		                    		// cancel just before stops a reverse slide that is still
		                    		// running.
		                    		ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(-MainActivity.mToolbarView.getHeight()).setDuration(200).start();
		                    		Animation a = new Animation()
		                            {
		                                @Override
		                                protected void applyTransformation(float interpolatedTime, Transformation t) {
		                                	ViewGroup.LayoutParams plp = MainActivity.PcontentFrame.getLayoutParams();
		                                	
		                                	// Top padding shrinks from the header image height to
		                                	// 0 as interpolatedTime goes from 0 to 1; e.g. a
		                                	// height of 300 at 0.5 gives 150.
		                                	int tmp = (int)((MainActivity.PimgHeader.getLayoutParams().height-interpolatedTime*MainActivity.PimgHeader.getLayoutParams().height));
		                                	MainActivity.PcontentFrame.setPadding(0,
		                                			tmp,
		                    						0, 
		                    						0);
		                                	// Re-applies the frame's own layout params, which
		                                	// requests a layout pass for the new padding.
		                                	MainActivity.PcontentFrame.setLayoutParams(plp);
		                                }
		                            };
		                            // Same 200 ms as the header slide, so the two finish together.
		                            a.setDuration(200);// in ms
		                            MainActivity.PcontentFrame.startAnimation(a);
		                    		
		                        } 
	                        }
	                        if ( tmp_pos == 0 ) {
		                    	if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0) {
		                    		ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
		                    		ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(0).setDuration(200).start();
		                    		Animation a = new Animation()
		                            {
		                                @Override
		                                protected void applyTransformation(float interpolatedTime, Transformation t) {
		                                	ViewGroup.LayoutParams plp = MainActivity.PcontentFrame.getLayoutParams();
		                                	
		                                	// The reverse case: padding grows from 0 to the header
		                                	// image height; e.g. a height of 300 at 0.25 gives 75.
		                                	int tmp = (int)(interpolatedTime*MainActivity.PimgHeader.getLayoutParams().height);
		                                	MainActivity.PcontentFrame.setPadding(0,
		                                			tmp,
		                    						0, 
		                    						0);
		                                	MainActivity.PcontentFrame.setLayoutParams(plp);
		                                }
		                            };
		                            a.setDuration(200);// in ms
		                            MainActivity.PcontentFrame.startAnimation(a);
		                    		
		                        } 
	                        }

	                    }

	                    @Override
	                    public void onScroll(AbsListView view,
	                            int firstVisibleItem,
	                            int visibleItemCount,
	                            int totalItemCount) {
	                    }
	                });
	                
	                final String[] ids = image_id, urls = image_url; // this load's, as the grid shows them
	                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                    @Override
	                    public void onItemClick(AdapterView<?> arg0, View v, int position,
	                            long id) {
	                        
	                        
	                        Log.d(TAG, "GridView clicked position @BEST:" + position);
	                        
	                        
	                        
	                        // Passes the whole list and the tapped position through static
	                        // CommonData fields rather than through the Intent; position indexes
	                        // both arrays because they follow grid order.
	                        CommonData.DETAIL_IDS = ids;
	                        CommonData.DETAIL_URLS = urls;
	                        CommonData.DETAIL_START_POSITION = position;
	                      
	                        // A PROFILVIEW_FROM of 0 only finishes this activity and starts
	                        // nothing. A value of 1 first finishes the Video2Activity held in
	                        // Video2Activity.fa, if there is one, then opens Image2Activity. Any
	                        // other value just opens Image2Activity.
	                        if(CommonData.PROFILVIEW_FROM == 0){
	                        	getActivity().finish();
	                        }else if(CommonData.PROFILVIEW_FROM == 1){
	                        	if(Video2Activity.fa != null) 
	                        	{
		                            Video2Activity.fa.finish();
	                        	}
	                        	
	                        	Intent i = new Intent(getActivity(), Image2Activity.class);
		                        startActivity(i);
	                        }else{
	                        	Intent i = new Intent(getActivity(), Image2Activity.class);
		                        startActivity(i);
	                        }
	                        
	                    }
	                });  
	                
	                
		        }else{
		        	// Reached when mData is null: a failed load, a fail status or zero images. The
		        	// grid is still looked up so that mGridView refers to this layout's grid.
		        	view.findViewById(R.id.txt_noitem).setVisibility(View.VISIBLE);
	                mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
	                mGridView.setVisibility(View.GONE);
		        }
		        
		    }
    	 }.execute((Void[])null);
    	
    }
    
    @Override
    public void onResume() {
		super.onResume();
		// Each resume reloads the favourites and rebuilds the grid, on top of the load started
		// from onCreateView.
		init_main();
	}
}
