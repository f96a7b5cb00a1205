/*
 * Loads a user's comments from the API and shows them in a list; tapping a comment opens the
 * commented video or image. onResume calls init_main, which runs get_usercomment_list on an
 * AsyncTask background thread and then listPopulate in onPostExecute on the UI thread, so the list
 * is built only after the download and parse finish. get_usercomment_list takes the user from
 * CommonData.PROFILVIEW_USERID, parses the XML reply and publishes rows through the static
 * CListViewItem. listPopulate shows either that list or the no-comments text.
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

public class ViewPagerTabUserCommentFragment extends BaseFragment
{
  public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
  /**
   * Static and shared by all instances; null means nothing to show, otherwise each row is a map
   * keyed lv_id, lv_url, lv_text, lv_date, lv_image_big, lv_commentable_id and
   * lv_commentable_type.
   */
  public static ArrayList<HashMap<String, String>> CListViewItem;
  public static String error_text;
  /**
   * Parallel per-comment arrays rebuilt on each successful load; the click handler reads the row
   * maps rather than these.
   */
  String[] item_commentable_id;
  String[] item_commentable_type;
  String[] item_date;
  String[] item_id;
  String[] item_image;
  String[] item_image_big;
  String[] item_text;
  /**
   * Set in onCreateView; listPopulate needs it.
   */
  View view = null;

  /**
   * Runs on a background thread; fills the item_* arrays and CListViewItem, or sets error_text on
   * a "fail" status and clears CListViewItem.
   */
  void get_usercomment_list()
  {
    String result = "";
    BufferedReader reader = null;
    try
    {
      URL url = new URL(CommonData.API_URL + "getUserComments/?user_id=" + CommonData.PROFILVIEW_USERID);
      Log.i(CommonData.TAG, "URL: " + url.toString());
      URLConnection connection = url.openConnection();
      reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      // The first line of the response is skipped
      reader.readLine().toString();
      // Lines are joined with no separator, so line breaks are dropped before parsing.
      while (true)
      {
        String line = reader.readLine();
        if (line == null)
        {
          break;
        }
        result = result + line;
      }
    }
    catch (MalformedURLException malformedURLException)
    {
      malformedURLException.printStackTrace();
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    finally
    {
      // The reader is closed in finally whether reading succeeded or failed.
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException closeException)
        {
          closeException.printStackTrace();
        }
      }
    }

    Log.i(CommonData.TAG, "Result: " + result);
    // On any network error the parse below gets an empty string; its failure is logged and the
    // list cleared, so no earlier profile's comments stay shown.
    try
    {
      XMLParser parser = new XMLParser();
      Document document = parser.getDomElement(result);
      // Status and any error message come from the first dict element.
      Element dictElement = (Element)document.getElementsByTagName("dict").item(0);
      String status = parser.getValue(dictElement, "status");
      NodeList data = document.getElementsByTagName("datum");
      // On "ok" the list is rebuilt and on "fail" it is cleared; any other status leaves
      // CListViewItem and error_text unchanged.
      if (status.equals("ok"))
      {
        item_id = new String[data.getLength()];
        item_image = new String[data.getLength()];
        item_image_big = new String[data.getLength()];
        item_text = new String[data.getLength()];
        item_date = new String[data.getLength()];
        item_commentable_id = new String[data.getLength()];
        item_commentable_type = new String[data.getLength()];
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        int count = 0;
        // count always equals i, so rows keep the order of the datum elements.
        for (int i = 0; i < data.getLength(); i++)
        {
          Element datum = (Element)data.item(i);
          item_id[count] = parser.getValue(datum, "id");
          // Image URLs are IMAGE_ROOT_URL, a slash, then the relative path from thumb_url, or from
          // image_url_hd for the large image.
          item_image[count] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(datum, "thumb_url");
          item_image_big[count] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(datum, "image_url_hd");
          item_text[count] = parser.getValue(datum, "content");
          item_date[count] = parser.getValue(datum, "created_at_label");
          item_commentable_id[count] = parser.getValue(datum, "commentable_id");
          item_commentable_type[count] = parser.getValue(datum, "commentable_type");
          // The same map goes to CustomCommentsListviewAdapter and is read back by the click
          // handler.
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("lv_id", item_id[count]);
          map.put("lv_url", item_image[count]);
          map.put("lv_text", item_text[count]);
          map.put("lv_date", item_date[count]);
          map.put("lv_image_big", item_image_big[count]);
          map.put("lv_commentable_id", item_commentable_id[count]);
          map.put("lv_commentable_type", item_commentable_type[count]);
          list.add(map);
          count++;
        }
        // An empty result becomes null so listPopulate shows the "no comments" text instead of an
        // empty list. The list is published only once complete.
        if (count == 0)
        {
          list = null;
        }
        CListViewItem = list;
      }
      if (status.equals("fail"))
      {
        // The message is read from the dict element, not from the error element.
        error_text = parser.getValue(dictElement, "message");
        CListViewItem = null;
      }
    }
    catch (Exception exception)
    {
      Log.e("Error x", String.valueOf(exception.getMessage()));
      CListViewItem = null;
    }
  }

  /**
   * Must run on the UI thread after get_usercomment_list; a tap reads the tapped row of the list
   * shown.
   */
  void listPopulate()
  {
    if (CListViewItem != null)
    {
      // Hides the no-comments text left visible by an earlier empty load.
      view.findViewById(R.id.txt_nocat).setVisibility(View.GONE);
      ListView listView = (ListView)view.findViewById(R.id.list_view2);
      CustomCommentsListviewAdapter adapter = new CustomCommentsListviewAdapter(getActivity(), CListViewItem);
      adapter.notifyDataSetChanged();
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
        {
          HashMap<String, String> item = (HashMap<String, String>)parent.getItemAtPosition(position);
          Log.i(CommonData.TAG, "item_id:" + item.get("lv_id"));
          // The detail screen gets a one-element list: the commented item's id and its large image
          // URL, starting at 0, plus this comment's id in DETAIL_COMMENT_ID.
          CommonData.DETAIL_IDS = new String[1];
          CommonData.DETAIL_URLS = new String[1];
          CommonData.DETAIL_START_POSITION = 0;
          CommonData.DETAIL_IDS[0] = item.get("lv_commentable_id");
          CommonData.DETAIL_URLS[0] = item.get("lv_image_big");
          CommonData.DETAIL_COMMENT_ID = item.get("lv_id");
          // Only the type "video" opens Video2Activity; every other value opens Image2Activity.
          if (item.get("lv_commentable_type").equals("video"))
          {
            Intent videoIntent = new Intent(getActivity(), Video2Activity.class);
            startActivity(videoIntent);
          }
          else
          {
            Intent imageIntent = new Intent(getActivity(), Image2Activity.class);
            startActivity(imageIntent);
          }
        }
      });
      listView.setOnScrollListener(new AbsListView.OnScrollListener()
      {
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }

        // Only logs the list's top edge, scroll state and first visible row; no scrolling behavior
        // depends on it.
        public void onScrollStateChanged(AbsListView absListView, int scrollState)
        {
          int top = absListView.getTop();
          Log.d(CommonData.TAG, "tmp_srcollY:" + top);
          Log.d(CommonData.TAG, "scrollState:" + scrollState);
          Log.d(CommonData.TAG, "getFirstVisiblePosition:" + absListView.getFirstVisiblePosition());
        }
      });
    }
    else
    {
      view.findViewById(R.id.txt_nocat).setVisibility(View.VISIBLE);
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    view = inflater.inflate(R.layout.fragment_listview_comment, container, false);
    return view;
  }

  public void onDestroy()
  {
    super.onDestroy();
    // Both calls only ask the runtime to collect garbage; neither forces a collection.
    Runtime.getRuntime().gc();
    System.gc();
  }

  void init_main()
  {
    // doInBackground runs off the UI thread for the network call; onPostExecute runs on the UI
    // thread, which listPopulate needs to touch views.
    new AsyncTask<Void, Void, Void>()
    {
      protected Void doInBackground(Void... params)
      {
        get_usercomment_list();
        return null;
      }

      protected void onPostExecute(Void result)
      {
        super.onPostExecute(result);
        listPopulate();
      }
    }
    .execute();
  }

  /**
   * Every resume, including returning from a detail screen, reloads the comments from the network.
   */
  public void onResume()
  {
    super.onResume();
    init_main();
  }
}
