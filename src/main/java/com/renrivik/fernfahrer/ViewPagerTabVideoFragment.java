/*
 * Shows a staggered grid of video thumbnails loaded from a web API that answers in XML, and hides
 * or shows the host activity's header as the grid scrolls. onResume calls init_main, which runs
 * get_gallery on a background thread to download and parse the list. get_gallery fills the static
 * arrays and mData, and onPostExecute then builds the adapter and the scroll and click listeners
 * on the UI thread. State is shared through static fields here and in CommonData and MainActivity:
 * a click copies the array references and position into CommonData before Video2Activity starts.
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

public class ViewPagerTabVideoFragment extends BaseFragment {
    /**
     * Argument key for an initial vertical scroll offset, applied in onCreateView only when the
     * host activity implements ObservableScrollViewCallbacks.
     */
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    private static final String TAG = CommonData.TAG;
    /**
     * One ImageLoader singleton shared by all instances; onCreateView initializes it with a
     * default configuration.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    View view;
    private View global_view;
    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    private GalleryAdapter mAdapter;
    /**
     * Thumbnail URLs passed to the adapter. get_gallery sets it only when the response status is
     * "ok", so after any other outcome it keeps its earlier value, which starts as null; null
     * makes onPostExecute show the no-items text.
     */
    private ArrayList<String> mData;
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    /**
     * Holds the raw response when it contains the closing xml tag, and null when it does not.
     */
    private String data_db = "";
    private String error_text = "";
    /**
     * image_url, image_surl and image_id are parallel arrays indexed by video order. They are
     * static, so every instance of this fragment shares them, and a click hands them to
     * CommonData.
     */
    private static String[] image_url;
    private static String[] image_surl;
    private static String[] image_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This inflated view is both returned and searched by init_main for the grid and the
        // no-items text.
        view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        global_view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getContext());
        imageLoader.init(config);

        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        Activity parentActivity = getActivity();
        // Restoring the scroll position and forwarding scroll events both depend on the activity
        // implementing the callbacks; otherwise the scroll view is left unconfigured.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
                // Deferred until after layout, because before layout the content has no measured
                // height to scroll within.
                ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }

            // Lets the activity's root view group intercept touches from this scroll view, so the
            // activity's scroll handling can take over a drag.
            scrollView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.root));
            scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        return view;
    }

    /**
     * Does blocking network I/O, so it must run off the UI thread; init_main calls it from
     * doInBackground. Any exception is only printed, and output keeps whatever was read so far,
     * possibly nothing. That output then fails the tag check below.
     */
    void get_gallery() {
        URL url;
        BufferedReader in = null;
        String inputLine = "";
        String output = inputLine;
        try {
            url = new URL(CommonData.API_URL + "getVideos");
            Log.i(TAG, "URL: " + url.toString());
            URLConnection hcp = url.openConnection();
            in = new BufferedReader(new InputStreamReader(hcp.getInputStream()));
            // The first line of the response is skipped
            in.readLine().toString();
            // Lines are joined with no separator, so "<a>" followed by "</a>" becomes "<a></a>".
            while ((inputLine = in.readLine()) != null)
                output += inputLine;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "Result: " + output);

        // A closing xml tag is taken to mean a complete response. An empty result from a failed
        // request goes to the else branch.
        if (output.contains("</xml>")) {

            data_db = output;

            try {
                XMLParser parser = new XMLParser();

                Document doc = parser.getDomElement(data_db); // getting DOM element

                // The first dict element carries the request status and, on failure, the message.
                NodeList nl = doc.getElementsByTagName("dict");
                Element e = (Element) nl.item(0);

                //Status auslesen
                String status = parser.getValue(e, "status");

                NodeList nl_video = doc.getElementsByTagName("video");

                if (status.equals("ok"))
                {
                    // The arrays are sized to the number of video elements, and the loop fills
                    // every slot, because real_cont rises by one on each pass and so always equals
                    // v.
                    image_id = new String[nl_video.getLength()];
                    image_url = new String[nl_video.getLength()];
                    image_surl = new String[nl_video.getLength()];
                    CommonData.WIDTH_HELPER_VIDEO = new int[nl_video.getLength()];
                    CommonData.HEIGH_HELPER_VIDEO = new int[nl_video.getLength()];
                    String width="";
                    String height="";

                    int real_cont = 0;
                    ArrayList<String> helper_arr = new ArrayList<String>();
                    for (int v = 0; v < nl_video.getLength(); v++) {
                        Element e_sn = (Element) nl_video.item(v);

                        image_id[real_cont] = parser.getValue(e_sn, "id");
                        image_url[real_cont] = CommonData.IMAGE_ROOT_URL + parser.getValue(e_sn, CommonData.getPicTAG);
                        image_surl[real_cont] = CommonData.IMAGE_ROOT_URL + parser.getValue(e_sn, CommonData.getThumb);
                        width = parser.getValue(e_sn, "img_width");
                        height = parser.getValue(e_sn, "img_height");
                        // A missing dimension becomes 0. A non-numeric value makes parseInt throw,
                        // which the catch at the end handles. The arrays are then left partly
                        // filled and mData unchanged.
                        if (width.equals("")) width = "0";
                        if (height.equals("")) height = "0";
                        CommonData.WIDTH_HELPER_VIDEO[real_cont] = Integer.parseInt(width);
                        CommonData.HEIGH_HELPER_VIDEO[real_cont] = Integer.parseInt(height);
                        // helper_arr lists the thumbnail URLs, so grid position i matches
                        // image_id[i] and image_url[i].
                        helper_arr.add(image_surl[real_cont]);
                        real_cont++;
                    }
                    // A response with status "ok" but zero videos sets mData to null, and the grid
                    // is then replaced by the no-items text.
                    if (real_cont > 0) {
                        mData = helper_arr;
                    } else {
                        mData = null;
                    }
                }

                if (status.equals("fail"))
                {
                    error_text = parser.getValue(e, "message");

                }

            } catch (Exception ex) {
                Log.e("Error x", String.valueOf(ex.getMessage()));

            }
        } else {
            // This runs on the background thread, so the connectivity check, which receives the
            // activity, is posted to the UI thread.
            data_db = null;

            final Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
     * Every call starts a new AsyncTask, and onResume calls it each time, so the list is fetched
     * again on every resume.
     */
    void init_main()
    {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                get_gallery();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the UI thread after get_gallery, so mData holds the result
                // of that fetch or an earlier value.
                if(mData != null) {
                    mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
                    try {
                        mAdapter = new GalleryAdapter(getContext(), android.R.layout.simple_list_item_1, mData);
                        view.findViewById(R.id.txt_noitem).setVisibility(View.GONE);
                        mGridView.setAdapter(mAdapter);


                        // onScrollStateChanged fires when the scroll state changes, for example
                        // when scrolling starts or stops, not on every pixel, so the header is
                        // only toggled at those moments. onScroll is left empty.
                        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(final AbsListView view, int scrollState) {


                                view.getChildAt(0).getTop();
                                // This holds the index of the first visible cell. A value of 0
                                // means the grid is at its top.
                                int firstVisiblePosition = view.getFirstVisiblePosition();

                                // Once the first cell is off screen, the header slides up by the
                                // toolbar height, and the content frame's top padding shrinks from
                                // the header image height to 0 over 200 ms.
                                if( firstVisiblePosition > 0)
                                {
                                    float currentHeaderTransY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
                                    float toolbarHeight = -MainActivity.mToolbarView.getHeight();

                                    // Skipped when the header is already at the target offset, so
                                    // repeated state changes do not restart the animation.
                                    if (currentHeaderTransY != toolbarHeight) {
                                        ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                        ViewPropertyAnimator.animate(MainActivity.mHeaderView)
                                                .translationY(toolbarHeight)
                                                .setDuration(200)
                                                .start();

                                        Animation a = new Animation() {
                                            @Override
                                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame.getLayoutParams();
                                                // Padding is height minus height times progress. For
                                                // a 300 px header at progress 0.25 it is 300 - 75 =
                                                // 225, and it reaches 0 at the end.
                                                MainActivity.PcontentFrame.setPadding(0,(int) (MainActivity.PimgHeader.getLayoutParams().height - MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                                MainActivity.PcontentFrame.setLayoutParams(layoutParams);
                                            }

                                        };
                                        a.setDuration(200); // in ms
                                        // View you want to animate
                                        MainActivity.PcontentFrame.startAnimation(a);

                                    }


                                }

                                // Back at the top, the same steps run in reverse: the header
                                // returns to offset 0 and the padding grows back to the full
                                // header height.
                                if (firstVisiblePosition == 0) {

                                    if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0) {
                                        ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                        ViewPropertyAnimator.animate(MainActivity.mHeaderView)
                                                .translationY(0)
                                                .setDuration(200)
                                                .start();

                                        Animation a = new Animation() {
                                            @Override
                                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                                ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame.getLayoutParams();
                                                // Padding is height times progress. For 300 px at
                                                // progress 0.25 it is 75, and it reaches 300 at the
                                                // end.
                                                MainActivity.PcontentFrame.setPadding(0,(int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                                MainActivity.PcontentFrame.setLayoutParams(layoutParams);
                                            }

                                        };
                                        a.setDuration(200); // in ms
                                        // View you want to animate
                                        MainActivity.PcontentFrame.startAnimation(a);

                                    }
                                }

                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }

                        });


                        // The detail screen gets the id and full-image URL arrays in grid order,
                        // plus the tapped index as its start position.
                        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                Log.d(CommonData.TAG, "GridView clicked position @VIDEO:" + position);
                                // These are references to the static arrays, not copies.
                                CommonData.DETAIL_IDS = image_id;
                                CommonData.DETAIL_URLS = image_url;
                                CommonData.DETAIL_START_POSITION = position;
                                Intent intent = new Intent(getActivity(), Video2Activity.class);
                                startActivity(intent);
                            }
                        });
                    } catch (Exception e) {

                    }
                }else{
                    view.findViewById(R.id.txt_noitem).setVisibility(View.VISIBLE);
                }
            }
        };
        task.execute();

    }

    /**
     * Reloads the grid and, if the header was left hidden, slides it back with the same expanding
     * padding animation used when scrolling to the top.
     */
    @Override
    public void onResume() {
        init_main();
        if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0) {
            ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
            ViewPropertyAnimator.animate(MainActivity.mHeaderView)
                    .translationY(0)
                    .setDuration(200)
                    .start();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame.getLayoutParams();
                    MainActivity.PcontentFrame.setPadding(0,(int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                    MainActivity.PcontentFrame.setLayoutParams(layoutParams);
                }

            };
            a.setDuration(200); // in ms
            // View you want to animate
            MainActivity.PcontentFrame.startAnimation(a);

        }
        super.onResume();
    }
}
