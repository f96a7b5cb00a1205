/*
 * Shows the mission list with a back button in the toolbar, and opens a mission's detail screen
 * when a row is tapped. Whenever onResume finds CheckInternet true, init_main runs
 * get_mission_list on a worker thread. That method downloads and parses the getMissions response
 * and fills the parallel item_* arrays and the CListViewItem row maps. onPostExecute then calls
 * listPopulate on the UI thread to bind them, so listPopulate must only run after the load has
 * finished. onCreate runs init before init_toolbar because the toolbar sizing reads display.
 */
package com.renrivik.fernfahrer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class MissionActivity extends AppCompatActivity {

    Display display;
    /**
     * Parallel arrays indexed by mission position; index i of each array and row i of
     * CListViewItem describe the same mission, which the row click handler relies on.
     */
    String[] item_id;
    String[] item_title;
    String[] item_image;
    String[] item_text;
    String[] item_endtext;
    String[] item_ended;
    /**
     * Adapter rows keyed lv_name, lv_url, lv_text and lv_end; null means there is nothing to list,
     * and listPopulate then shows txt_nocat.
     */
    ArrayList<HashMap<String, String>> CListViewItem;
    String error_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        // Without a connection neither init nor init_toolbar runs, so display stays null and the
        // toolbar keeps its layout defaults.
        if(CommonFunctions.CheckInternet(MissionActivity.this))
        {
            init();
            init_toolbar();
        }
    }

    void init()
    {
        display = getWindowManager().getDefaultDisplay();
    }

    void init_toolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView logo_i = (ImageView)findViewById(R.id.toolbar_logo);
        ImageView search_i = (ImageView)findViewById(R.id.toolbar_serach);
        final ImageView menu_i = (ImageView)findViewById(R.id.toolbar_menu);
        TextView title_t = (TextView)findViewById(R.id.toolbar_title);

        logo_i.setVisibility(View.GONE);
        search_i.setVisibility(View.GONE);
        menu_i.setImageResource(R.drawable.icon_back);
        menu_i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        title_t.setText(getResources().getText(R.string.nav_auftrage));
        title_t.setVisibility(View.VISIBLE);
        // The title spans the full display width, and its height keeps an 88:640 ratio with
        // integer division; a 1080 px wide display gives 1080*88/640 = 148 px.
        title_t.getLayoutParams().width = display.getWidth();
        title_t.getLayoutParams().height = (display.getWidth()*88/640);
    }

    /**
     * Runs on the AsyncTask worker thread and fills the shared fields instead of returning a
     * value, so it must not touch views directly.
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
            // Lines are joined without separators, so the parsed text has no line breaks between
            // them.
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


        // Only a body containing the closing xml tag is parsed; anything else, including an empty
        // result after a network error, goes to CheckXMLInternet.
        if(result.contains("</xml>")) {
            try{
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(result);

                Element dict_node = (Element) doc.getElementsByTagName("dict").item(0);

                String status = parser.getValue(dict_node, "status");

                NodeList items = doc.getElementsByTagName("mission");

                // Any status other than ok leaves CListViewItem as it was, so after a failed
                // reload the list from the previous successful load is shown again, or txt_nocat
                // if none succeeded.
                if (status.equals("ok")) {
                    item_id = new String[items.getLength()];
                    item_title = new String[items.getLength()];
                    item_image = new String[items.getLength()];
                    item_text = new String[items.getLength()];
                    item_endtext = new String[items.getLength()];
                    item_ended = new String[items.getLength()];
                    CListViewItem = new ArrayList<HashMap<String, String>>();

                    // No mission is skipped here, so currPointer always equals i and list
                    // positions match array indexes.
                    int currPointer = 0;
                    for (int i = 0; i < items.getLength(); i++) {
                        Element e = (Element) items.item(i);

                        item_id[currPointer] = parser.getValue(e, "id");
                        item_title[currPointer] = parser.getValue(e, "title");
                        item_image[currPointer] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(e, "lead_image");
                        item_text[currPointer] = parser.getValue(e, "lead_text");
                        item_endtext[currPointer] = parser.getValue(e, "mission_end_labal");
                        item_ended[currPointer] = parser.getValue(e, "ended");

                        // Strips these words from the end label; for example "Noch 3 Tage" becomes
                        // " 3 Tage" with its leading space, and "Kein limit" becomes an empty
                        // string.
                        item_endtext[currPointer] = item_endtext[currPointer].replace("Noch","");
                        item_endtext[currPointer] = item_endtext[currPointer].replace("Kein limit","");

                        HashMap<String, String> map;
                        map = new HashMap<>();
                        map.put("lv_name", item_title[currPointer]);
                        map.put("lv_url", item_image[currPointer]);
                        map.put("lv_text", item_text[currPointer]);
                        map.put("lv_end", item_endtext[currPointer]);

                        CListViewItem.add(map);
                        currPointer++;
                    }

                    // An ok response with no mission elements yields null rather than an empty
                    // list, so listPopulate shows txt_nocat.
                    if (currPointer == 0)
                        CListViewItem = null;
                }

                if (status.equals("fail")) {
                    Element error_node = (Element) doc.getElementsByTagName("error").item(0);
                    error_text = parser.getValue(dict_node, "message");
                }
            }
            catch(Exception e){
                Log.e("Error x", String.valueOf(e.getMessage()));
            }
        }
        else
        {
            // This method runs off the UI thread, so the notice is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonFunctions.CheckXMLInternet(MissionActivity.this);
                        }
                    });
                }
            });
        }
    }

    void listPopulate()
    {
        if(CListViewItem!=null) {
            TextView txt_nocat = (TextView) findViewById(R.id.txt_nocat);
            txt_nocat.setVisibility(View.GONE);

            ListView list_view = (ListView) findViewById(R.id.list_view2);
            CustomMissionListviewAdapter adapter = new CustomMissionListviewAdapter(MissionActivity.this, CListViewItem);
            adapter.notifyDataSetChanged();
            list_view.setAdapter(adapter);
            list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    Intent ins = null;

                    // A positive parsed id is passed on as it is; zero, a negative id, an empty id
                    // or a null id all fall back to 1, so "12" gives 12 and "0" gives 1.
                    if(item_id[position]!=null && !item_id[position].equals(""))
                    {
                        int tmp_id = Integer.parseInt(item_id[position]);
                        if(tmp_id>0) CommonData.MISSION_INNER_ID = tmp_id;
                        else CommonData.MISSION_INNER_ID = 1;
                    }
                    else{
                        CommonData.MISSION_INNER_ID = 1;
                    }
                    // MissionInnerActivity is handed the mission through these static CommonData
                    // fields instead of Intent extras, so they must be set before startActivity.
                    CommonData.MISSION_INNER_NAME = item_title[position];
                    CommonData.MISSION_INNER_IMAGE = item_image[position];
                    CommonData.MISSION_INNER_TEXT = item_text[position];
                    CommonData.MISSION_INNER_ENDTEXT = item_endtext[position];
                    CommonData.MISSION_INNER_ENDED = item_ended[position];

                    ins = new Intent(MissionActivity.this, MissionInnerActivity.class);
                    startActivity(ins);
                }
            });
        }else{
            TextView txt_nocat = (TextView)findViewById(R.id.txt_nocat);
            txt_nocat.setVisibility(View.VISIBLE);
        }
    }



    void init_main()
    {
        // A new task starts on every resume; when it finishes it replaces the shared arrays and
        // rebuilds the adapter.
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
    public void onResume() {
        super.onResume();
        // The list is fetched again each time the activity resumes, including on return from
        // MissionInnerActivity.
        if(CommonFunctions.CheckInternet(MissionActivity.this))
        {
            init_main();
        }
    }
}
