/*
 * Shows the user's bought images in a staggered grid inside a scrollable tab. init_main runs
 * get_gallery on a background thread, both on view creation and on resume when a shared delete
 * flag is set. get_gallery downloads an XML listing from the API, fills static id, URL and
 * thumbnail arrays plus size arrays in CommonData, and builds the list of full-size URLs. Back on
 * the UI thread, the grid gets an adapter over that list, or the empty-state text is shown
 * instead. Scrolling the grid slides MainActivity's shared header away or back and animates the
 * content frame's top padding to match. Tapping an image stores the id and URL arrays and the
 * tapped position in CommonData, then opens Image2Activity.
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

public class ViewPagerTabBoughtFragment extends BaseFragment {
    private static final String TAG = CommonData.TAG;


    View view;
    /**
     * Optional argument key; when present, onCreateView restores the scroll view to this Y offset
     * once layout is done.
     */
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";


    /**
     * One loader instance shared by every instance of this fragment; onCreateView re-initialises
     * it with the default configuration on each view creation.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();


    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    /**
     * Full-size image URLs from the last "ok" response, or null when that response listed no
     * images; a "fail" status or a parse error leaves it unchanged, so the previous list is shown
     * again.
     */
    private ArrayList<String> mData;
    private GalleryAdapter mAdapter;

    private View global_view;


    /**
     * Raw response text from the last download, handed to the XML parser.
     */
    private String data_db = "";
    private String error_text = "";
    /**
     * Parallel arrays indexed by grid position; they are static, so every instance shares them,
     * and each "ok" response replaces them with new arrays.
     */
    private static String[] image_id;
    private static String[] image_url;
    private static String[] image_surl;


    public static final String SAVED_DATA_KEY = "SAVED_DATA";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        global_view = inflater.inflate(R.layout.fragment_gallryview, container, false);

        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        // Starting the load here is safe because onPostExecute runs on the main thread and so
        // cannot touch the view before this method returns it.
        init_main();

        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);

        Activity parentActivity = getActivity();
        // Scroll restoring and touch interception are only wired when the hosting activity
        // implements the callbacks; otherwise the scroll view is left as inflated.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            Bundle args = getArguments();

            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
                // The scroll waits for a global layout pass so that the content has a size when
                // scrollTo runs.
                ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }

            ViewGroup parent = (ViewGroup) parentActivity.findViewById(R.id.root);
            // Touches the scroll view gives up are passed to the activity's root layout.
            scrollView.setTouchInterceptionViewGroup(parent);
            scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        return view;
    }


    /**
     * Runs on the background thread and touches no views; it only downloads, parses and fills
     * fields for onPostExecute to read.
     */
    void get_gallery() {

        String result = "";
        URL url = null;
        BufferedReader inStream=null;
        try {
            url = new URL(CommonData.API_URL + "boughtImages");
            Log.i(TAG, "URL: " + url.toString());
            URLConnection urlConnection = url.openConnection();
            // The reader uses the platform's default charset.
            inStream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // the first line of the response is skipped
            String temp=inStream.readLine().toString();
            // Lines are joined with no separator, so "<a>" and "</a>" on two lines become
            // "<a></a>".
            while ((temp= inStream.readLine()) != null)
                result+=temp;

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "Result: " + result);

        data_db = result;

        try {
            XMLParser mainparser = new XMLParser();
            Document doc = mainparser.getDomElement(data_db);
            // Status comes from the first dict element in the response.
            Element dict = (Element) doc.getElementsByTagName("dict").item(0);
            String status = mainparser.getValue(dict, "status");


            // Collects every image element in the whole document, at any depth.
            NodeList nl = doc.getElementsByTagName("image");

            if (status.equals("ok")) {
                image_id = new String[nl.getLength()];
                image_url = new String[nl.getLength()];
                image_surl = new String[nl.getLength()];
                // Width and height arrays live in CommonData, aligned index by index with
                // image_url.
                CommonData.WIDTH_HELPER_BOUGHT = new int[nl.getLength()];
                CommonData.HEIGH_HELPER_BOUGHT = new int[nl.getLength()];

                ArrayList<String> list = new ArrayList<>();


                // count advances once per loop pass, so it always equals i.
                int count=0;
                for (int i = 0; i < nl.getLength(); i++) {

                    Element node = (Element) nl.item(i);

                    image_id[count] = mainparser.getValue(node, "id");
                    // The root is prefixed with no separator, so a root of "R" and a value of
                    // "a.jpg" give "Ra.jpg".
                    image_url[count] = CommonData.IMAGE_ROOT_URL + mainparser.getValue(node, CommonData.getPicTAG);
                    image_surl[count] = CommonData.IMAGE_ROOT_URL + mainparser.getValue(node, CommonData.getThumb);
                    // A missing or non-numeric size makes parseInt throw; the outer catch then
                    // ends the loop, leaving the arrays partly filled and mData unchanged.
                    CommonData.WIDTH_HELPER_BOUGHT[count] = Integer.parseInt(mainparser.getValue(node, "img_width" ));
                    CommonData.HEIGH_HELPER_BOUGHT[count] = Integer.parseInt(mainparser.getValue(node, "img_height"));
                    Log.d(TAG, "image_surl[" + count +"]:" + image_url[count]);
                    // The adapter list holds full-size URLs, not thumbnail ones.
                    list.add(image_url[count]);

                    count++;

                }

                // An "ok" response with no images sets mData to null, so onPostExecute shows the
                // empty-state text.
                if(count>0) {
                    mData = list;
                }else {
                    mData = null;
                }
            }


            // On "fail" the message is read from the first dict element, not from the error
            // element.
            if (status.equals("fail")) {
                error_text = mainparser.getValue(dict, "message");
            }

        } catch  (Exception e) {
            // String.valueOf turns a null message into "null", so Log.e is never given a null
            // string.
            Log.e("Error x", String.valueOf(e.getMessage()));
        }
    }


    /**
     * Each call starts a new background load.
     */
    void init_main() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                get_gallery();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);


                // The empty-state text is shown, in place of the previous grid, both when nothing was
                // loaded and when the fragment is no longer attached to an activity.
                if (mData == null || getActivity() == null) {
                    view.findViewById(R.id.txt_noitem).setVisibility(View.VISIBLE);
                    ((StaggeredGridView) view.findViewById(R.id.grid_view)).setAdapter(null);
                } else {
                    // A new adapter is built on each successful load, replacing the previous one.
                    mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);

                    mAdapter = new GalleryAdapter(getContext(),
                            android.R.layout.simple_list_item_1, mData);

                    view.findViewById(R.id.txt_noitem).setVisibility(View.GONE);

                    mGridView.setAdapter(mAdapter);

                    // Only scroll state changes drive the header; onScroll below does nothing.
                    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            view.getChildAt(0).getTop();

                            // Once the first item has scrolled off, the header is moved up by the
                            // toolbar's height.
                            if (view.getFirstVisiblePosition() > 0) {
                                float currentTranslationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);

                                float endTranslationY = -MainActivity.mToolbarView.getHeight();

                                // Skipping when the header is already at the target stops the
                                // padding animation restarting on every state change.
                                if (currentTranslationY != endTranslationY) {

                                    // Cancelling first keeps an unfinished animation in the other
                                    // direction from overriding this one.
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();

                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(endTranslationY).setDuration(200).start();


                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {



                                            ViewGroup.LayoutParams params = MainActivity.PcontentFrame.getLayoutParams();

                                            // Top padding shrinks from the header image height to
                                            // 0 over 200 ms; with a height of 200 at
                                            // interpolatedTime 0.25 it is 200 - 50 = 150.
                                            MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height - MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                            MainActivity.PcontentFrame.setLayoutParams(params);
                                        }
                                    };

                                    a.setDuration(200);
                                    MainActivity.PcontentFrame.startAnimation(a);
                                }
                            }

                            // With the first item visible again, the header returns to 0 and the
                            // padding grows back.
                            if (view.getFirstVisiblePosition() == 0) {
                                float currentTranslationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
                                float endTranslationY = 0;
                                if (currentTranslationY != endTranslationY) {

                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(endTranslationY).setDuration(200).start();


                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {

                                            ViewGroup.LayoutParams params = MainActivity.PcontentFrame.getLayoutParams();
                                            // The padding grows from 0 to the header image height;
                                            // with a height of 200 at interpolatedTime 0.25 it is
                                            // 50.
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
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                        {
                        }

                    });

                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(TAG, "GridView clicked position @BOUGHT:" + position);


                            // The arrays are handed over by reference; a later reload assigns new
                            // arrays to the static fields and leaves these untouched.
                            CommonData.DETAIL_IDS = image_id;
                            CommonData.DETAIL_URLS = image_url;
                            CommonData.DETAIL_START_POSITION = position;

                            Intent intent = new Intent(getActivity(), Image2Activity.class);
                            startActivity(intent);

                        }

                    });


                }
            }
        }.execute();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before reloading, so later resumes do not reload again until it is
        // set to 1 once more.
        if(CommonData.DELETE_RESUME_BOUGHT==1) {
            CommonData.DELETE_RESUME_BOUGHT = 0;
            init_main();

            // Reveals the header with the same expanding padding animation used when scrolling
            // back to the top.
            if( ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0 ) {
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

}
