/*
 * Shows a three-tab search screen for users, pictures and videos, and keeps the data those tabs
 * list in public static fields. When the device is online, onCreate builds the toolbar, pager and
 * tabs, and then init_search starts three background loads. Each load fetches one API list, drops
 * the first response line, parses the rest as XML and, on status "ok", replaces its group of
 * parallel arrays; after that, the matching fragment's static listPopulate runs on the main
 * thread. Typing in the search field stores the text in KEYWORD after a 600 ms pause and
 * repopulates all three tabs.
 */
package com.renrivik.fernfahrer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchActivity extends BaseActivity implements ObservableScrollViewCallbacks,
		NavigationView.OnNavigationItemSelectedListener,
		BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

	private ViewPager mPager;
	/**
	 * Filled from the response's message element when a load reports status "fail"; all three
	 * loaders write to this same field.
	 */
	String error_text;
	private int mBaseTranslationY;
	private NavigationAdapter mPagerAdapter;
	private Tracker mTracker;

	public static FrameLayout PcontentFrame;
	public static android.widget.ImageView PimgHeader;

	public static View mHeaderView;
	SlidingTabLayout slidingTabLayout;
	public static Context public_context;

	private int oldScrollY = 0, startBannerHeight;

	/**
	 * Holds the text last committed by the debounced search field; onCreate resets it to empty.
	 */
	public static String KEYWORD = "";

	public static ArrayList<String> CListViewItem_PHOTO;
	public static ArrayList<String> CListViewItem_VIDEO;
	public static ArrayList<String> CListViewItem_USER;

	/**
	 * These are parallel arrays: entry i of pic_id, pic_desc and pic_url describes the same image,
	 * and video_* and user_* work the same way. Each load replaces its whole group with new arrays
	 * sized to the number of matching elements.
	 */
	public static int[] pic_id, video_id, user_id;
	public static String[] pic_desc, pic_url, video_desc, video_url, video_iurl,
	user_username, user_like;

	NavigationView navigationView;

	static Display display;

	/**
	 * The pending debounce timer, replaced on every edit; the next edit and onDestroy cancel it.
	 */
	private Timer timer;

	public static float scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// A new search screen starts from the empty word, as its field does.
		SearchActivity.KEYWORD = "";

		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(0);
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
		mTracker = ((AnalyticsApplication) this.getApplication())
				.getDefaultTracker();
		// One analytics event is sent on every creation of the screen, before the connectivity
		// check, so offline starts count too.
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
				.setAction("Share").build());

		// Offline, only the content view is set: no toolbar setup, pager, tabs, search listener or
		// loads happen.
		if (CommonFunctions.CheckInternet(SearchActivity.this)) {
			// Attaching the layout to the toolbar object
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

			toolbar.setOverflowIcon(getResources().getDrawable(
					R.drawable.icon_search));

			toolbar.setTitle("");
			setSupportActionBar(toolbar);

			SearchActivity.public_context = getApplicationContext();
			mHeaderView = findViewById(R.id.header);
			ViewCompat.setElevation(mHeaderView, getResources()
					.getDimension(R.dimen.toolbar_elevation));

			// The page order comes from NavigationAdapter: users, pictures, videos.
			mPagerAdapter = new NavigationAdapter(getSupportFragmentManager());
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mPagerAdapter);

			slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			slidingTabLayout
					.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
			slidingTabLayout.setSelectedIndicatorColors(getResources()
					.getColor(R.color.colorAccent));
			slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
			slidingTabLayout.setDistributeEvenly(true);
			slidingTabLayout.setViewPager(mPager);

			ImageView imgToolbarChangeMenu = (ImageView) findViewById(R.id.toolbar_menu);
			imgToolbarChangeMenu.setImageResource(R.drawable.icon_back);
			imgToolbarChangeMenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			ImageView imgToolbarChangeSearch = (ImageView) findViewById(R.id.toolbar_serach);
			imgToolbarChangeSearch.setVisibility(View.GONE);

			final EditText search = (EditText) findViewById(R.id.edit_search);
			search.addTextChangedListener(new TextWatcher() {

				// For each edit Android calls onTextChanged before afterTextChanged, so the
				// previous timer is cancelled before a new one is scheduled.
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					if (timer != null) {
						timer.cancel();
					}

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// This is a debounce. For example, typing "a" schedules timer T1; typing "b" 300
				// ms later cancels T1 and schedules T2; the search then runs 600 ms after "b",
				// once.
				public void afterTextChanged(final Editable s) {
					// run the search only once typing has paused

					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							// TimerTask runs on the Timer's own thread, so the KEYWORD update and
							// the list refreshes are posted to the main thread.
							runOnUiThread(new Runnable() {

								public void run() {
									// The field's text is read when the timer fires, not taken
									// from s, so it reflects the latest edit.
									SearchActivity.KEYWORD = search.getText().toString();

									ViewPagerTabSearchPhotoFragment.listPopulate();
									ViewPagerTabSearchUserFragment.listPopulate();
									ViewPagerTabSearchVideoFragment.listPopulate();
								}
							});
						}

					}, 600);

				}
			});
			// init_toolbar repeats the toolbar setup above, then adds the title and hides the logo
			// and search icons.
			init_toolbar();

			// Loads start only on this online path, once per onCreate.
			init_search();
		}
	}

	void init_toolbar() {
		// Get Screen Size
		Display defaultDisplay = getWindowManager().getDefaultDisplay();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		txtToolbarTitle.setText(CommonData.CONTENT_TITLE);
		txtToolbarTitle.setVisibility(View.VISIBLE);
		// The title spans the full screen width, and its height scales as 88 px per 640 px of
		// width using integer division. For example, a width of 1080 gives 95040 / 640 = 148.5,
		// which truncates to 148; a width of 720 gives 99.
		txtToolbarTitle.getLayoutParams().width = defaultDisplay.getWidth();
		int txtToolbarHeight = (88 * defaultDisplay.getWidth()) / 640;
		txtToolbarTitle.getLayoutParams().height = txtToolbarHeight;

		ImageView imgToolbarChangeSearch = (ImageView) findViewById(R.id.toolbar_serach);
		imgToolbarChangeSearch.setVisibility(View.GONE);

		ImageView imgToolbarChangeLogo = (ImageView) findViewById(R.id.toolbar_logo);
		imgToolbarChangeLogo.setVisibility(View.GONE);

		ImageView imgToolbarChangeMenu = (ImageView) findViewById(R.id.toolbar_menu);
		imgToolbarChangeMenu.setImageResource(R.drawable.icon_back);
		imgToolbarChangeMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Starts three independent loads whose finishing order is not fixed. Each load refreshes its
	 * list on the main thread in onPostExecute.
	 */
	void init_search() {
		// doInBackground fills pic_* off the main thread; onPostExecute then runs on the main
		// thread, so listPopulate is called only after the arrays are replaced.
		AsyncTask<Void, Void, Void> imageTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getImagesData();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				ViewPagerTabSearchPhotoFragment.listPopulate();
			}

		};
		imageTask.execute();

		// The same pattern, for the video arrays and the video tab.
		AsyncTask<Void, Void, Void> videoTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getVideoData();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				ViewPagerTabSearchVideoFragment.listPopulate();
			}

		};
		videoTask.execute();

		// The same pattern, for the user arrays and the user tab.
		AsyncTask<Void, Void, Void> userTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getUserData();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				ViewPagerTabSearchUserFragment.listPopulate();
			}

		};
		userTask.execute();

	}

	/**
	 * Fetches getVideos. On status "ok" it replaces video_id, video_desc, video_url and video_iurl
	 * with one entry per video element; on "fail" it stores the message in error_text. Any other
	 * status leaves the arrays as they were.
	 */
	void getVideoData() {
		String originalString = "";
		URL url;
		BufferedReader reader = null;
		try {
			String urlString = "";

			urlString = CommonData.API_URL + "getVideos";
			url = new URL(urlString);
			Log.i(CommonData.TAG, "URL: " + url.toString());

			URLConnection conn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			// the first line is skipped
			reader.readLine().toString();
			String line;
			// Lines are joined with no separator, so a text value that spans lines loses its
			// break: "a" and "b" become "ab".
			while ((line = reader.readLine()) != null) {
				originalString += line;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(CommonData.TAG, "Result: " + originalString);

		String status;
		XMLParser parser = new XMLParser();
		try {
			Document doc = parser.getDomElement(originalString); // getting DOM element
			// The first dict element carries the response's status and message.
			Element resultNode = (Element) doc.getElementsByTagName("dict").item(0);
			status = parser.getValue(resultNode, "status");
			NodeList videoNodeList = doc.getElementsByTagName("video");

			if (status.equals("ok")) {
				// Because index advances with i, entry i always matches the i-th video element.
				video_id = new int[videoNodeList.getLength()];
				video_desc = new String[videoNodeList.getLength()];
				video_url = new String[videoNodeList.getLength()];
				video_iurl = new String[videoNodeList.getLength()];

				int index = 0;
				for (int i = 0; i < videoNodeList.getLength(); i++) {

					Element element = (Element) videoNodeList.item(i);

					// A non-numeric id throws into the catch below, which leaves the new arrays
					// allocated with the later entries unset.
					video_id[index] = Integer.parseInt(parser.getValue(element, "id"));
					video_desc[index] = parser.getValue(element, "description");
					video_url[index] = CommonData.IMAGE_ROOT_URL + parser.getValue(element, "video_url");
					// Both addresses are prefixed with IMAGE_ROOT_URL; the thumbnail comes from
					// the tag named by CommonData.getThumb.
					video_iurl[index] = CommonData.IMAGE_ROOT_URL + parser.getValue(element, CommonData.getThumb);

					index++;
				}

			}

			if (status.equals("fail")) {
				error_text = parser.getValue(resultNode, "message");
			}

		}

		catch (Exception ex) {
			Log.e("Error x", String.valueOf(ex.getMessage()));
		}

	}

	/**
	 * Follows the same flow as getVideoData for getImages and image elements, filling pic_id,
	 * pic_desc and pic_url. pic_url is built from the getThumb tag, not a full-size field.
	 */
	void getImagesData() {
		String originalString = "";
		URL url;

		BufferedReader reader = null;
		try {
			String urlString = "";

			urlString = CommonData.API_URL + "getImages";
			url = new URL(urlString);
			Log.i(CommonData.TAG, "URL: " + url.toString());

			URLConnection conn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			// the first line is skipped
			reader.readLine().toString();
			String line;
			while ((line = reader.readLine()) != null) {
				originalString += line;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(CommonData.TAG, "Result: " + originalString);

		String status;
		XMLParser parser = new XMLParser();
		try {
			Document doc = parser.getDomElement(originalString); // getting DOM element
			Element resultNode = (Element) doc.getElementsByTagName("dict").item(0);
			status = parser.getValue(resultNode, "status");
			NodeList imageNodeList = doc.getElementsByTagName("image");

			if (status.equals("ok")) {
				pic_id = new int[imageNodeList.getLength()];
				pic_desc = new String[imageNodeList.getLength()];
				pic_url = new String[imageNodeList.getLength()];

				int index = 0;
				for (int i = 0; i < imageNodeList.getLength(); i++) {

					Element element = (Element) imageNodeList.item(i);

					pic_id[index] = Integer.parseInt(parser.getValue(element, "id"));
					pic_desc[index] = parser.getValue(element, "description");
					pic_url[index] = CommonData.IMAGE_ROOT_URL + parser.getValue(element, CommonData.getThumb);

					index++;
				}

			}

			if (status.equals("fail")) {
				error_text = parser.getValue(resultNode, "message");
			}

		}

		catch (Exception ex) {
			Log.e("Error x", String.valueOf(ex.getMessage()));
		}

	}

	/**
	 * Follows the same flow for getApplicationUsers and user elements. user_like keeps total_like
	 * as text, and no root URL is prepended to anything here.
	 */
	void getUserData() {
		String originalString = "";
		URL url;

		BufferedReader reader = null;
		try {
			String urlString = "";

			urlString = CommonData.API_URL + "getApplicationUsers";
			url = new URL(urlString);
			Log.i(CommonData.TAG, "URL: " + url.toString());

			URLConnection conn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			// the first line is skipped
			reader.readLine().toString();
			String line;
			while ((line = reader.readLine()) != null) {
				originalString += line;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(CommonData.TAG, "Result: " + originalString);

		String status;
		XMLParser parser = new XMLParser();
		try {
			Document doc = parser.getDomElement(originalString); // getting DOM element
			Element resultNode = (Element) doc.getElementsByTagName("dict").item(0);
			status = parser.getValue(resultNode, "status");
			NodeList userNodeList = doc.getElementsByTagName("user");

			if (status.equals("ok")) {
				user_id = new int[userNodeList.getLength()];
				user_username = new String[userNodeList.getLength()];
				user_like = new String[userNodeList.getLength()];

				int index = 0;
				for (int i = 0; i < userNodeList.getLength(); i++) {

					Element element = (Element) userNodeList.item(i);

					user_id[index] = Integer.parseInt(parser.getValue(element, "id"));
					user_username[index] = parser.getValue(element, "username");
					user_like[index] = parser.getValue(element, "total_like");

					index++;
				}

			}

			if (status.equals("fail")) {
				error_text = parser.getValue(resultNode, "message");
			}

		}

		catch (Exception ex) {
			Log.e("Error x", String.valueOf(ex.getMessage()));
		}

	}

	/**
	 * Logs the scroll offset only while the user's finger is dragging.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		if (dragging) {
			Log.d(CommonData.TAG, "scrollY:" + scrollY);
		}

	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * On each release it resets mBaseTranslationY to 0. The lookups after that return early when
	 * the current page has no fragment or no view yet, and nothing follows them.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		mBaseTranslationY = 0;

		Fragment fragment = getCurrentFragment();
		if (fragment == null) {
			return;
		}
		View view = fragment.getView();
		if (view == null) {
			return;
		}

	}

	private Fragment getCurrentFragment() {
		// getItemAt returns the fragment the adapter has cached for this position, or null if none
		// has been created, which is why the caller checks for null.
		return mPagerAdapter.getItemAt(mPager.getCurrentItem());
	}

	/**
	 * Serves three fixed pages; the TITLES order must match createItem's cases: 0 users, 1
	 * pictures, 2 videos.
	 */
	private class NavigationAdapter extends CacheFragmentStatePagerAdapter {

		/**
		 * The titles are resolved from the activity's resources when the adapter is constructed.
		 */
		private final String TITLES[] = {
				getResources()
						.getText(R.string.search_username).toString(),
				getResources()
						.getText(R.string.search_pic).toString(),
				getResources()
						.getText(R.string.search_video).toString() };
		/**
		 * Starts at 0, so every created fragment gets arguments unless setScrollY is given a
		 * negative value.
		 */
		private int mScrollY;

		public NavigationAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setScrollY(int scrollY) {
			mScrollY = scrollY;
		}

		@Override
		protected android.support.v4.app.Fragment createItem(int position) {
			// Initialize fragments.
			// Please be sure to pass scroll position to each fragments using setArguments.
			android.support.v4.app.Fragment f;

			switch (position) {
			case 0:
				f = new ViewPagerTabSearchUserFragment();

				if (0 <= mScrollY) {
					Bundle args = new Bundle();
					// The user fragment receives the value under ARG_INITIAL_POSITION, while the
					// picture and video fragments use ARG_SCROLL_Y.
					args.putInt("ARG_INITIAL_POSITION", mScrollY);
					f.setArguments(args);
				}
				break;
			case 1:
				f = new ViewPagerTabSearchPhotoFragment();

				if (0 <= mScrollY) {
					Bundle args = new Bundle();
					args.putInt("ARG_SCROLL_Y", mScrollY);
					f.setArguments(args);
				}
				break;
			case 2:
				f = new ViewPagerTabSearchVideoFragment();

				if (0 <= mScrollY) {
					Bundle args = new Bundle();
					args.putInt("ARG_SCROLL_Y", mScrollY);
					f.setArguments(args);
				}
				break;
			default:
				// Positions outside 0..2 fall back to the user fragment; since getCount returns 3,
				// the pager asks only for 0..2.
				f = new ViewPagerTabSearchUserFragment();

				if (0 <= mScrollY) {
					Bundle args = new Bundle();
					args.putInt("ARG_INITIAL_POSITION", mScrollY);
					f.setArguments(args);
				}
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position above 2 would throw ArrayIndexOutOfBoundsException.
			return TITLES[position];
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a pending search from firing after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		// Both calls only request a collection; the runtime is free to ignore them.
		Runtime.getRuntime().gc();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * The slider and page-change callbacks are required by the implemented interfaces and do
	 * nothing here.
	 */
	@Override
	public void onSliderClick(BaseSliderView slider) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Returning false tells NavigationView not to show the tapped item as selected.
		return false;
	}
}
