/*
 * Shows search-result videos as a staggered grid of thumbnail URLs, filtered by the keyword
 * against video descriptions, and opens Video2Activity on a tap. onCreateView and onResume both
 * attach the ObservableScrollView to the host activity when it implements
 * ObservableScrollViewCallbacks, restoring ARG_SCROLL_Y after layout. onResume then calls
 * init_main, which calls the static listPopulate. listPopulate, on the UI thread, rebuilds
 * SearchActivity.CListViewItem_VIDEO and the filtered_* arrays. The click handler hands the
 * matched ids and image URLs to the detail screen through CommonData.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewPagerTabSearchVideoFragment extends BaseFragment {
	public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_gallryview, container, false);
		activity = getActivity();
		
        // Initializes the image loader held by ViewPagerTabNewFragment with a default
        // configuration built from this fragment's context, before any grid is populated.
        ViewPagerTabNewFragment.imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		
		// ObservableScrollViewCallbacks
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        final Activity parentActivity = getActivity();
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified offset after layout
            Bundle args = getArguments();
            // The offset is applied from a global layout listener, after the scroll view has been
            // laid out; the bundle may lack the key, in which case nothing is scrolled.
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

            // The host activity receives the scroll callbacks, so it can react to this fragment's
            // scrolling.
            scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }
        
		return view;
	}
	
	
	static void listPopulate(){
		if(activity!=null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Skips all work when listPopulate runs before any onCreateView has stored a
					// view.
					if(ViewPagerTabSearchVideoFragment.view != null){
					
				    SearchActivity.CListViewItem_VIDEO = new ArrayList<String>();
				    if(SearchActivity.video_id != null){
				    	// Sized to all videos; matches fill from index 0, leaving the tail null
				    	// when the keyword excludes some.
				    	filtered_video_id = new String[SearchActivity.video_id.length];
				    	filtered_video_url = new String[SearchActivity.video_id.length];
				    	filtered_video_iurl = new String[SearchActivity.video_id.length];
				    	filtered_video_desc = new String[SearchActivity.video_id.length];
				    	
						if(SearchActivity.KEYWORD.length()>0){
							SearchActivity.KEYWORD = CommonFunctions.removeDiacriticalMarks(SearchActivity.KEYWORD);
							// Filter videos by keyword
					    	int tmp_index1= 0;
					    	int tmp_index2= 0;
							// tmp_index1 always equals i; tmp_index2 counts matches. Example: five
							// videos whose second and fourth descriptions match give filtered
							// entries at 0 and 1 and two URLs in CListViewItem_VIDEO.
							for(int i=0;i<SearchActivity.video_id.length;i++){
								
								Pattern pattern = Pattern.compile(Pattern.quote(SearchActivity.KEYWORD.toLowerCase()));
								Matcher matcher = pattern.matcher(CommonFunctions.removeDiacriticalMarks(SearchActivity.video_desc[tmp_index1].toLowerCase()));
								if(matcher.find()){
									
									filtered_video_id[tmp_index2] = Integer.toString(SearchActivity.video_id[tmp_index1]);
									filtered_video_url[tmp_index2] = SearchActivity.video_url[tmp_index1];
									filtered_video_iurl[tmp_index2] = SearchActivity.video_iurl[tmp_index1];
									filtered_video_desc[tmp_index2] = SearchActivity.video_desc[tmp_index1];
									tmp_index2++;
						    		
						    		// Grid items are the thumbnail URLs, the same strings kept in
						    		// filtered_video_iurl, so grid position n and filtered index n
						    		// refer to one video.
						    		SearchActivity.CListViewItem_VIDEO.add(SearchActivity.video_iurl[tmp_index1]);
								}
								tmp_index1++;
								
							}
						}else{
							// An empty keyword copies every video in order.
							int tmp_index1= 0;
							for(int i=0;i<SearchActivity.video_id.length;i++){
								
								filtered_video_id[i] = Integer.toString(SearchActivity.video_id[tmp_index1]);
								filtered_video_url[i] = SearchActivity.video_url[tmp_index1];
								filtered_video_iurl[i] = SearchActivity.video_iurl[tmp_index1];
								filtered_video_desc[i] = SearchActivity.video_desc[tmp_index1];
					    		
								SearchActivity.CListViewItem_VIDEO.add(SearchActivity.video_iurl[tmp_index1]);
								tmp_index1++;
							}
						}
						
					}
				    
				    if(SearchActivity.CListViewItem_VIDEO != null){
				    	
				    	final StaggeredGridView gridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
				    	
				    	// The adapter gets the URL list; android.R.layout.simple_list_item_1 is
				    	// passed as the resource id.
				    	GalleryAdapter gridAdapter = new GalleryAdapter(activity, android.R.layout.simple_list_item_1, SearchActivity.CListViewItem_VIDEO);
				    	gridAdapter.notifyDataSetChanged();
					     
				    	gridView.setAdapter(gridAdapter);
					     
				    	// Arrays.copyOf trims the filtered arrays to the match count, dropping the
				    	// null tail; five videos with two matches give arrays of length two.
				    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Start Detail activity
							CommonData.DETAIL_START_POSITION = position;
							// The detail screen receives the matches of the filtered arrays and the
							// tapped position, so it can page through the matches.
							CommonData.DETAIL_IDS = Arrays.copyOf(filtered_video_id, SearchActivity.CListViewItem_VIDEO.size());
							CommonData.DETAIL_URLS = Arrays.copyOf(filtered_video_iurl, SearchActivity.CListViewItem_VIDEO.size());
							Intent intent = new Intent(activity, Video2Activity.class);
							activity.startActivity(intent);
						     }
						});
				    }
					}
				}
			});
		}
	}

	void init_main(){
		listPopulate();
	}
	
	
	@Override
	public void onResume() {		
        super.onResume();
		// ObservableScrollViewCallbacks
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        final Activity parentActivity = getActivity();
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified offset after layout
            Bundle args = getArguments();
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
        
		// Rebuilds the grid on every resume, so it reflects the current keyword.
		init_main();
	}
	
	/**
	 * Static, so all instances share one activity, one view and one set of filtered arrays.
	 */
	static Activity activity;

	/**
	 * Parallel arrays indexed like the grid, filled in listPopulate.
	 */
	static String[] filtered_video_id;
	static String[] filtered_video_url;
	static String[] filtered_video_iurl;
	static String[] filtered_video_desc;

	static View view;
	public static String error_text;
}
