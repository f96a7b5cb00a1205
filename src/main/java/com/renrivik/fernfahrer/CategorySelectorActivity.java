/*
 * Lets the user pick one or more categories over the photo held in CommonData.taken_photo, then
 * moves on to DescriptionSelectorActivity. The load runs only when CommonFunctions.CheckInternet
 * passes. An AsyncTask downloads the category XML and parses it into parallel arrays and row maps,
 * and listPopulate then binds them on the UI thread. Selection state lives in
 * CommonData.LISTVIEW_ITEM_HELPER, which the next button reads by index against the static
 * item_id.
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

public class CategorySelectorActivity extends AppCompatActivity {

	/**
	 * Created in onCreate only when the connectivity check passes. The next button uses it to join
	 * the chosen ids.
	 */
	CommonFunctions CF;

	String error_text, item_title[], item_image[];
    /**
     * Public and static, so it outlives this instance, and each successful load replaces it for
     * every reader.
     */
    public static String item_id[];

	ArrayList<HashMap<String, String>> CListViewItem;
    /**
     * Points at the most recently created instance that passed the connectivity check. Nothing
     * here clears it.
     */
    public static Activity fa;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_selector);

		if (CommonFunctions.CheckInternet(CategorySelectorActivity.this)) {

            fa = this;
            CF = new CommonFunctions();
            CF.setupUI(findViewById(R.id.view_container), CategorySelectorActivity.this);

			init();
			init_toolbar();

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					get_category_list();

					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					listPopulate();
				}
			}.execute();

		}

	}

	void init_toolbar() {

        Display display = getWindowManager().getDefaultDisplay();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        ImageView nextButton = (ImageView) findViewById(R.id.toolbar_serach);
        nextButton.setImageResource(R.drawable.next);
        nextButton.setVisibility(View.VISIBLE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both selections are cleared first, so an empty pick leaves no values behind from
                // an earlier visit.
                CommonData.LISTVIEW_SELECTED_CATEGORIES = "";
                CommonData.LISTVIEW_SELECTED_MISSION    = "";

                int selected_count = 0;
                // LISTVIEW_ITEM_HELPER must be at least as long as item_id and index-aligned with
                // it. A value of 1 marks a selected row. Before a list has loaded nothing is
                // selected.
                for(int ii = 0; item_id != null && ii < item_id.length; ii++) {

                    if(CommonData.LISTVIEW_ITEM_HELPER[ii] == 1) {

                        Log.d(CommonData.TAG, "SELECTED CATEGORY: " + item_title[ii]);
                        selected_count++;

                    }

                }

                // A second pass fills an array sized to the exact count. For example, flags 1, 0,
                // 1 over ids "3", "5", "9" give {"3", "9"}, which is passed to implodeArray with a
                // comma separator.
                if(selected_count > 0) {

                    String[] selected_category_list = new String[selected_count];
                    int num = 0;

                    for(int ii = 0; ii < item_id.length; ii++) {

                        if(CommonData.LISTVIEW_ITEM_HELPER[ii] == 1) {

                            selected_category_list[num] = item_id[ii];
                            num++;

                        }

                    }

                    CommonData.LISTVIEW_SELECTED_CATEGORIES = CF.implodeArray(selected_category_list, ",");

                    Log.d(CommonData.TAG, "OK");
                    Intent intent = new Intent(CategorySelectorActivity.this, DescriptionSelectorActivity.class);
                    startActivity(intent);

                } else {

                    Log.d(CommonData.TAG, "NEM OK");

                    // With nothing chosen, the screen stays open and only a toast asks for a
                    // choice.
                    Toast.makeText(CategorySelectorActivity.this, getResources().getText(R.string.photo_please_choose), Toast.LENGTH_LONG).show();

                }

            }
        });

        ImageView headerLogo = (ImageView) findViewById(R.id.toolbar_logo);
        headerLogo.setVisibility(View.VISIBLE);

        // The logo spans the display width at an 88:640 ratio. For example, a 720 px wide display
        // gives 720 * 88 / 640 = 99 px.
        headerLogo.getLayoutParams().width = display.getWidth();
        headerLogo.getLayoutParams().height = display.getWidth() * 88 / 640;

        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo runs the shared header action and then closes this screen.
                CommonFunctions.HeaderLogoFunc(CategorySelectorActivity.this);
                finish();
            }
        });

        ImageView backImg = (ImageView) findViewById(R.id.toolbar_menu);
        backImg.setImageResource(R.drawable.icon_back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

	}

	void init()
    {
        ImageView bg_image = (ImageView) findViewById(R.id.bg_image);
        // Shows whatever bitmap CommonData.taken_photo holds at the moment this screen is created.
        bg_image.setImageBitmap(CommonData.taken_photo);
    }

	void get_category_list() {
		BufferedReader reader = null;
		String result = "";

		try {
			// Request the category list
			URL url = new URL(CommonData.API_URL + "getCategories");

			Log.i(CommonData.TAG, "URL: " + url.toString());

			URLConnection conn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// The first line is skipped
			String line = reader.readLine().toString();

			// Read Server Response
			while ((line = reader.readLine()) != null) {
				// The lines are joined without separators, so the XML arrives as a single string.
				result = result + line;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.i(CommonData.TAG, "Result: " + result);

        // The reply is parsed without first checking for the closing xml tag. Any exception while
        // parsing lands in the catch below, which shows the connection notice.
        XMLParser parser = new XMLParser();

        try {

            Document doc = parser.getDomElement(result); // getting DOM element
            NodeList nl_status = doc.getElementsByTagName("dict");

            Element e_status = (Element) nl_status.item(0);
            String status = parser.getValue(e_status, "status");

            NodeList nl_categories = doc.getElementsByTagName("category");

            if (status.equals("ok")) {

                // These new arrays replace the static item_id even when an earlier list was
                // already shown, so the next button always walks the latest ids.
                item_id = new String[nl_categories.getLength()];
                item_title = new String[nl_categories.getLength()];
                item_image = new String[nl_categories.getLength()];

                CListViewItem = new ArrayList<HashMap<String, String>>();

                int ii = 0;
                for (int i = 0; i < nl_categories.getLength(); i++) {

                    Element e_category = (Element) nl_categories.item(i);
                    item_id[ii] = parser.getValue(e_category, "id");
                    item_title[ii] = parser.getValue(e_category, "title");
                    // Each image link is the root URL, a slash and the lead_image value. For
                    // example, lead_image "a.jpg" gives IMAGE_ROOT_URL + "/a.jpg".
                    item_image[ii] = CommonData.IMAGE_ROOT_URL + "/" + parser.getValue(e_category, "lead_image");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("lv_name", item_title[ii]);
                    map.put("lv_url", item_image[ii]);
                    CListViewItem.add(map);

                    ii++;
                }

                // When there are no categories the rows become null, so listPopulate binds nothing
                // and no placeholder text is shown.
                if (ii == 0) {
                    CListViewItem = null;
                }
            }

            if (status.equals("fail")) {

                Element e_error = (Element) doc.getElementsByTagName("error").item(0);
                error_text = parser.getValue(e_status, "message");

            }
        } catch (Exception e) {
            Log.e("Error x", String.valueOf(e.getMessage()));
            // The notice touches the UI, so it is posted to the main thread from this background
            // call.
            runOnUiThread(new Runnable() {
                public void run() {
                    CommonFunctions.CheckXMLInternet(CategorySelectorActivity.this);
                }
            });
        }

	}

	void listPopulate() {

		// If loading failed, no adapter is set; the load has shown the connection notice.
		if (CListViewItem != null) {

			ListView list_view = (ListView) findViewById(R.id.list_view2);
			// No item click listener is set here. The chosen rows are read from
			// CommonData.LISTVIEW_ITEM_HELPER when the next button is pressed.
			CustomCategoryListviewAdapter listadapter_cid = new CustomCategoryListviewAdapter(CategorySelectorActivity.this, CListViewItem);

			listadapter_cid.notifyDataSetChanged();
			list_view.setAdapter(listadapter_cid);

		}

	}

}
