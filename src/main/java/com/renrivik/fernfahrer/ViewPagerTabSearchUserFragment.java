/*
 * Shows a tappable list of usernames taken from SearchActivity's user arrays, filtered by
 * SearchActivity.KEYWORD, and opens ProfilViewActivity for the tapped user. onCreateView inflates
 * the layout and stores the view and activity in static fields. onResume calls init_main, which
 * calls the static listPopulate. listPopulate posts work to the UI thread that rebuilds
 * SearchActivity.CListViewItem_USER and the filtered_* arrays, which the click listener later
 * reads by row position.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewPagerTabSearchUserFragment  extends BaseFragment {
	public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
	/**
	 * Set in onCreateView and read by listPopulate, so listPopulate needs a fragment whose view
	 * has already been inflated.
	 */
	static View view;
	static Activity activity;
	public static String error_text;

	/**
	 * Parallel arrays sized to all users but filled only up to the match count; list row n maps to
	 * index n because matches are stored in the same order they are added to CListViewItem_USER.
	 */
	static int[] filtered_user_id;
	static String[] filtered_user_username;
	static String[] filtered_user_like;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_listview, container, false);
		activity = getActivity();
		
		view.findViewById(R.id.txt_nocat).setVisibility(View.GONE);
		
		return view;
	}
	
	
	static void listPopulate(){

		view.findViewById(R.id.txt_nocat).setVisibility(View.GONE);
		
		if(activity!=null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    // A fresh list each call, so rows from an earlier keyword never carry over.
				    SearchActivity.CListViewItem_USER = new ArrayList<String>();
				    
					if(SearchActivity.user_id != null){
				    	
						filtered_user_id = new int[SearchActivity.user_id.length];
				    	filtered_user_username = new String[SearchActivity.user_id.length];
				    	filtered_user_like = new String[SearchActivity.user_id.length];
				    	
						if(SearchActivity.KEYWORD.length()>0){
							// The stripped keyword is written back to SearchActivity.KEYWORD, so
							// later calls start from it; usernames get the same treatment, and
							// Pattern.quote makes regex characters in the keyword match literally
							// as a substring.
							SearchActivity.KEYWORD = CommonFunctions.removeDiacriticalMarks(SearchActivity.KEYWORD);
							// Filter users by keyword
					    	int tmp_index2= 0;
							for(int i=0;i<SearchActivity.user_id.length;i++){
								
								Pattern pattern = Pattern.compile(Pattern.quote(SearchActivity.KEYWORD.toLowerCase()));
								Matcher matcher = pattern.matcher(CommonFunctions.removeDiacriticalMarks(SearchActivity.user_username[i].toLowerCase()));
								// Only matches advance tmp_index2; with four users where the
								// second and fourth match, they land at indices 0 and 1.
								if(matcher.find()){
									
						    		filtered_user_id[tmp_index2] = SearchActivity.user_id[i];
						    		filtered_user_username[tmp_index2] = SearchActivity.user_username[i];
						    		filtered_user_like[tmp_index2] = SearchActivity.user_like[i];
						    		
						    		tmp_index2++;
						    		SearchActivity.CListViewItem_USER.add(SearchActivity.user_username[i]);
								}
								
							}
						}else{
							// With an empty keyword every user is copied in order, and tmp_index2
							// always equals i.
							int tmp_index2= 0;
							for(int i=0;i<SearchActivity.user_id.length;i++){
								
								filtered_user_id[i] = SearchActivity.user_id[tmp_index2];
					    		filtered_user_username[i] = SearchActivity.user_username[tmp_index2];
					    		filtered_user_like[i] = SearchActivity.user_like[tmp_index2];
					    		
					    		SearchActivity.CListViewItem_USER.add(SearchActivity.user_username[tmp_index2]);
					    		tmp_index2++;
							}
						}
						
					}
				    
				    if(SearchActivity.CListViewItem_USER != null){
					     ListView list=(ListView) view. findViewById(R.id.list_view2);
					     ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.item_white, SearchActivity.CListViewItem_USER);
					     adapter.notifyDataSetChanged();
					     list.setAdapter(adapter);
					     list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Integer.parseInt throws NumberFormatException if the like value is not
						// an integer string; the fields are set before startActivity so they are
						// in place when the profile screen starts.
						CommonData.PROFILVIEW_USERID = filtered_user_id[position];
						CommonData.PROFILVIEW_USERNAME = filtered_user_username[position];
						CommonData.PROFILVIEW_USERLIKE = Integer.parseInt(filtered_user_like[position]);
						CommonData.PROFILVIEW_FROM = 2;
						
						Intent intent = new Intent(activity, ProfilViewActivity.class);
						activity.startActivity(intent);
						
						Log.d(CommonData.TAG, filtered_user_id[position]+" ");
						Log.d(CommonData.TAG, filtered_user_username[position]);
					     }
					});
				    }else{
				    	view.findViewById(R.id.txt_nocat).setVisibility(View.VISIBLE);
				    }
				    
				}
			});
		}
	}

	/**
	 * Hides the no-results text before the list is rebuilt.
	 */
	void init_main(){
		view.findViewById(R.id.txt_nocat).setVisibility(View.GONE);
		 
		listPopulate();
	}
	
	
	@Override
	public void onResume() {		
		super.onResume();

		init_main();
	}
}
