/*
 * Shows the photo results of a search by filtering the photo arrays held in SearchActivity against
 * SearchActivity.KEYWORD and binding the matching URLs to a staggered grid. onCreateView stores
 * the view and activity in static fields, and the static listPopulate uses them to post its
 * filtering and binding to the UI thread. onResume repeats the scroll setup and reruns the filter
 * each time the fragment resumes. Tapping a tile hands the matching ids and URLs and the tapped
 * position to CommonData and opens Image2Activity.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.etsy.android.grid.StaggeredGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ViewPagerTabSearchPhotoFragment extends BaseFragment {
	public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
	/**
	 * Static, so they hold the most recently created instance's activity and view; listPopulate
	 * does nothing while either is null.
	 */
	static Activity activity;
	public static String error_text;

	static View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_gallryview, container, false);

		activity = getActivity();

		// Initialises the image loader held as a static on ViewPagerTabNewFragment before the grid
		// adapter loads thumbnails.
		ViewPagerTabNewFragment.imageLoader.init(ImageLoaderConfiguration
				.createDefault(getContext()));

		final ObservableScrollView scrollView = (ObservableScrollView) view
				.findViewById(R.id.scroll);
		final Activity activity = getActivity();
		if (activity instanceof ObservableScrollViewCallbacks) {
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
			scrollView.setTouchInterceptionViewGroup((ViewGroup) activity
					.findViewById(R.id.root));
			scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
		}

		return view;

	}

	/**
	 * Sized to the full photo count; only the first matches-count entries are filled and the rest
	 * stay null.
	 */
	static String[] filtered_pic_id;
	static String[] filtered_pic_url;
	static String[] filtered_pic_desc;

	/**
	 * Reads and writes only static state, so it works without a fragment instance. The posted
	 * runnable runs later on the UI thread and sees the SearchActivity arrays as they are at that
	 * moment.
	 */
	static void listPopulate() {

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					if (view != null) {

						// A new list on each run; if SearchActivity.pic_id is null it stays empty
						// and the grid is bound to an empty adapter.
						SearchActivity.CListViewItem_PHOTO = new ArrayList<String>();
						int i;
						if (SearchActivity.pic_id != null) {

							filtered_pic_id = new String[SearchActivity.pic_id.length];
							filtered_pic_url = new String[SearchActivity.pic_id.length];
							filtered_pic_desc = new String[SearchActivity.pic_id.length];

							// An empty keyword copies every photo in order, so the filtered arrays
							// match the source arrays one to one.
							if (SearchActivity.KEYWORD.length() > 0) {
								SearchActivity.KEYWORD = CommonFunctions
										.removeDiacriticalMarks(SearchActivity.KEYWORD);

								// p always advances with q; f counts matches and is the next free
								// slot in the filtered arrays.
								int p = 0;
								int f = 0;

								for (int q = 0; q < SearchActivity.pic_id.length; q++) {

									// the keyword is matched literally, not as a regex
									Pattern pattern = Pattern
											.compile(Pattern.quote(SearchActivity.KEYWORD
													.toLowerCase()));
									// Both sides are lower-cased and stripped of diacritical
									// marks, and find() matches anywhere, so the keyword "bus"
									// matches the description "Old Bus Depot".
									if (pattern
											.matcher(
													CommonFunctions
															.removeDiacriticalMarks(SearchActivity.pic_desc[p]
																	.toLowerCase()))
											.find()) {

										filtered_pic_id[f] = Integer
												.toString(SearchActivity.pic_id[p]);

										filtered_pic_url[f] = SearchActivity.pic_url[p];
										filtered_pic_desc[f] = SearchActivity.pic_desc[p];
										f++;
										SearchActivity.CListViewItem_PHOTO
												.add(SearchActivity.pic_url[p]);
									}

									p++;
								}

							} else {
								i = 0;
								for (i = 0; i < SearchActivity.pic_id.length; i++) {

									filtered_pic_id[i] = Integer
											.toString(SearchActivity.pic_id[i]);
									filtered_pic_url[i] = SearchActivity.pic_url[i];
									filtered_pic_desc[i] = SearchActivity.pic_desc[i];

									SearchActivity.CListViewItem_PHOTO
											.add(SearchActivity.pic_url[i]);
								}
							}

						}

						if (SearchActivity.CListViewItem_PHOTO != null) {

							StaggeredGridView gv = (StaggeredGridView) view
									.findViewById(R.id.grid_view);

							GalleryAdapter CtabAdapter = new GalleryAdapter(
									activity,
									android.R.layout.simple_list_item_1,
									SearchActivity.CListViewItem_PHOTO);

							CtabAdapter.notifyDataSetChanged();
							// The filtered arrays and the adapter's list are filled in the same
							// order, so a grid position indexes both.
							gv.setAdapter(CtabAdapter);

							gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View v, int position, long id) {

									CommonData.DETAIL_START_POSITION = position;

									// The click handler reads the static filtered arrays at tap
									// time, so a later listPopulate changes what an earlier grid
									// opens. Only the matches are handed on, not the null tail.
									CommonData.DETAIL_IDS = Arrays.copyOf(filtered_pic_id, SearchActivity.CListViewItem_PHOTO.size());
									CommonData.DETAIL_URLS = Arrays.copyOf(filtered_pic_url, SearchActivity.CListViewItem_PHOTO.size());
									Intent intent = new Intent(activity,
											Image2Activity.class);
									activity.startActivity(intent);

								}
							});
						}

					}

				}
			});

		}
	}

	/**
	 * Kept as an instance method so onResume reruns the static filter.
	 */
	void init_main() {
		listPopulate();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Repeats the scroll setup from onCreateView because this runs on every resume.
		final ObservableScrollView scrollView = (ObservableScrollView) view
				.findViewById(R.id.scroll);
		final Activity activity = getActivity();
		if (activity instanceof ObservableScrollViewCallbacks) {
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
			scrollView.setTouchInterceptionViewGroup((ViewGroup) activity
					.findViewById(R.id.root));
			scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
		}

		// Refiltering on each resume picks up keyword or result changes made while the fragment
		// was hidden.
		init_main();
	}
}
