/*
 * Fetches the popular-image list from the server on a background task and parses the XML reply
 * into parallel static arrays of ids, full-size URLs and thumbnail URLs, plus width and height
 * arrays kept in CommonData, all sharing one index. onCreateView starts init_main, which runs
 * get_gallery off the UI thread and then, in onPostExecute, either binds the thumbnail list mData
 * to a GalleryAdapter on the staggered grid or shows the no-item text. When the grid's scroll
 * state changes, the activity's header slides out or back and the content frame's top padding is
 * animated to match. Tapping a tile hands the id and URL arrays and the tapped index to CommonData
 * and opens Image2Activity. onResume reloads only when CommonData.DELETE_RESUME_TRENDS is 1.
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

public class ViewPagerTabPopularFragment extends BaseFragment {
	/**
	 * Argument key for an initial vertical scroll offset; onCreateView applies it only when the
	 * host activity implements ObservableScrollViewCallbacks.
	 */
	public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
	public static final String SAVED_DATA_KEY = "SAVED_DATA";

	private static final String TAG = CommonData.TAG;
	private View global_view;
	View view;
	/**
	 * Holds the raw XML only when the reply contained a closing tag; set to null when the reply is
	 * treated as a connection problem.
	 */
	private String data_db = "";
	/**
	 * Filled from the reply's message element when the status is "fail".
	 */
	private String error_text = "";

	/**
	 * These are static, so every instance shares one loader and one set of arrays; the latest
	 * completed load overwrites what earlier instances hand to the detail screen.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Index i in image_id, image_url and image_surl, and in the CommonData width and height
	 * arrays, all describe the same image.
	 */
	private static String[] image_id;
	private static String[] image_url;
	private static String[] image_surl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_gallryview, container, false);
		global_view = inflater.inflate(R.layout.fragment_gallryview, container,
				false);

		// Runs on every view creation, so the shared loader is set up before the grid adapter
		// needs it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		init_main();

		final ObservableScrollView scrollView = (ObservableScrollView) view
				.findViewById(R.id.scroll);
		final Activity activity = getActivity();
		if (activity instanceof ObservableScrollViewCallbacks) {
			final Bundle args = getArguments();
			if (args != null && args.containsKey(ARG_SCROLL_Y)) {

				final int scrollY = args.getInt(ARG_SCROLL_Y, 0);
				// The scroll is posted until after the first layout so the content has been
				// measured and the offset can be reached.
				ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, scrollY);
					}
				});
			}
			scrollView.setTouchInterceptionViewGroup((ViewGroup) activity
					.findViewById(R.id.root));
			scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
		}

		return view;

	}

	/**
	 * Blocking network call that runs inside doInBackground, never on the UI thread. Any exception
	 * leaves data empty, which then takes the connection-problem branch below.
	 */
	void get_gallery() {
		String data = "";
		BufferedReader reader = null;
		try {

			URL url = new URL(CommonData.API_URL + "popularImages");

			Log.i(TAG, "URL: " + url.toString());

			URLConnection conn;

			conn = url.openConnection();

			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			// Get the server response
			StringBuilder sb = new StringBuilder();

			String line = null;

			// Read Server Response; the first line is skipped
			line = reader.readLine();
			line.toString();
			// Lines are joined without separators, which is harmless for XML because the parser
			// does not need the line breaks.
			while ((line = reader.readLine()) != null) {

				// Append server response in string
				sb.append(line);
			}

			data = sb.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {

					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		// log the response
		Log.i(TAG, "Result: " + data);

		// without a closing </xml> tag the response is treated as a connection problem

		if (data.contains("</xml>")) {

			data_db = data;

			try {
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(data_db); // getting DOM element

				// The first dict element carries the status and, on failure, the message.
				Element e_dict = (Element) doc.getElementsByTagName("dict")
						.item(0);

				String status = parser.getValue(e_dict, "status");

				NodeList nl = doc.getElementsByTagName("image");

				// With status "ok" every image node is kept, so active_pic_count always equals i
				// and the arrays are filled end to end; three image nodes give arrays of length 3
				// and three thumbnail URLs in mData.
				if (status.equals("ok")) {
					// create stack for pictures
					image_id = new String[nl.getLength()];
					image_url = new String[nl.getLength()];
					image_surl = new String[nl.getLength()];
					CommonData.WIDTH_HELPER_TRENDS = new int[nl.getLength()];
					CommonData.HEIGH_HELPER_TRENDS = new int[nl.getLength()];

					int active_pic_count = 0;
					ArrayList<String> CListViewItem = new ArrayList<String>();
					for (int i = 0; i < nl.getLength(); i++) {
						Element e2 = (Element) nl.item(i);
						image_id[active_pic_count] = parser.getValue(e2, "id");

						image_url[active_pic_count] = CommonData.IMAGE_ROOT_URL
								+ parser.getValue(e2, CommonData.getPicTAG);
						image_surl[active_pic_count] = CommonData.IMAGE_ROOT_URL
								+ parser.getValue(e2, CommonData.getThumb);
						// A missing or non-numeric size throws here; the catch below only logs it,
						// so the arrays stay partly filled and mData keeps its previous value.
						CommonData.WIDTH_HELPER_TRENDS[active_pic_count] = Integer
								.parseInt(parser.getValue(e2, "img_width"));
						CommonData.HEIGH_HELPER_TRENDS[active_pic_count] = Integer
								.parseInt(parser.getValue(e2, "img_height"));

						CListViewItem.add(image_surl[active_pic_count]);
						active_pic_count++;
					}

					// An "ok" reply with no image nodes sets mData to null, and onPostExecute then
					// shows the no-item text.
					if (active_pic_count > 0) {
						mData = CListViewItem;
					} else {
						// no item...
						mData = null;
					}
				}

				if (status.equals("fail")) {
					error_text = parser.getValue(e_dict, "message");
				}

			} catch (Exception e) {
				Log.e("Error x", String.valueOf(e.getMessage()));
			}

		} else {

			// A null data_db marks the failure. The connection check is posted to the UI thread
			// because it shows UI, and this method runs on a background thread.
			data_db = null;

			// getActivity() returns null once the fragment is detached, and this runs on a
			// background thread, so a late failure has no activity to show the check on.
			final Activity activity = getActivity();
			if (activity != null) activity.runOnUiThread(new Runnable() {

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
	 * Each call starts a new AsyncTask; it is called from onCreateView and from onResume when a
	 * reload is flagged.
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

				// The activity check skips binding when the fragment was detached while the
				// download ran.
				if (mData != null && getActivity() != null) {
					// -- gallery start

					TextView txt_noitem = (TextView) view
							.findViewById(R.id.txt_noitem);
					txt_noitem.setVisibility(View.GONE);

					// The grid and adapter are rebuilt from mData on each successful load.
					mGridView = (StaggeredGridView) view
							.findViewById(R.id.grid_view);

					mAdapter = new GalleryAdapter(getContext(),
							android.R.layout.simple_list_item_1, mData);

					mGridView.setAdapter(mAdapter);

					mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(
								AbsListView view, int scrollState) {

							view.getChildAt(0).getTop();

							// Any first visible position above 0 hides the header by moving it up
							// by the toolbar height; with a 56 px toolbar it ends at -56.
							int pos = view.getFirstVisiblePosition();
							final float translationY;
							final float flexibleRange = MainActivity.mToolbarView
									.getHeight();

							if (pos > 0) {
								translationY = ViewHelper
										.getTranslationY(MainActivity.mHeaderView);

								// Skipped when the header is already fully hidden, so repeated
								// scroll events do not restart the animation.
								if (translationY != -flexibleRange) {
									// Cancelling first stops a running show animation from
									// fighting the new hide animation.
									ViewPropertyAnimator
											.animate(
													MainActivity.mHeaderView)
											.cancel();
									ViewPropertyAnimator
											.animate(
													MainActivity.mHeaderView)
											.translationY(-flexibleRange)
											.setDuration(200).start();

									// Shrinks the content frame's top padding from the header
									// image height to 0 over the same 200 ms; with a 300 px header
									// the padding is 150 at interpolatedTime 0.5.
									Animation a = new Animation() {
										@Override
										protected void applyTransformation(
												float interpolatedTime,
												Transformation t) {

											ViewGroup.LayoutParams params = MainActivity.PcontentFrame
													.getLayoutParams();
											MainActivity.PcontentFrame
													.setPadding(
															0,
															(int) (MainActivity.PimgHeader
																	.getLayoutParams().height - (MainActivity.PimgHeader
																	.getLayoutParams().height * interpolatedTime)),
															0, 0);
											// Setting the unchanged params again requests a new
											// layout, so the padding change takes effect on each
											// frame.
											MainActivity.PcontentFrame
													.setLayoutParams(params);
										}
									};

									a.setDuration(200);
									MainActivity.PcontentFrame
											.startAnimation(a);
								}
							}
							// Back at the first item the header returns to 0 and the padding grows
							// from 0 to the full header image height.
							if (view.getFirstVisiblePosition() == 0) {
								if (ViewHelper
										.getTranslationY(MainActivity.mHeaderView) != 0.0) {
									ViewPropertyAnimator
											.animate(
													MainActivity.mHeaderView)
											.cancel();
									ViewPropertyAnimator
											.animate(
													MainActivity.mHeaderView)
											.translationY(0.0f)
											.setDuration(200).start();

									Animation a = new Animation() {
										@Override
										protected void applyTransformation(
												float interpolatedTime,
												Transformation t) {

											ViewGroup.LayoutParams params = MainActivity.PcontentFrame
													.getLayoutParams();
											MainActivity.PcontentFrame
													.setPadding(
															0,
															(int) (MainActivity.PimgHeader
																	.getLayoutParams().height * interpolatedTime),
															0, 0);
											MainActivity.PcontentFrame
													.setLayoutParams(params);
										}
									};

									a.setDuration(200);
									MainActivity.PcontentFrame
											.startAnimation(a);
								}
							}
						}

						// Left empty, so the header reacts only to scroll state changes, not to
						// every scrolled pixel.
						@Override
						public void onScroll(AbsListView view, int aa,
								int bb, int cc) {
						}
					});

					mGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> parent, View v,
										int position, long id) {

									Log.d(CommonData.TAG,
											"GridView clicked position @POPULAR:"
													+ position);

									// The arrays are handed over by reference, and position
									// indexes them directly because mData lists the images in the
									// same order.
									CommonData.DETAIL_IDS = image_id;
									CommonData.DETAIL_URLS = image_url;
									CommonData.DETAIL_START_POSITION = position;

									
									Intent intent = new Intent(
											getActivity(),
											Image2Activity.class);
									startActivity(intent);
								}
							});
					
					// -- gallery end
				} else {
					// Reached when the load failed, returned no images, or the activity is gone.
					TextView txt_noitem = (TextView) view
							.findViewById(R.id.txt_noitem);
					txt_noitem.setVisibility(View.VISIBLE);

				}
			}
		}.execute();

	}

	private StaggeredGridView mGridView;
	private boolean mHasRequestedMore;
	private GalleryAdapter mAdapter;
	/**
	 * Thumbnail URLs shown by the grid; null means nothing to show.
	 */
	private ArrayList<String> mData;

	@Override
	public void onResume() {
		super.onResume();

		// The flag is reset before reloading, so it triggers only one reload per time it is set.
		if (CommonData.DELETE_RESUME_TRENDS == 1) {
			CommonData.DELETE_RESUME_TRENDS = 0;

			init_main();

			final float translationY;
			translationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);

			// Brings the header back and grows the content padding to the full header image
			// height, as when the grid returns to its first item.
			if (translationY != 0.0) {
				ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
				ViewPropertyAnimator.animate(MainActivity.mHeaderView)
						.translationY(0.0f).setDuration(200).start();

				Animation a = new Animation() {
					@Override
					protected void applyTransformation(
							float interpolatedTime, Transformation t) {

						ViewGroup.LayoutParams params = MainActivity.PcontentFrame
								.getLayoutParams();

						MainActivity.PcontentFrame
								.setPadding(
										0,
										(int) (MainActivity.PimgHeader
												.getLayoutParams().height * interpolatedTime),
										0, 0);

						MainActivity.PcontentFrame.setLayoutParams(params);
					}
				};

				a.setDuration(200);
				MainActivity.PcontentFrame.startAnimation(a);
			}
		}

	}

}
