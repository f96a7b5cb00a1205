/*
 * Shows a user's uploaded videos as a staggered grid of thumbnails inside a tab, loads the list
 * from the server off the UI thread, and syncs the main screen's header with the grid's scroll.
 * onCreateView inflates the layout and calls init_main, whose AsyncTask runs get_gallery in the
 * background and then builds or hides the grid in onPostExecute. get_gallery fills static parallel
 * arrays and mData, which onPostExecute and the click listener read afterwards. Tapping a tile
 * stores this load's ids, URLs and start position in CommonData before leaving for the video
 * detail screen, and onResume reruns the load after a deletion.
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
import android.widget.TextView;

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

/**
 * Each instance holds a single grid; the list data lives in static arrays, so it is shared across
 * instances and replaced by each load.
 */
public class ViewPagerTabUserVideoFragment extends BaseFragment {
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    /**
     * Parallel arrays with one entry per video element, all filled by the same loop index, so
     * entry n of each describes grid tile n.
     */
    private static String[] image_id;
    private static String[] image_url;
    private static String[] image_surl;
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private static final String TAG = CommonData.TAG;
    View view;
    /**
     * Holds the raw server reply after a reply that contains the closing xml tag, or null after a
     * failed fetch.
     */
    private String data_db = "";
    private GalleryAdapter mAdapter;
    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    private ArrayList<String> mData;
    /**
     * Set to the server's message when the reply status is "fail".
     */
    private String error_text = "";
    private View global_view;

    /**
     * Returns the inflated layout before any data arrives; init_main's task fills it in later.
     * Scroll wiring applies only when the host activity implements ObservableScrollViewCallbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        global_view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        init_main();

        // Touch Interception
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        Activity parentActivity = getActivity();
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified offset after layout
            Bundle args = getArguments();
            // The restore offset is applied from a global-layout listener, so the scroll waits
            // until the view has been laid out.
            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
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
     * Runs on a background thread, called from init_main's doInBackground; it touches no views
     * itself and sends the connectivity check to the UI thread.
     */
    @SuppressWarnings("deprecation")
    void get_gallery() {
        BufferedReader reader = null;
        String result = "";
        // The user whose videos are listed comes from shared state in CommonData, not from
        // fragment arguments.
        String url = CommonData.API_URL + "getUploadedVideos?user_id=" + CommonData.PROFILVIEW_USERID;

        try {
            URL urlCon = new URL(url);
            Log.i(TAG, "URL: " + urlCon.toString());
            URLConnection xc = urlCon.openConnection();
            // On an empty reply the first readLine returns null and its toString throws; the
            // generic catch takes that, so result stays empty.
            reader = new BufferedReader(new InputStreamReader(xc.getInputStream()));
            // the first line is skipped
            reader.readLine().toString();
            String line = null;
            while ((line = reader.readLine()) != null) {
                result += line;
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Log.i(TAG, "Result: " + result);
        // A reply without the closing xml tag counts as a network failure, even if partly read.
        if (result.contains("</xml>")) {
            data_db = result;

            try {
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(data_db); // getting DOM element
                NodeList nl_main = doc.getElementsByTagName("dict");

                Element n = (Element) nl_main.item(0);
                String status = parser.getValue(n, "status");
                NodeList nl_pic;
                nl_pic = doc.getElementsByTagName("video");


                // Any status other than "ok" leaves mData as init_main set it (null), so the
                // no-items text is shown.
                if (status.equals("ok")) {
                    int pos = 0;
                    // The arrays are sized to the number of video elements; pos always equals i
                    // here, so every slot is written.
                    image_id = new String[nl_pic.getLength()];
                    image_url = new String[nl_pic.getLength()];
                    image_surl = new String[nl_pic.getLength()];
                    CommonData.WIDTH_HELPER_VIDEO = new int[nl_pic.getLength()];
                    CommonData.HEIGH_HELPER_VIDEO = new int[nl_pic.getLength()];
                    ArrayList<String> mDatas = new ArrayList<String>();

                    for (int i = 0; i < nl_pic.getLength(); i++) {
                        Element e = (Element) nl_pic.item(i);
                        image_id[pos] = parser.getValue(e, "id");
                        image_url[pos] = CommonData.IMAGE_ROOT_URL + parser.getValue(e, CommonData.getPicTAG);
                        image_surl[pos] = CommonData.IMAGE_ROOT_URL + parser.getValue(e, CommonData.getThumb);
                        String width = parser.getValue(e, "img_width");
                        String height = parser.getValue(e, "img_height");

                        // Missing sizes become 0. Text that is not a number makes parseInt throw
                        // into the outer catch before mData is assigned, so that load shows no
                        // items.
                        if(width.equals(""))
                            width = "0";
                        if(height.equals(""))
                            height = "0";

                        CommonData.WIDTH_HELPER_VIDEO[pos] = Integer.parseInt(width);
                        CommonData.HEIGH_HELPER_VIDEO[pos] = Integer.parseInt(height);

                        mDatas.add(image_surl[pos]);
                        pos++;
                    }

                    // Zero videos gives null rather than an empty list, which onPostExecute reads
                    // as "nothing to show".
                    if (pos > 0)
                        mData = mDatas;
                    else
                        mData = null;
                }

                if (status.equals("fail")) {
                    Element n2 = (Element) nl_main.item(0);
                    error_text = parser.getValue(n2, "message");
                }
            } catch (Exception e) {
                // Any parse failure, including a missing dict element or status, lands here.
                Log.e("Error x", String.valueOf(e.getMessage()));
            }
        } else {
            data_db = null;

            // The fragment may already be detached when the background fetch ends, so the activity
            // is checked before posting to it.
            final Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            CommonFunctions.CheckXMLInternet(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears mData, the grid and the adapter first, so a failed or empty reload shows the no-items
     * state instead of stale tiles. Each call starts a new AsyncTask.
     */
    void init_main() {
        mData = null;
        mGridView = null;
        mAdapter = null;
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                get_gallery();
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The activity check skips UI work if the fragment was detached while loading.
                if (mData != null && getActivity() != null) {
                    mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
                    mAdapter = new GalleryAdapter(getContext(),android.R.layout.simple_list_item_1,mData);
                    TextView txt_no_item = (TextView) view.findViewById(R.id.txt_noitem);
                    txt_no_item.setVisibility(View.GONE);
                    mGridView.setVisibility(View.VISIBLE);
                    mGridView.setAdapter(mAdapter);

                    // Scroll View Listener
                    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                            view.getChildAt(0).getTop();

                            // Scrolled past the first tile: the header slides up by the toolbar
                            // height over 200 ms, unless it is already there.
                            if (view.getFirstVisiblePosition() > 0) {
                                float header_trans = ViewHelper.getTranslationY(MainActivity.mHeaderView);
                                float header_trans_helper = -MainActivity.mToolbarView.getHeight();
                                if (header_trans != header_trans_helper) {
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(header_trans_helper).setDuration(200).start();

                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            ViewGroup.LayoutParams params = MainActivity.PcontentFrame.getLayoutParams();
                                            // Padding shrinks from the header image height to 0 as
                                            // interpolatedTime goes 0 to 1. For a height of 300,
                                            // at 0.5 it is 300 - 150 = 150.
                                            MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height - (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime)), 0, 0);
                                            MainActivity.PcontentFrame.setLayoutParams(params);
                                        }
                                    };
                                    a.setDuration(200);
                                    MainActivity.PcontentFrame.startAnimation(a);
                                }
                            }
                            // Back at the first tile the reverse runs: the header returns to 0 and
                            // the padding grows from 0 to the full image height.
                            if (view.getFirstVisiblePosition() == 0) {
                                float header_trans = ViewHelper.getTranslationY(MainActivity.mHeaderView);
                                float header_trans_helper = 0f;
                                if (header_trans != header_trans_helper) {
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                    ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(header_trans_helper).setDuration(200).start();

                                    Animation a = new Animation() {
                                        @Override
                                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                            ViewGroup.LayoutParams params = MainActivity.PcontentFrame.getLayoutParams();
                                            // For a header height of 300, padding is 0 at the
                                            // start, 150 halfway and 300 at the end.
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
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    });

                    // Click Listener
                    final String[] ids = image_id, urls = image_url; // this load's, as the grid shows them
                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(CommonData.TAG, "GridView clicked position @VIDEO:" + position);

                            // The detail screen reads this load's arrays, so their order must
                            // match the grid positions; both come from the same parse loop.
                            CommonData.DETAIL_IDS = ids;
                            CommonData.DETAIL_URLS = urls;
                            CommonData.DETAIL_START_POSITION = position;

                            // Arriving from an activity with PROFILVIEW_FROM set to 1 only
                            // finishes the host activity, returning there with the new detail
                            // values already stored. With 0 an open Image2Activity is closed
                            // first. Any other value just opens Video2Activity.
                            if (CommonData.PROFILVIEW_FROM == 1) {
                                getActivity().finish();

                            } else if (CommonData.PROFILVIEW_FROM == 0) {
                                if (Image2Activity.fa != null)
                                    Image2Activity.fa.finish();

                                Intent intent = new Intent(getActivity(), Video2Activity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), Video2Activity.class);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // No data: the grid stays hidden and the no-items text shows. The grid field
                    // is looked up so it is not left null.
                    TextView txt_no_item = (TextView) view.findViewById(R.id.txt_noitem);
                    txt_no_item.setVisibility(View.VISIBLE);
                    mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
                    mGridView.setVisibility(View.GONE);
                }
            }
        };
        task.execute();
    }

    /**
     * Reloads only once per deletion flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload the video list after a deletion
        if (CommonData.DELETE_RESUME_USER_VID == 1) {
            // The flag is cleared before reloading, so later resumes without a new deletion don't
            // fetch again.
            CommonData.DELETE_RESUME_USER_VID = 0;
            init_main();
        }
    }

}
