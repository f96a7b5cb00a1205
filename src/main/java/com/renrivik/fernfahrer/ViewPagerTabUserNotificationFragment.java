/*
 * Fetches a user's notifications from the server and lists them, opening an image or video screen
 * when one is tapped. onResume starts init_main's background task, which runs
 * get_notification_list to download the XML and parse it into per-field arrays and the static
 * CListViewItem list of maps. onPostExecute then calls listPopulate on the main thread, which
 * binds that list or shows the empty text. onCreateView only inflates the layout, so loading
 * begins at the first onResume.
 */
package com.renrivik.fernfahrer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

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

public class ViewPagerTabUserNotificationFragment extends BaseFragment {

	/**
	 * Parallel arrays filled at the same index for each notification element; the rows are built
	 * from the copies put into the maps.
	 */
	String[] item_id;
	String[] item_image;
	String[] item_image_big;
	String[] item_text;
	String[] item_date;
	String[] item_username;
	String[] item_read;
	String[] item_type;
	String[] item_comment_id;
	
	public static String error_text;
	/**
	 * Static, so all instances share it. Each map is one row keyed lv_id, lv_url, lv_text,
	 * lv_date, lv_username, lv_read, lv_image_big, lv_type and lv_comment_id; null means nothing
	 * to show.
	 */
	public static ArrayList<HashMap<String, String>> CListViewItem;
	public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
	View view = null;
	
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) { 
		// Kept in a field because listPopulate looks up the list and the empty text in it after
		// the load.
		view = inflater.inflate(R.layout.fragment_listview_comment,
				container, false);

		return view; 
	} 

//Main Function - loads the notifications from the server
  void get_notification_list(){

		// Connection
		String kelime = "",str_result = "";
		BufferedReader CevapOku = null;
		
      try {
          URL mAnaURL = new URL(CommonData.API_URL + "getNotifications/?user_id="+CommonData.PROFILVIEW_USERID);
          Log.i(CommonData.TAG, "URL: " + mAnaURL.toString());
          URLConnection uc = mAnaURL.openConnection();
          CevapOku = new BufferedReader(new InputStreamReader(uc.getInputStream()));
          
          // the first line is skipped
          CevapOku.readLine().toString();
          // Line breaks are dropped as lines are joined. An empty reply makes the skipped first
          // readLine return null and its toString throw NullPointerException, which the last catch
          // takes, leaving str_result empty.
          while ((kelime = CevapOku.readLine()) != null) {
          	str_result += kelime;
          }

      } catch (MalformedURLException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          // Closing in finally releases the stream on both the success path and the error paths.
          if (CevapOku != null) try {
              CevapOku.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
      Log.i(CommonData.TAG, "Result: "+ str_result);

      //Initizalization
      //---------------------------------------------
		try{
			XMLParser parser = new XMLParser();
  	          
		    Document doc = parser.getDomElement(str_result);
		    NodeList nl; 
		    
		    // The status and message come from the first dict element of the reply.
		    NodeList nl_dict = doc.getElementsByTagName("dict");
		    Element e_d = (Element) nl_dict.item(0);
		    String status=parser.getValue(e_d, "status");
		    nl = doc.getElementsByTagName("notification");
		    
		    // Any status other than "ok", or a failed load, clears CListViewItem, so no old
		    // notifications stay shown. The list is published only once complete.
		    if(status.equals("ok")){
			    
				    // Every array is sized to the count of notification elements and filled at the
				    // same index as the row map.
				    item_id = new String[nl.getLength()];
				    item_image = new String[nl.getLength()];
				    item_image_big = new String[nl.getLength()];
				    item_text = new String[nl.getLength()];
				    item_date = new String[nl.getLength()];
				    item_username = new String[nl.getLength()];
				    item_read = new String[nl.getLength()];
				    item_type = new String[nl.getLength()];
				    item_comment_id = new String[nl.getLength()];
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					
				    int number_record = 0;
				    
				    for(int i=0;i<nl.getLength();i++){
				        Element e1 = (Element) nl.item(i);
				        item_id[number_record] = parser.getValue(e1, "media_id");
				        // Paths are joined to IMAGE_ROOT_URL with a slash; e.g. a thumb_url of
				        // a.jpg gives IMAGE_ROOT_URL + "/a.jpg".
				        item_image[number_record] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(e1, "thumb_url");
				        item_image_big[number_record] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(e1, "image_url_hd");
				        item_text[number_record] = parser.getValue(e1, "content");
				        item_date[number_record] = parser.getValue(e1, "created_at_label");
				        item_username[number_record] = parser.getValue(e1, "username");
				        item_read[number_record] = parser.getValue(e1, "read");
				        item_type[number_record] = parser.getValue(e1, "type");
				        item_comment_id[number_record] = parser.getValue(e1, "comment_id");
				        
				        HashMap<String, String> map = new HashMap<String, String>();

				        // lv_url holds the thumbnail and lv_image_big the HD image; the click
				        // handler reads lv_id, lv_image_big, lv_comment_id and lv_type.
				        map.put("lv_id", item_id[number_record]);
				    	map.put("lv_url", item_image[number_record]);
				      	map.put("lv_text", item_text[number_record]);
				      	map.put("lv_date", item_date[number_record]);
				      	map.put("lv_username", item_username[number_record]);
				      	map.put("lv_read", item_read[number_record]);
				      	map.put("lv_image_big", item_image_big[number_record]);
				      	map.put("lv_type", item_type[number_record]);
				      	map.put("lv_comment_id", item_comment_id[number_record]);

				    	list.add(map);
				    	number_record++;
				    }
				    
				    // An ok reply with zero notifications publishes null, so the empty text shows
				    // instead of an empty list.
				    if(number_record > 0){
				    }else{
				    	list = null;
				    }
				    CListViewItem = list;
				    
		    }
		    // A status that is neither ok nor fail changes nothing here, so CListViewItem keeps
		    // its previous contents.
		    if(status.equals("fail")){
		    	 // The message comes from the dict element, not from the error element.
		    	 error_text = parser.getValue(e_d, "message");
		    	 CListViewItem = null;
		    }
		    
		}  catch (Exception e2) {
			
			Log.e("Error x", String.valueOf(e2.getMessage()));
			// Parse errors also clear the shared list; String.valueOf copes with a null exception
			// message.
			CListViewItem = null;
		}


  }

  /**
   * Runs on the main thread from onPostExecute and builds a new adapter over CListViewItem each
   * time, so each reload replaces the whole list.
   */
  void listPopulate(){
	  
		if(CListViewItem != null){
    		view.findViewById(R.id.txt_nocat).setVisibility(View.GONE);
    		ListView listView = (ListView) view.findViewById(R.id.list_view2);
    		
      		CustomNotificationListviewAdapter adapter = new CustomNotificationListviewAdapter(getActivity(),CListViewItem);
      		adapter.notifyDataSetChanged();
    		
      		listView.setAdapter(adapter);
    		
	        //ListView
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	            
	            // The detail screen gets a one-item list with start position 0, holding only the
	            // tapped notification's media id and HD URL.
	            CommonData.DETAIL_IDS = new String[1];
	            CommonData.DETAIL_URLS = new String[1];
	            CommonData.DETAIL_START_POSITION = 0;
	            
	            HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
	            CommonData.DETAIL_IDS[0] = item.get("lv_id");
	            CommonData.DETAIL_URLS[0] = item.get("lv_image_big");
	            CommonData.DETAIL_COMMENT_ID = item.get("lv_comment_id");
	            
	            // Only video_like and video_comment open Video2Activity; every other type opens
	            // Image2Activity.
	            if(item.get("lv_type").equals("video_like") || item.get("lv_type").equals("video_comment")){
            		Intent i = new Intent(getActivity(), Video2Activity.class);
		            startActivity(i);
	            }else{
            		Intent i = new Intent(getActivity(), Image2Activity.class);
		            startActivity(i);
	            }
	            
	            }
	        });  
	        
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        
            	@Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                	// Only logs the list's top within its parent, the scroll state and the first
                	// visible position; nothing else changes.
                	int tmp_srcollY = view.getTop();
                	Log.d(CommonData.TAG, "tmp_srcollY:"+tmp_srcollY);
                	Log.d(CommonData.TAG, "scrollState:"+scrollState);
                	Log.d(CommonData.TAG, "getFirstVisiblePosition:"+view.getFirstVisiblePosition());
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
	        
		}else{
				view.findViewById(R.id.txt_nocat).setVisibility(View.VISIBLE);
		}
  }
  
  /**
   * get_notification_list does the network and parsing work in the background; listPopulate waits
   * for onPostExecute because it touches views.
   */
  void init_main(){
	//Main ASync
  	new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
			get_notification_list();
			return null;
		}

	  @Override
	  protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listPopulate();
	  }
	}.execute((Void[])null);
  }

  @Override
  public void onResume() {
		super.onResume();
		// Each resume reloads the notifications and rebuilds the list.
		init_main();
	}

}
