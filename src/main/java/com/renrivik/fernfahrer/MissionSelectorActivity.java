/*
 * Lets the user mark missions over the photo in CommonData.taken_photo, then moves on to
 * DescriptionSelectorActivity. When CheckInternet is true, onCreate shows the photo, sets up the
 * toolbar and starts a single background load. In that load, get_mission_list downloads and parses
 * getMissions on a worker thread and keeps only missions whose ended field is "0". onPostExecute
 * then calls listPopulate to bind those rows. Tapping the toolbar's next button reads the marks
 * from CommonData.LISTVIEW_ITEM_HELPER, indexed like item_id, and stores the chosen ids in
 * CommonData.LISTVIEW_SELECTED_MISSION before starting the next screen.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class MissionSelectorActivity extends AppCompatActivity {

    Display display;
    /**
     * Static reference to this activity, set in onCreate only when a connection is present;
     * otherwise it keeps whatever value it held before.
     */
    public static Activity fa;
    CommonFunctions CF;
    /**
     * Static, so it outlives this instance; the next button handler reads it and tolerates null
     * before the first ok load.
     */
    public static String[] item_id;
    String[] item_title;
    String[] item_image;
    String[] item_text;
    String[] item_endtext;
    String[] item_ended;
    /**
     * Rows for missions whose ended field is "0" only; null when none qualify, which makes
     * listPopulate show txt_nocat.
     */
    ArrayList<HashMap<String, String>> CListViewItem;
    String error_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_selector);

        // The list is loaded once here, not in onResume, so returning to this screen does not
        // reload it.
        if(CommonFunctions.CheckInternet(MissionSelectorActivity.this))
        {
            fa = this;
            CF = new CommonFunctions();

            View ui_container = findViewById(R.id.view_container);
            CF.setupUI(ui_container, MissionSelectorActivity.this);
            init();
            init_toolbar();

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
    }

    void init_toolbar(){
        Display display = getWindowManager().getDefaultDisplay();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView search_i = (ImageView)findViewById(R.id.toolbar_serach);
        ImageView logo_i = (ImageView)findViewById(R.id.toolbar_logo);
        final ImageView menu_i = (ImageView)findViewById(R.id.toolbar_menu);

        // The search slot is reused as the next button.
        search_i.setImageResource(R.drawable.next);
        search_i.setVisibility(View.VISIBLE);
        search_i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent j = null;
                // Both selection strings are cleared first, so a tap with nothing marked leaves
                // them empty and does not carry over a choice from an earlier tap.
                CommonData.LISTVIEW_SELECTED_CATEGORIES = "";
                CommonData.LISTVIEW_SELECTED_MISSION = "";

                // The first pass only counts marks so that tmp can be sized exactly; an entry of 1
                // in LISTVIEW_ITEM_HELPER at index i counts mission i as chosen.
                int selected = 0;
                // item_id is null until a successful "ok" load; a tap before that selects nothing.
                for(int i=0;item_id!=null && i<item_id.length;i++)
                {
                    if(CommonData.LISTVIEW_ITEM_HELPER[i]==1)
                    {
                        Log.d(CommonData.TAG, "SELECTED CATEGORY: " + item_title[i]);
                        selected++;
                    }
                }

                if(selected>0)
                {
                    String[] tmp = new String[selected];

                    int currPos = 0;
                    // The second pass copies the chosen ids in list order; with ids "4", "7", "9"
                    // and marks 1, 0, 1, tmp becomes {"4", "9"}.
                    for(int i=0;i<item_id.length;i++)
                    {
                        if(CommonData.LISTVIEW_ITEM_HELPER[i]==1)
                        {
                            tmp[currPos] = item_id[i];
                            currPos++;
                        }
                    }

                    // tmp and a comma separator are passed to CommonFunctions.implodeArray, and
                    // its result becomes the selected mission string.
                    CommonData.LISTVIEW_SELECTED_MISSION = CommonFunctions.implodeArray(tmp, ",");



                    Log.d(CommonData.TAG, "OK");

                    j = new Intent(MissionSelectorActivity.this, DescriptionSelectorActivity.class);
                    startActivity(j);
                }
                else
                {
                    Log.d(CommonData.TAG, "NEM OK");
                    // With nothing marked, no screen is started and the user only sees the
                    // please-choose message.
                    Toast.makeText(MissionSelectorActivity.this, getResources().getText(R.string.photo_please_choose), Toast.LENGTH_LONG).show();
                }
            }
        });
        logo_i.setVisibility(View.VISIBLE);
        logo_i.getLayoutParams().width = display.getWidth();
        // Same 88:640 height ratio as the mission list title; a 720 px wide display gives
        // 720*88/640 = 99 px.
        logo_i.getLayoutParams().height = (display.getWidth()*88/640);
        logo_i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // HeaderLogoFunc is called with this activity before the activity finishes itself.
                CommonFunctions.HeaderLogoFunc(MissionSelectorActivity.this);
                finish();
            }
        });
        menu_i.setImageResource(R.drawable.icon_back);
        menu_i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    void init()
    {
        ImageView image_v = (ImageView)findViewById(R.id.bg_image);
        // Shows the bitmap held in CommonData.taken_photo as the screen background.
        image_v.setImageBitmap(CommonData.taken_photo);
    }

    /**
     * Runs inside the AsyncTask started in onCreate and fills the shared fields; it reads the
     * response like MissionActivity, skipping the first line and joining the rest without
     * separators.
     */
    void get_mission_list()
    {
        String result = "";
        BufferedReader reader = null;
        try {
            URL url = new URL(CommonData.API_URL + "getMissions");

            Log.i(CommonData.TAG, "URL: " + url.toString());

            URLConnection conn = url.openConnection();

            // Get the response
            reader =
                    new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // the first line is skipped
            line = reader.readLine().toString();
            while ((line = reader.readLine()) != null) {
                result += line;
            }
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(CommonData.TAG, "Result: " + result);

        // Unlike MissionActivity there is no "</xml>" check; an empty or broken result fails in
        // parsing, and the catch shows the connection notice.
        try{
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);

            Element dict_node = (Element) doc.getElementsByTagName("dict").item(0);

            String status = parser.getValue(dict_node, "status");

            NodeList items = doc.getElementsByTagName("mission");

            // The arrays are sized for every mission in the response, even though only non-ended
            // ones are kept.
            if (status.equals("ok")) {
                item_id = new String[items.getLength()];
                item_title = new String[items.getLength()];
                item_image = new String[items.getLength()];
                item_text = new String[items.getLength()];
                item_endtext = new String[items.getLength()];
                item_ended = new String[items.getLength()];
                CListViewItem = new ArrayList<HashMap<String, String>>();

                // currPointer advances only for kept missions, so a skipped mission's slot is
                // reused by the next one read, and kept missions are packed from index 0 to match
                // adapter row positions.
                int currPointer = 0;
                for (int i = 0; i < items.getLength(); i++) {
                    Element e = (Element) items.item(i);

                    item_id[currPointer] = parser.getValue(e, "id");
                    item_title[currPointer] = parser.getValue(e, "title");
                    item_image[currPointer] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(e, "lead_image");
                    item_text[currPointer] = parser.getValue(e, "lead_text");
                    item_endtext[currPointer] = parser.getValue(e, "mission_end_labal");
                    item_ended[currPointer] = parser.getValue(e, "ended");

                    Log.d(CommonData.TAG, "item_endtext[currPointer]: "+item_endtext[currPointer]);

                    Log.d(CommonData.TAG, "item_endtext[currPointer] 2: "+item_endtext[currPointer]);

                    // only missions that have not ended are listed
                    if(item_ended[currPointer].equals("0")) {


                        // A row is built only when ended is "0"; a mission with "1" or any other
                        // value stays out of the list.
                        HashMap<String, String> map;
                        map = new HashMap<>();
                        map.put("lv_name", item_title[currPointer]);
                        map.put("lv_url", item_image[currPointer]);
                        map.put("lv_text", item_text[currPointer]);
                        map.put("lv_end", item_endtext[currPointer]);

                        CListViewItem.add(map);
                        currPointer++;
                    }
                }

                // If every mission has ended, or none were sent, the list becomes null and
                // txt_nocat is shown.
                if (currPointer == 0)
                    CListViewItem = null;
            }

            // A fail status leaves CListViewItem null, because this load runs once per instance,
            // so listPopulate shows txt_nocat.
            if (status.equals("fail")) {
                Element error_node = (Element) doc.getElementsByTagName("error").item(0);
                error_text = parser.getValue(dict_node, "message");
            }
        }
        catch(Exception e){
            Log.e("Error x", String.valueOf(e.getMessage()));
            // Posted because this runs on the worker thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    CommonFunctions.CheckXMLInternet(MissionSelectorActivity.this);
                }
            });
        }
    }

    void listPopulate()
    {
        // Unlike MissionActivity, txt_nocat is not hidden in this branch, so it keeps the
        // visibility the layout gives it.
        if(CListViewItem!=null) {
            ListView list_view = (ListView) findViewById(R.id.list_view2);
            CustomMissionSelectorListviewAdapter adapter = new CustomMissionSelectorListviewAdapter(MissionSelectorActivity.this, CListViewItem);
            adapter.notifyDataSetChanged();
            list_view.setAdapter(adapter);
        }else{
            TextView txt_nocat = (TextView)findViewById(R.id.txt_nocat);
            txt_nocat.setVisibility(View.VISIBLE);
        }
    }
}
