/*
 * Downloads the "best" image list from the web API on a background task, parses the XML reply into
 * static id, full-size URL and thumbnail arrays plus shared size arrays, then fills a staggered
 * grid with the thumbnails. onCreateView inflates the layout, starts the load through init_main
 * and, when the host activity implements the scroll callbacks, wires an observable scroll view to
 * it. Scroll state changes on the grid slide the activity's shared header and animate the content
 * frame's top padding. A tap opens Image2Activity with the arrays handed over through CommonData,
 * and onResume reloads when a shared flag is set.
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

public class ViewPagerTabBestFragment extends BaseFragment {

	private static final String TAG = CommonData.TAG;

	/**
	 * Holds the raw XML once the reply contains the closing xml tag, and is set to null when it
	 * does not.
	 */
	private String data_db = "";
	/**
	 * Receives the server's message when the status is fail.
	 */
	private String error_text = "";

	/**
	 * One shared loader for all instances; init is called again on every onCreateView.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The inflated layout that is returned and later searched by onPostExecute; global_view is a
	 * separate inflation of the same layout that is not returned.
	 */
	View view = null;
	private View global_view;

	/**
	 * Parallel arrays where index i of each describes the same image; being static, each load
	 * overwrites them for every instance.
	 */
	private static String[] image_id;
	private static String[] image_url;
	private static String[] image_surl;

	private StaggeredGridView mGridView;
	private boolean mHasRequestedMore;
	private GalleryAdapter mAdapter;
	/**
	 * Thumbnail URLs for the adapter; null means nothing to show, so onPostExecute shows the
	 * empty-list text.
	 */
	private ArrayList<String> mData;

	/**
	 * Argument key for the scroll offset restored after layout.
	 */
	public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
	public static final String SAVED_DATA_KEY = "SAVED_DATA";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_gallryview, container,
				false);
		global_view = inflater.inflate(R.layout.fragment_gallryview,
				container, false);
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

		// Starts the download before the scroll setup below; results are bound to view later in
		// onPostExecute.
		init_main();

		final ObservableScrollView scrollView = (ObservableScrollView) view
				.findViewById(R.id.scroll);
		Activity parentActivity = getActivity();
		if (parentActivity instanceof ObservableScrollViewCallbacks) {
			// Scroll to the specified offset after layout
			Bundle args = getArguments();
			// The scroll waits for a global layout pass so the content has its measured height
			// when scrollTo runs.
			if (args != null && args.containsKey(ARG_SCROLL_Y)) {
				final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
				ScrollUtils.addOnGlobalLayoutListener(scrollView,
						new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, scrollY);
							}
						});
			}

			// TouchInterceptionViewGroup should be a parent view other than
			// ViewPager.
			// This is a workaround for scrolling views inside a ViewPager.
			scrollView
					.setTouchInterceptionViewGroup((ViewGroup) parentActivity
							.findViewById(R.id.root));

			scrollView
					.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
		}
		return view;
	}

	/**
	 * Blocking network and parse step, so it must run off the UI thread; it fills the static
	 * arrays, mData and data_db for onPostExecute to use.
	 */
	void get_gallery() {

		String All_data_xml = "";

		BufferedReader bufferedReader = null;
		URL url_s;

		try {
			url_s = new URL(CommonData.API_URL + "bestImages");
			Log.i(TAG, "URL: " + url_s.toString());
			URLConnection urlConnection = url_s.openConnection();
			bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			String temp = "";
			// the first line is skipped
			temp = bufferedReader.readLine().toString();
			// Lines are joined without separators, so line breaks in the reply are dropped before
			// parsing.
			while ((temp = bufferedReader.readLine()) != null) {
				All_data_xml = All_data_xml + temp;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// The reader is closed whether or not reading failed.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Log.i(TAG, "Result: " + All_data_xml);

		// A reply counts as complete only if it contains the closing xml tag; anything else,
		// including an empty string, goes to the connectivity check.
		if (All_data_xml.contains("</xml>") == true) {
			XMLParser parser = new XMLParser();
			data_db = All_data_xml;

			Document doc;
			try {
				doc = parser.getDomElement(data_db); // getting DOM element
				Element e_main = (Element) doc.getElementsByTagName("dict")
						.item(0);

				String mess = parser.getValue(e_main, "status");

				NodeList nl_app = doc.getElementsByTagName("image");

				// The arrays are sized to the number of image elements, so an empty list yields
				// zero-length arrays.
				if (mess.equals("ok")) {

					image_id = new String[nl_app.getLength()];
					image_url = new String[nl_app.getLength()];
					image_surl = new String[nl_app.getLength()];

					// Sizes go into CommonData, with index k matching the thumbnail at position k
					// in list.
					CommonData.WIDTH_HELPER_BEST = new int[nl_app.getLength()];
					CommonData.HEIGH_HELPER_BEST = new int[nl_app.getLength()];

					ArrayList<String> list = new ArrayList<String>();

					int k = 0;
					// A non-numeric img_width or img_height throws here and skips to the catch
					// below, so mData keeps its previous value and the arrays stay partly filled.
					for (int i = 0; i < nl_app.getLength(); i++) {
						Element e = (Element) nl_app.item(i);
						image_id[k] = parser.getValue(e, "id");
						image_url[k] = CommonData.IMAGE_ROOT_URL + parser.getValue(e, CommonData.getPicTAG);
						image_surl[k] = CommonData.IMAGE_ROOT_URL + parser.getValue(e, CommonData.getThumb);

						CommonData.WIDTH_HELPER_BEST[k] = Integer.parseInt(parser
								.getValue(e, "img_width"));
						CommonData.HEIGH_HELPER_BEST[k] = Integer.parseInt(parser
								.getValue(e, "img_height"));

						list.add(image_surl[k]);
						k++;
					}
					// Zero images gives a null mData, which onPostExecute shows as the empty-list
					// text.
					if (k > 0) {
						mData = list;
					} else {
						mData = null;
					}

				}

				if (mess.equals("fail")) {

					// The message is read from the first dict element, not from the error element.
					error_text = parser.getValue(e_main, "message");
				}

			} catch (Exception e) {
				// Parse failures are only logged; the grid is not touched.
				Log.e("Error x", String.valueOf(e.getMessage()));
			}
		} else {
			data_db = null;
			// get_gallery runs on the AsyncTask worker thread, so the check has to be posted to
			// the UI thread; there is no activity once the fragment was detached during the download.
			final Activity activity = getActivity();
			if (activity != null) activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							CommonFunctions
									.CheckXMLInternet(activity);
						}
					});
				}
			});
		}
	}

	/**
	 * Each call starts a new task; onCreateView and onResume both call it, and the grid and
	 * adapter are rebuilt every time.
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

				// The activity check skips binding when the fragment was detached while
				// downloading.
				if (mData != null && getActivity() != null) {

					mGridView = (StaggeredGridView) view
							.findViewById(R.id.grid_view);

					mAdapter = new GalleryAdapter(getContext(),
							android.R.layout.simple_list_item_1, mData);

					TextView item_text_empty = (TextView) view
							.findViewById(R.id.txt_noitem);
					item_text_empty.setVisibility(TextView.GONE);

					mGridView.setAdapter(mAdapter);

					// Work happens only when the scroll state changes, not on every scrolled
					// pixel.
					mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {

							view.getChildAt(0).getTop();

							// Once the first item has scrolled away the header slides up by the
							// toolbar height; with a 56 px toolbar its target translation is -56.
							if (view.getFirstVisiblePosition() > 0) {

								float mTranslationY = ViewHelper
										.getTranslationY(MainActivity.mHeaderView);
								final int mBaseTranslationY = -MainActivity.mToolbarView
										.getHeight();

								// Skips the animation when the header already sits at the hidden
								// position, so repeated state changes do not restart it.
								if (mTranslationY != mBaseTranslationY) {
									ViewPropertyAnimator
											.animate(MainActivity.mHeaderView)
											.cancel();
									ViewPropertyAnimator
											.animate(MainActivity.mHeaderView)
											.translationY(mBaseTranslationY)
											.setDuration(200).start();

									// Padding shrinks from the header image height to zero over
									// 200 ms; with a 200 px header it is 100 px at
									// interpolatedTime 0.5.
									Animation a = new Animation() {
										@Override
										protected void applyTransformation(
												float interpolatedTime,
												Transformation t) {

											ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame
													.getLayoutParams();

											int newMargin = (int) (MainActivity.PimgHeader
													.getLayoutParams().height - MainActivity.PimgHeader
													.getLayoutParams().height
													* interpolatedTime);
											MainActivity.PcontentFrame.setPadding(0, newMargin, 0, 0);

											// Setting the same layout params again requests a new
											// layout pass for the padding change.
											MainActivity.PcontentFrame
													.setLayoutParams(layoutParams);

										}
									};
									a.setDuration(200);
									MainActivity.PcontentFrame.startAnimation(a);
								}
							}
							// Back at the first item the header returns to translation 0 and the
							// padding grows from zero to the header height.
							if (view.getFirstVisiblePosition() == 0) {

								if (ViewHelper
										.getTranslationY(MainActivity.mHeaderView) != 0) {

									ViewPropertyAnimator
											.animate(MainActivity.mHeaderView)
											.cancel();
									ViewPropertyAnimator
											.animate(MainActivity.mHeaderView)
											.translationY(0).setDuration(200)
											.start();

									Animation a = new Animation() {
										@Override
										protected void applyTransformation(
												float interpolatedTime,
												Transformation t) {

											ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame
													.getLayoutParams();

											int newMargin = (int) (MainActivity.PimgHeader
													.getLayoutParams().height
													* interpolatedTime);
											MainActivity.PcontentFrame.setPadding(0, newMargin, 0, 0);

											MainActivity.PcontentFrame
													.setLayoutParams(layoutParams);

										}
									};
									a.setDuration(200);
									MainActivity.PcontentFrame.startAnimation(a);
								}
							}

						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}
					});

					mGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> arg0,
										View v, int position, long id) {

									Log.d(TAG,
											"GridView clicked position @BEST:"
													+ position);

									// Ids, URLs and the start index travel through static
									// CommonData fields instead of intent extras.
									CommonData.DETAIL_IDS = image_id;
									CommonData.DETAIL_URLS = image_url;
									CommonData.DETAIL_START_POSITION = position;
									Intent intent = new Intent(getActivity(),
											Image2Activity.class);
									startActivity(intent);

								}
							});

				} else {
					TextView item_text_empty = (TextView) view
							.findViewById(R.id.txt_noitem);
					item_text_empty.setVisibility(TextView.VISIBLE);
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is reset before reloading so only the first resume after it was set triggers a
		// reload.
		if (CommonData.DELETE_RESUME_BEST == 1) {
			CommonData.DELETE_RESUME_BEST = 0;
			init_main();

			// Shows the header again and grows the padding from zero back to the header image
			// height, as at the top of the grid.
			if (ViewHelper.getTranslationY(MainActivity.mHeaderView) != 0) {
				ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
				ViewPropertyAnimator.animate(MainActivity.mHeaderView)
						.translationY(0).setDuration(200).start();

				Animation a = new Animation() {
					@Override
					protected void applyTransformation(
							float interpolatedTime, Transformation t) {

						ViewGroup.LayoutParams layoutParams = MainActivity.PcontentFrame
								.getLayoutParams();

						int newMargin = (int) (MainActivity.PimgHeader
								.getLayoutParams().height * interpolatedTime);
						MainActivity.PcontentFrame
								.setPadding(0, newMargin, 0, 0);

						MainActivity.PcontentFrame
								.setLayoutParams(layoutParams);
					}
				};
				a.setDuration(200);
				MainActivity.PcontentFrame.startAnimation(a);

			}
		}
	}
}
