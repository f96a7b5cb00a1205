/*
 * Loads the mission list from the API's getMissions endpoint and shows it in a ListView. onResume
 * calls init_main, whose AsyncTask runs get_mission_list off the UI thread and then listPopulate
 * on the UI thread, so the list is reloaded on every resume. get_mission_list fills static
 * parallel arrays and a list of row maps. The click handler reads those arrays by row position and
 * copies the chosen mission into CommonData before starting MissionInnerActivity. A scroll
 * listener slides MainActivity's header up or down and animates the content frame's top padding to
 * match.
 */
package com.renrivik.fernfahrer;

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
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewPagerTabCategoryFragment extends BaseFragment {
	
	public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
	
	View view = null;
	
	/**
	 * Parallel arrays: index i of each one holds a field of the i-th mission element. They are
	 * static, so every instance of this fragment shares them and they outlive any single instance.
	 */
	static String[] item_id,item_title,item_image,item_text,item_endtext,item_ended;
	/**
	 * Row data for the adapter; each map has the keys lv_name, lv_url, lv_text and lv_end. It is
	 * null before the first load and after an ok response with no missions, and listPopulate then
	 * shows the empty message.
	 */
	public static ArrayList<HashMap<String, String>> CListViewItem;
	/**
	 * Assigned only when the response status is "fail".
	 */
	public static String error_text; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept in a field because listPopulate later finds the list and the empty-text view
		// through it.
		view = inflater.inflate(R.layout.fragment_listview, container, false);

		return view;
	}

	/**
	 * Runs on the AsyncTask's worker thread because it does network I/O. Read errors are only
	 * printed, so the parser gets whatever text was read before the error, which may be empty.
	 */
	void get_mission_list() {
		BufferedReader br = null;
		String result = "";

		try {
			String sCurrentLine = "";

			URL url;
			URLConnection urlConn = null;
			url = new URL(CommonData.API_URL+"getMissions");
			Log.i(CommonData.TAG, "URL: "+url.toString());
			urlConn = url.openConnection();
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

			// the first line of the response is skipped
			br.readLine().toString();
			while ((sCurrentLine = br.readLine()) != null) {
				// Lines are joined with no separator, so the parser sees the response without its
				// line breaks.
				result += sCurrentLine;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		};
		
		Log.i(CommonData.TAG, "Result: "+result);
		
		Document doc;

		try {
			XMLParser xmlParser = new XMLParser();
			doc = xmlParser.getDomElement(result);
			// The first dict element is the root; status and message are read from it.
			Element rootElement = (Element) doc.getElementsByTagName("dict").item(0);
			String status = xmlParser.getValue(rootElement, "status");
			
			NodeList nl1 = doc.getElementsByTagName("mission");
			
			// Only a status of exactly "ok" rebuilds the arrays and the list. A "fail" status, or
			// any other value, leaves the data from the previous load in place.
			if(status.equals("ok")) {
				
				int len = 0;
				item_id  = new String[nl1.getLength()];
				item_title  = new String[nl1.getLength()];
				item_image  = new String[nl1.getLength()];
				item_text  = new String[nl1.getLength()];
				item_endtext  = new String[nl1.getLength()];
				item_ended  = new String[nl1.getLength()];
				CListViewItem = new ArrayList<HashMap<String, String>>();
				
				for (int i = 0; i < nl1.getLength(); i++) {
					Element e1 = (Element) nl1.item(i);
					// len is incremented once per pass, so it always equals i and the arrays line
					// up with the mission order.
					item_id[len] = xmlParser.getValue(e1, "id");
					item_title[len] = xmlParser.getValue(e1, "title");
					// The image URL is IMAGE_ROOT_URL, a slash and lead_image; for example, a
					// lead_image of "a.jpg" gives a URL ending in "/a.jpg".
					item_image[len] = CommonData.IMAGE_ROOT_URL+"/"+xmlParser.getValue(e1, "lead_image");
					item_text[len] = xmlParser.getValue(e1, "lead_text");
					item_endtext[len] = xmlParser.getValue(e1, "mission_end_labal");
					item_ended[len] = xmlParser.getValue(e1, "ended");
					
					// replace removes every occurrence and does not trim. For example, "Noch 3
					// Tage" becomes " 3 Tage", and "Kein limit" becomes an empty string.
					item_endtext[len] = item_endtext[len].replace("Noch", "");
					item_endtext[len] = item_endtext[len].replace("Kein limit", "");
					
					Log.d(CommonData.TAG, "item_endtext["+len+"]: "+item_endtext[len]);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("lv_name", item_title[len]);
					map.put("lv_url", item_image[len]);
					map.put("lv_text", item_text[len]);
					map.put("lv_end", item_endtext[len]);
					CListViewItem.add(map);					
					len++;
				}
				// An ok response with zero missions gives null rather than an empty list.
				if(len==0) {
					CListViewItem = null;
				}
			}
			
			if(status.equals("fail")) {
				// The message is read from the root dict element, not from the error element.
				error_text = xmlParser.getValue(rootElement, "message");
			}

		} catch (Exception e) {
			// Any exception here, such as a response with no dict element, is only logged.
			// listPopulate still runs afterwards with whatever CListViewItem holds.
			Log.e("Error x", String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Called from onPostExecute on the UI thread. The getActivity check skips binding when the
	 * fragment is no longer attached.
	 */
	void listPopulate() {
		
		if(CListViewItem!=null && getActivity()!=null) {
			TextView txt_nocat = (TextView) view.findViewById(R.id.txt_nocat);
			txt_nocat.setVisibility(View.GONE);
			ListView listView1 = (ListView) view.findViewById(R.id.list_view2);
			CustomMissionListviewAdapter listAdaptor = new CustomMissionListviewAdapter(getActivity(), CListViewItem);
			listAdaptor.notifyDataSetChanged();
			listView1.setAdapter(listAdaptor);
			
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, final View itemView, final int position,
					final long rowId) {
						
						// A row position indexes the arrays directly because the rows were added
						// in array order. An empty id or a value of 0 or less falls back to 1; for
						// example, "42" gives 42, while "0" or "" gives 1.
						if(item_id[position]!=null && !item_id[position].equals("")) {
						
							int id = Integer.parseInt(item_id[position]);
							if(id>0){
								CommonData.MISSION_INNER_ID = id;
								
							}else{
								CommonData.MISSION_INNER_ID = 1;
							}
						} else {
							CommonData.MISSION_INNER_ID = 1;
						}

						// The selection reaches MissionInnerActivity through static CommonData
						// fields, not intent extras, so they must be set before startActivity.
						CommonData.MISSION_INNER_NAME = item_title[position];
						CommonData.MISSION_INNER_IMAGE = item_image[position];
						
						CommonData.MISSION_INNER_TEXT = item_text[position];
						CommonData.MISSION_INNER_ENDTEXT = item_endtext[position];
						CommonData.MISSION_INNER_ENDED = item_ended[position];
						
						Intent intent = new Intent(getActivity(), MissionInnerActivity.class);
						startActivity(intent);							
				}
			});
			
			listView1.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					
					// getTop is only logged.
					int tmp_srcollY = view.getTop();	
					
					Log.d(CommonData.TAG, "tmp_srcollY:"+tmp_srcollY);
					Log.d(CommonData.TAG, "scrollState:"+scrollState);
					Log.d(CommonData.TAG, "getFirstVisiblePosition:"+view.getFirstVisiblePosition());
					
					// When the list has scrolled past its first row, the header moves up by the
					// toolbar height.
					if(view.getFirstVisiblePosition()>0) {
						
						final float translationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
						final float toolbarHeight = MainActivity.mToolbarView.getHeight();
						
						// The empty branch means the header is already fully hidden, so no
						// animation is started.
						if (translationY == -toolbarHeight) {
							
						} else {
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(-toolbarHeight).setDuration(200).start();	
							
							// Top padding shrinks from the full header height to 0 over the same
							// 200 ms as the header. For example, a height of 300 at
							// interpolatedTime 0.5 gives padding 150.
							Animation a = new Animation() {
								@Override
							    protected void applyTransformation(float interpolatedTime, Transformation t) {
							    	
							        final ViewGroup.LayoutParams lp = MainActivity.PcontentFrame.getLayoutParams();
							        
							    	MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height - MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
							    	MainActivity.PcontentFrame.setLayoutParams(lp);
							    	
							    }
							};

							a.setDuration(200);
							MainActivity.PcontentFrame.startAnimation(a);
						}					
					}
					
					// Back at the first row, the header returns to translation 0 and the padding
					// grows from 0 back to the header height.
					if(view.getFirstVisiblePosition()==0) {
						final float translationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
						if (translationY!=0){
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(0).setDuration(200).start();	
						
							Animation a = new Animation() {
							    @Override
							    protected void applyTransformation(float interpolatedTime, Transformation t) {
							    	
							        final ViewGroup.LayoutParams lp = MainActivity.PcontentFrame.getLayoutParams();
							        
							    	// For example, a height of 300 at interpolatedTime 0.25 gives
							    	// padding 75.
							    	MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
							    	MainActivity.PcontentFrame.setLayoutParams(lp);
							    }
							};

							a.setDuration(200);
							MainActivity.PcontentFrame.startAnimation(a);
							
						}
					}
					
				}	
				// Left empty: the header reacts only to scroll state changes, not to every scroll
				// frame.
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});		
		} else { 
			// Reached when there is no data or no activity; the empty message is shown in place of
			// the list.
			TextView txt_nocat = (TextView) view.findViewById(R.id.txt_nocat);
			txt_nocat.setVisibility(View.VISIBLE);	
		} 
		
				
	}	
	
	void init_main() {
		// Each call starts a new task; earlier tasks are not cancelled.
		new AsyncTask<Void, Void, Void>() {	
			@Override
			protected Void doInBackground(Void... params) {				
				get_mission_list();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				listPopulate();
			}
		}.execute();	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		init_main();
	}
}
