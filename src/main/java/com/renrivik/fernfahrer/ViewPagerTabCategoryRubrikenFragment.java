/*
 * Loads the category list from the API's getCategories endpoint and shows it in a ListView.
 * onResume calls init_main, whose AsyncTask runs get_categoty_list off the UI thread and then
 * listPopulate on the UI thread. get_categoty_list fills static id, title and image arrays plus
 * row maps. The click handler copies the chosen category into CommonData and starts
 * CategoryInnerActivity. A scroll listener hides or shows MainActivity's header and animates the
 * content frame padding to match.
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

public class ViewPagerTabCategoryRubrikenFragment extends BaseFragment {

	public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
		
	View view = null;
	
	/**
	 * Only item_id, item_title and item_image are filled; index i holds the i-th category element.
	 * Being static, they are shared by every instance of this fragment.
	 */
	static String[] item_id,item_title,item_image,item_text,item_endtext;
	/**
	 * Each row map has only the keys lv_name and lv_url. It is null before the first load or when
	 * an ok response has no categories.
	 */
	public static ArrayList<HashMap<String, String>> CListViewItem;
	public static String error_text; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Stored so that listPopulate can find child views after the load finishes.
		view = inflater.inflate(R.layout.fragment_listview, container, false);

		return view;
	}
	
	/**
	 * Does network I/O, so it is called only from doInBackground. Read errors are printed and the
	 * partial or empty text still goes to the parser.
	 */
	void get_categoty_list() {
		BufferedReader br = null;
		String result = "";

		try {
			String sCurrentLine = "";

			URL url;
			URLConnection urlConn = null;
			url = new URL(CommonData.API_URL+"getCategories");
			Log.i(CommonData.TAG, "URL: "+url.toString());
			urlConn = url.openConnection();
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

			// the first line of the response is skipped
			br.readLine().toString();
			while ((sCurrentLine = br.readLine()) != null) {
				// Lines are concatenated with no separator.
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
		
		Document doc;

		try {
			XMLParser xmlParser = new XMLParser();
			doc = xmlParser.getDomElement(result);
			Element rootElement = (Element) doc.getElementsByTagName("dict").item(0);
			String status = xmlParser.getValue(rootElement, "status");
			
			NodeList nl1 = doc.getElementsByTagName("category");
			
			// Only a status of exactly "ok" replaces the arrays and the list; any other status
			// keeps the data from the previous load.
			if(status.equals("ok")) {
				
				int len = 0;
				item_id  = new String[nl1.getLength()];
				item_title  = new String[nl1.getLength()];
				item_image  = new String[nl1.getLength()];
				CListViewItem = new ArrayList<HashMap<String, String>>();
				
				for (int i = 0; i < nl1.getLength(); i++) {
					Element e1 = (Element) nl1.item(i);
					item_id[len] = xmlParser.getValue(e1, "id");
					item_title[len] = xmlParser.getValue(e1, "title");
					// For example, a lead_image of "b.png" gives IMAGE_ROOT_URL + "/b.png".
					item_image[len] = CommonData.IMAGE_ROOT_URL+"/"+xmlParser.getValue(e1, "lead_image");
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("lv_name", item_title[len]);
					map.put("lv_url", item_image[len]);
					CListViewItem.add(map);					
					len++;
				}
				// Zero category elements gives null, which listPopulate turns into the empty
				// message.
				if(len==0) {
					CListViewItem = null;
				}
			}
			
			if(status.equals("fail")) {
				// Reads message from the root dict element.
				error_text = xmlParser.getValue(rootElement, "message");
			}

		} catch (Exception e) {
			// Parse failures are only logged; listPopulate still runs afterwards with the current
			// CListViewItem.
			Log.e("Error x", String.valueOf(e.getMessage()));
		}
	}	
	
	void listPopulate() {
		
		// Binding needs both data and an attached activity; otherwise the else branch shows
		// txt_nocat.
		if(CListViewItem!=null && getActivity()!=null) {
			TextView txt_nocat = (TextView) view.findViewById(R.id.txt_nocat);
			txt_nocat.setVisibility(View.GONE);
			ListView listView1 = (ListView) view.findViewById(R.id.list_view2);
			CustomListviewAdapter listAdaptor = new CustomListviewAdapter(getActivity(), CListViewItem);
			listAdaptor.notifyDataSetChanged();
			listView1.setAdapter(listAdaptor);
			
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, final View itemView, final int position,
					final long rowId) {
						
						// For example, "7" gives 7, while "", "0" or "-3" give the fallback id 1.
						if(item_id[position]!=null && !item_id[position].equals("")) {
						
							int id = Integer.parseInt(item_id[position]);
							if(id>0){
								CommonData.CATEGORY_INNER_ID = id;
								
							}else{
								CommonData.CATEGORY_INNER_ID = 1;
							}
						} else {
							CommonData.CATEGORY_INNER_ID = 1;
						}

						// Name and image travel to CategoryInnerActivity through static CommonData
						// fields, which are set before the activity starts.
						CommonData.CATEGORY_INNER_NAME = item_title[position];
						CommonData.CATEGORY_INNER_IMAGE = item_image[position];
						
						Intent intent = new Intent(getActivity(), CategoryInnerActivity.class);
						startActivity(intent);							
				}
			});
			
			listView1.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					
					int tmp_srcollY = view.getTop();	
					
					Log.d(CommonData.TAG, "tmp_srcollY:"+tmp_srcollY);
					Log.d(CommonData.TAG, "scrollState:"+scrollState);
					Log.d(CommonData.TAG, "getFirstVisiblePosition:"+view.getFirstVisiblePosition());
					
					// Past the first row, the header is translated up by the toolbar height unless
					// it is already there.
					if(view.getFirstVisiblePosition()>0) {
						
						final float translationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
						final float toolbarHeight = MainActivity.mToolbarView.getHeight();
						
						if (translationY == -toolbarHeight) {
							
						} else {
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(-toolbarHeight).setDuration(200).start();	
							
							Animation a = new Animation() {
								@Override
							    protected void applyTransformation(float interpolatedTime, Transformation t) {
							    	
							           final ViewGroup.LayoutParams lp = MainActivity.PcontentFrame.getLayoutParams();
							        
							    	// Padding runs from the header height down to 0 over 200 ms,
							    	// matching the header animation. For example, a height of 200
							    	// at interpolatedTime 0.75 gives 50.
							    	MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height - MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
							    	MainActivity.PcontentFrame.setLayoutParams(lp);
							    	
							    }
							};

							a.setDuration(200);
							MainActivity.PcontentFrame.startAnimation(a);
						}					
					}
					
					// At the first row, the header goes back to 0 if it was moved.
					if(view.getFirstVisiblePosition()==0) {
						final float translationY = ViewHelper.getTranslationY(MainActivity.mHeaderView);
						if (translationY!=0){
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).cancel();
							ViewPropertyAnimator.animate(MainActivity.mHeaderView).translationY(0).setDuration(200).start();	
						
							Animation a = new Animation() {
							    @Override
							    protected void applyTransformation(float interpolatedTime, Transformation t) {
							    	
							        final ViewGroup.LayoutParams lp = MainActivity.PcontentFrame.getLayoutParams();
							        
							    	// For example, a height of 200 at interpolatedTime 0.5 gives
							    	// 100.
							    	MainActivity.PcontentFrame.setPadding(0, (int) (MainActivity.PimgHeader.getLayoutParams().height * interpolatedTime), 0, 0);
							    	MainActivity.PcontentFrame.setLayoutParams(lp);
							    }
							};

							a.setDuration(200);
							MainActivity.PcontentFrame.startAnimation(a);
							
						}
					}
					
				}	
				// No per-frame work; only state changes move the header.
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});		
		} else { 
			TextView txt_nocat = (TextView) view.findViewById(R.id.txt_nocat);
			txt_nocat.setVisibility(View.VISIBLE);	
		} 
		
				
	}	
	
	void init_main() {
		// A new task runs on every call, so each resume fetches the categories again.
		new AsyncTask<Void, Void, Void>() {	
			@Override
			protected Void doInBackground(Void... params) {				
				get_categoty_list();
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
