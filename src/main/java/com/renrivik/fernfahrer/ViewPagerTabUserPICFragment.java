/*
 * Shows one user's uploaded pictures as thumbnails in a staggered grid, or a "no item" text when
 * there are none. onCreateView inflates the layout and starts init_main. init_main runs
 * get_gallery on a background task, which fetches an XML list from the API and fills the static
 * id, full-URL and thumbnail-URL arrays, the CommonData size arrays and mData. onPostExecute then
 * either binds the grid or shows the empty text. Clicking a tile publishes the ids, URLs and
 * position through CommonData before opening the image screen, and onResume reloads when
 * CommonData.DELETE_RESUME_USER_PIC is 1.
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

public class ViewPagerTabUserPICFragment extends BaseFragment {


    /**
     * Argument key for the initial vertical scroll offset, read in onCreateView only when the host
     * activity implements the scroll callbacks.
     */
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";

    private static final String TAG = CommonData.TAG;
    public static final String SAVED_DATA_KEY = "SAVED_DATA";


    /**
     * Shared by every instance of this fragment, and re-initialised with a default configuration
     * on each onCreateView.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Thumbnail URLs for the adapter. Written by get_gallery on the background thread and read in
     * onPostExecute; null means the empty text is shown.
     */
    private ArrayList<String> mData;
    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    private GalleryAdapter mAdapter;

    /**
     * Static, so all instances share them; each successful parse replaces them with new arrays
     * whose length is the image count.
     */
    private static String image_id[],image_url[],image_surl[];
    /**
     * Raw response when it contained the closing xml tag, null otherwise.
     */
    private String data_db = "";
    /**
     * Server message taken from the error element when the status is "fail".
     */
    private String error_text = "";

    View view = null;


    private View global_view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned before init_main runs, because onPostExecute looks up the grid and the
        // empty text inside this view.
        view = inflater.inflate(R.layout.fragment_gallryview, container, false);

        global_view = inflater.inflate(R.layout.fragment_gallryview, container, false);

        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		// The download is asynchronous, so the grid is filled some time after this method has
		// returned the view.
		init_main();


        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);

        Activity parentActivity = getActivity();
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified offset after layout
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
                // Deferred until layout so the content has its real height; a scrollTo before
                // layout could be clamped to 0.
                ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }

            // TouchInterceptionViewGroup should be a parent view other than ViewPager.
            scrollView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.root));

            scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        return view;
    }

    /**
     * Runs on the AsyncTask worker thread, so it may block on network I/O. It leaves mData, the
     * arrays and error_text for onPostExecute to read, or asks the activity to check the
     * connection when no complete XML arrived.
     */
    void get_gallery(){
        String result = "";

        BufferedReader input = null;
        try {
            // The user shown is whatever CommonData.PROFILVIEW_USERID holds, so callers must set
            // it before this fragment loads.
            URL url = new URL(CommonData.API_URL+"getUploadedImages?user_id="+CommonData.PROFILVIEW_USERID);
            Log.i(CommonData.TAG,"URL: "+url.toString());
            URLConnection conn = url.openConnection();
            input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // the first line is skipped
            input.readLine().toString();
            String line = "";
            // Lines are joined without separators, which the XML parser tolerates between tags.
            while((line = input.readLine())!=null){
                result += line;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if(input!=null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG,"Result: "+result);
        // Serves as the completeness check: an empty or truncated response (for example after a
        // failed connection) takes the else branch.
        if(result.contains("</xml>")){
            data_db = result;
            try{
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(data_db); // getting DOM element

                NodeList nl_dict= doc.getElementsByTagName("dict");
                Element e = (Element) nl_dict.item(0);

                String status = parser.getValue(e, "status");

                NodeList nl_gallery = doc.getElementsByTagName("image");
                if(status.equals("ok")) {
                    image_id = new String[nl_gallery.getLength()];
                    image_url = new String[nl_gallery.getLength()];
                    image_surl = new String[nl_gallery.getLength()];

                    CommonData.WIDTH_HELPER_USER_PIC = new int[nl_gallery.getLength()];
                    CommonData.HEIGH_HELPER_USER_PIC = new int[nl_gallery.getLength()];

                    ArrayList<String> resultList = new ArrayList<String>();
                    int totalsize = 0;
                    // totalsize grows once per iteration, so it always equals i here.
                    for (int i = 0; i < nl_gallery.getLength(); i++) {
                        Element e2 = (Element) nl_gallery.item(i);
                        image_id[totalsize] = parser.getValue(e2, "id");
                        image_url[totalsize] = CommonData.IMAGE_ROOT_URL + parser.getValue(e2, CommonData.getPicTAG);
                        image_surl[totalsize] = CommonData.IMAGE_ROOT_URL + parser.getValue(e2, CommonData.getThumb);

                        // A non-numeric size throws NumberFormatException. The catch below then
                        // leaves the arrays partly filled and mData still null from init_main.
                        CommonData.WIDTH_HELPER_USER_PIC[totalsize] = Integer.parseInt(parser.getValue(e2, "img_width"));
                        CommonData.HEIGH_HELPER_USER_PIC[totalsize] = Integer.parseInt(parser.getValue(e2, "img_height"));

                        resultList.add(image_surl[totalsize]);
                        totalsize++;
                    }
                    // With zero images mData stays null, so the empty text is shown rather than an
                    // empty grid.
                    if (totalsize > 0)
                        mData = resultList;
                    else
                        mData = null;
                }
                // On failure only error_text is set; mData keeps its null from init_main.
                if(status.equals("fail")){
                    e = (Element) doc.getElementsByTagName("error").item(0);
                    error_text = parser.getValue(e, "message");
                }
            }catch (Exception ex){
                Log.e("Error x",String.valueOf(ex.getMessage()));
            }
        }else{
            data_db = null;
            final Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The outer runnable already runs on the UI thread, so this inner post
                    // executes the connection check immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonFunctions.CheckXMLInternet(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * Resetting the fields first means a reload that fails or finds nothing shows the empty text
     * instead of stale data. Also called again from onResume.
     */
    void init_main(){
		mData = null;

        mGridView = null;

        mAdapter = null;

		(new AsyncTask<Void, Void, Void>() {

		    @Override
		    protected Void doInBackground(Void... params) {
                get_gallery();
		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);


                // Skips view work once the fragment is detached, since getContext and the view
                // would no longer belong to a live activity.
                if(mData!=null && getActivity()!=null){
					mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
					mAdapter = new GalleryAdapter(getContext(),android.R.layout.simple_list_item_1, mData);
					view.findViewById(R.id.txt_noitem).setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					mGridView.setAdapter(mAdapter);

                    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {


                            view.getChildAt(0).getTop();
                            // Past the first row, the header slides up by the toolbar height and
                            // the content's top padding shrinks from the header height to 0 over
                            // 200 ms. For a header height of 300, interpolatedTime 0.5 gives
                            // padding 150.
                            if (view.getFirstVisiblePosition() > 0) {
                                // Skips restarting the animation when the header already sits at
                                // its hidden offset.
                                if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != -MainActivity.mToolbarView.getHeight()) {
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(-MainActivity.mToolbarView.getHeight()).setDuration(200).start();

                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            ViewGroup.LayoutParams params = MainActivity.PcontentFrame.getLayoutParams();
                                            MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height - MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                            MainActivity.PcontentFrame.setLayoutParams(params);
                                        }
                                    };

                                    a.setDuration(200);
                                    MainActivity.PcontentFrame.startAnimation(a);
                                }
                            }

                            // Back at the first row, the header returns to 0 and the padding grows
                            // from 0 to the header height. The animation always starts from 0,
                            // whatever the current padding is.
                            if(view.getFirstVisiblePosition()==0){
                                if(ViewHelper.getTranslationY(MainActivity.mHeaderView)!=0){
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(0).setDuration(200).start();

                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            ViewGroup.LayoutParams params = MainActivity.PcontentFrame.getLayoutParams();
                                            MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                            MainActivity.PcontentFrame.setLayoutParams(params);
                                        }
                                    };

                                    a.setDuration(200);
                                    MainActivity.PcontentFrame.startAnimation(a);
                                }
                            }

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });

					final String[] ids = image_id, urls = image_url; // this load's, as the grid shows them
					// position indexes ids and urls directly, because mData was built in the same
					// loop order as both arrays.
					mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					    @Override
					    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					        Log.d(TAG, "GridView clicked position @BEST:" + position);

                            // The next screen receives its data through static CommonData fields
                            // rather than Intent extras.
                            CommonData.DETAIL_IDS = ids;
                            CommonData.DETAIL_URLS = urls;
                            CommonData.DETAIL_START_POSITION = position;


                            // PROFILVIEW_FROM 0 only finishes the host activity. 1 also finishes
                            // Video2Activity.fa when set, then opens Image2Activity. Any other
                            // value just opens Image2Activity.
                            if(CommonData.PROFILVIEW_FROM == 0) {
                                getActivity().finish();
                            }else if(CommonData.PROFILVIEW_FROM == 1){
                                if(Video2Activity.fa!=null)
                                    Video2Activity.fa.finish();
                                Intent i_image2 = new Intent(getActivity(), Image2Activity.class);
                                startActivity(i_image2);
                            }else{
                                Intent i_image2 = new Intent(getActivity(), Image2Activity.class);
                                startActivity(i_image2);
                            }


					    }

					});
                }else{
					// Reached both when nothing was loaded and when the status was "fail".
					view.findViewById(R.id.txt_noitem).setVisibility(View.VISIBLE);

                    mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
                    mGridView.setVisibility(View.GONE);
                }
		    }
		}).execute();
	}

        @Override
        public void onResume(){
            super.onResume();

            // A one-shot reload request: the flag is cleared before reloading so that later
            // resumes do not reload again.
            if(CommonData.DELETE_RESUME_USER_PIC==1){
                CommonData.DELETE_RESUME_USER_PIC = 0;
                init_main();
            }
        }
}
