/*
 * Loads the latest images from the server and shows their thumbnails in a staggered grid.
 * init_main runs get_gallery on an AsyncTask worker thread, which fetches and parses XML into
 * static id/URL arrays, CommonData size arrays and mData. onPostExecute then builds a
 * GalleryAdapter over mData on the UI thread. Scroll-state changes slide MainActivity's static
 * header and animate its content frame padding, and a tap hands the static arrays to
 * Image2Activity through CommonData. onResume repeats the load when CommonData's delete or capture
 * flag is set.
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
 * Fragment showing the latest images in a staggered grid.
 */
public class ViewPagerTabNewFragment extends BaseFragment {
    /**
     * Argument key for a vertical scroll offset applied to the ObservableScrollView after its
     * first layout.
     */
    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private static final String TAG = CommonData.TAG;

    /**
     * Raw response text of the last fetch; it stays empty or partial when the request fails.
     */
    private String data_db = "";
    /**
     * Filled only when the response status is "fail", from the message of the first dict element.
     */
    private String error_text="";

    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    private GalleryAdapter mAdapter;
    /**
     * Thumbnail URLs given to the adapter; null makes onPostExecute show the no-items text instead
     * of the grid.
     */
    private ArrayList<String> mData;
    public static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * These arrays are static, so every instance of this fragment shares them; index i in each
     * matches grid position i and a successful fetch replaces them.
     */
    private static String[] image_id;
    private static String[] image_url;
    private static String[] image_surl;
    /**
     * The layout returned to the system; onPostExecute looks up txt_noitem and grid_view inside
     * it.
     */
    View view;
    private View global_view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        global_view = inflater.inflate(R.layout.fragment_gallryview, container, false);
        // The shared ImageLoader is initialised with the default configuration for this context
        // each time the view is created.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        // view must already be assigned here, because the task started by init_main later reads
        // views from it.
        init_main();
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);

        final Activity activity = getActivity();
        if (activity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified offset after layout
            final Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_SCROLL_Y)) {
                final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
                ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }

            scrollView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
            scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
        }


        return view;
    }

    /**
     * Blocks on network I/O, so it is only called from doInBackground. Any exception during the
     * request is printed and leaves result with whatever was read so far, possibly empty.
     */
    void get_gallery(){
        BufferedReader reader = null;
        String result = "";
        try {
            URL url = new URL(CommonData.API_URL + "latestImages");

            Log.i(TAG, "URL: " + url.toString());
            //  接続を開いて、レスポンスを取得します
            URLConnection connection = url.openConnection();

            // attempt to connect here & assign InputStream to reader

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Skip the first line of the response
            reader.readLine().toString();
            String line;
            // Lines are joined without separators, so a response of "<a>" and "</a>" on two lines
            // becomes "<a></a>".
            while ((line = reader.readLine()) != null) {
                // append to text appropriately

                result += line;

            }
        } catch (MalformedURLException e) {
            // URL が不正だとスロー
            e.printStackTrace();
        } catch (IOException e) {
            // 接続エラーが発生した場合にスロー
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "Result: " + result);
        data_db = result;
        // Any exception here, for example no dict element or a non-numeric size, is logged under
        // "Error x" and ends parsing. mData is only reassigned after the loop completes.
        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(data_db);
            NodeList nl_dict = doc.getElementsByTagName("dict");
            // The first dict element carries the status and, on failure, the message.
            Element e_dict = (Element) nl_dict.item(0);

            String result_status = parser.getValue(e_dict, "status");
            NodeList nl = doc.getElementsByTagName("image");
            // Only an "ok" status rebuilds the arrays; any other status leaves the previous arrays
            // and mData as they were.
            if(result_status.equals("ok")) {
                image_id = new String[nl.getLength()];
                image_url = new String[nl.getLength()];
                image_surl = new String[nl.getLength()];
                // The width and height arrays share indices with the image arrays, so entry i
                // describes grid item i.
                CommonData.WIDTH_HELPER_NEW=new int[nl.getLength()];
                CommonData.HEIGH_HELPER_NEW=new int[nl.getLength()];
                ArrayList<String> items = new ArrayList<>();
                // x counts the stored entries; since every image element is stored, it always
                // equals i.
                int x = 0;
                for (int i = 0; i < nl.getLength(); i++) {

                    Element e = (Element) nl.item(i);
                    image_id[x] = parser.getValue(e, "id");
                    // Full-size and thumbnail paths use the tag names from CommonData and are both
                    // prefixed with IMAGE_ROOT_URL.
                    image_url[x] = CommonData.IMAGE_ROOT_URL + parser.getValue(e, CommonData.getPicTAG);
                    image_surl[x] = CommonData.IMAGE_ROOT_URL + parser.getValue(e, CommonData.getThumb);

                    // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                    // size, which the outer catch handles.
                    CommonData.WIDTH_HELPER_NEW[x] = Integer.parseInt(parser.getValue(e, "img_width"));
                    CommonData.HEIGH_HELPER_NEW[x] = Integer.parseInt(parser.getValue(e, "img_height"));
                    items.add(image_surl[x]);
                    x++;
                }

                // A successful response with zero images sets mData to null, so the no-items text
                // is shown rather than an empty grid.
                if(x>0){
                    mData = items;
                }else{
                    mData = null;
                }

            }

            // On "fail" the message is read from the first dict element, not from the error
            // element.
            if(result_status.equals("fail")){
                error_text = parser.getValue(e_dict, "message");
            }

        } catch(Exception e) {
            Log.e("Error x", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Each call creates and executes a new AsyncTask. The fetch runs in doInBackground on a worker
     * thread, and the grid setup runs in onPostExecute on the UI thread.
     */
    void init_main(){
        Log.d(CommonData.TAG, "MATER");

        AsyncTask<Void, Void, Void> query = new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... Void) {
                get_gallery();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // If there is no data, or the fragment is no longer attached, only the no-items
                // text is shown and the existing grid and adapter are left untouched.
                if(mData==null || getActivity()==null){ TextView txt_noitem = (TextView) view.findViewById(R.id.txt_noitem); txt_noitem.setVisibility(View.VISIBLE);  return; }
                TextView txt_noitem = (TextView) view.findViewById(R.id.txt_noitem); txt_noitem.setVisibility(View.GONE);
                mGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);

                // A new adapter is built on every successful load, so a reload replaces the grid
                // contents as a whole.
                mAdapter = new GalleryAdapter(
                        getContext(),
                        android.R.layout.simple_list_item_1,
                        mData);

                mGridView.setAdapter(mAdapter);

                mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        view.getChildAt(0).getTop();

                        // When the grid is scrolled away from its first item, the header slides up
                        // by the toolbar height over 200 ms. At the same time the content frame's
                        // top padding shrinks from the PimgHeader height to 0; with a 300 px
                        // header, interpolatedTime 0.5 gives 300 - 150 = 150 px.
                        if(view.getFirstVisiblePosition() > 0){
                            float headerY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
                            float to = -MainActivity.mToolbarView.getHeight();
                            // Checking the current translation first avoids restarting the
                            // animation when the header is already hidden.
                            if (headerY != to) {
                                ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(to).setDuration(200).start();

                                Animation a = new Animation() {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame.getLayoutParams();
                                        MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height - MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                        MainActivity.PcontentFrame.setLayoutParams(layoutParams);
                                    }
                                };
                                a.setDuration(200);
                                MainActivity.PcontentFrame.startAnimation(a);
                            }
                        }
                        // Back at the first item, the header slides to 0 and the padding grows
                        // from 0 to the header height, for example 0.5 × 300 = 150 px halfway
                        // through.
                        if(view.getFirstVisiblePosition() == 0) {
                            if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0) {
                                ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                                ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(0).setDuration(200).start();
                                Animation a = new Animation() {
                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame.getLayoutParams();
                                        MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                                        MainActivity.PcontentFrame.setLayoutParams(layoutParams);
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


                // set on item click listener.
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(CommonData.TAG, "GridView clicked position @NEW:" + position);

                        // Image2Activity receives the tapped index and the static id and URL
                        // arrays through CommonData, so those arrays must still match the adapter
                        // order when the tap happens.
                        CommonData.DETAIL_IDS=image_id;
                        CommonData.DETAIL_URLS=image_url;
                        CommonData.DETAIL_START_POSITION = position;

                        Intent singlePhotoIntent = new Intent(getActivity(), Image2Activity.class);
                        startActivity(singlePhotoIntent);
                    }

                });

            }
        };
        query.execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(CommonData.TAG, "ZIG 0");
        // Both flags are reset before reloading, so one delete or capture event causes exactly one
        // reload. The header is shown again before the new data arrives.
        if(CommonData.DELETE_RESUME_NEW ==1 || CommonData.CAPTURE_SUCC ==1) {
            Log.d(CommonData.TAG, "ZIG");
            CommonData.DELETE_RESUME_NEW =0;
            CommonData.CAPTURE_SUCC=0;
            if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0) {
                ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
                ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(0).setDuration(200).start();
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame.getLayoutParams();
                        MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
                        MainActivity.PcontentFrame.setLayoutParams(layoutParams);
                    }
                };
                a.setDuration(200);
                MainActivity.PcontentFrame.startAnimation(a);
            }
            init_main();
        }
    }
}
