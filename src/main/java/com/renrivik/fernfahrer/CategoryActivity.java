/*
 * Shows the category list fetched from the API and opens the inner category screen for a tapped
 * row. The load runs only when CommonFunctions.CheckInternet passes. An AsyncTask's background
 * step downloads the XML and parses it into the parallel item_id, item_title and item_image arrays
 * and the CListViewItem row maps. listPopulate then binds them on the UI thread. Row positions
 * index those arrays directly, so the arrays and the row list must stay in the same order.
 */
package com.renrivik.fernfahrer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class CategoryActivity extends BaseActivity {

	/**
	 * These parallel arrays are filled by the background load, and index i in each one describes
	 * the row at list position i.
	 */
	String error_text, item_id[], item_title[], item_image[];
	/**
	 * These row maps feed the adapter. Null means there is nothing to show, either because no
	 * usable "ok" reply arrived or because the reply held no categories.
	 */
	ArrayList<HashMap<String, String>> CListViewItem;
    /**
     * init sets this and init_toolbar reads it, so init must run first.
     */
    Display display;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

		if (CommonFunctions.CheckInternet(CategoryActivity.this)) {

			init();
			init_toolbar();

			// The network read stays off the main thread. onPostExecute touches views back on the
			// UI thread only after every field has been written.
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

	void init()
    {
        display = getWindowManager().getDefaultDisplay();
    }

    void init_toolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView logoImg = (ImageView) findViewById(R.id.toolbar_logo);
        logoImg.setVisibility(View.GONE);

        ImageView searchImg = (ImageView) findViewById(R.id.toolbar_serach);
        searchImg.setVisibility(View.GONE);

        ImageView backImg = (ImageView) findViewById(R.id.toolbar_menu);
        backImg.setImageResource(R.drawable.icon_back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getText(R.string.nav_rubriken));
        titleText.setVisibility(View.VISIBLE);
        // The title spans the full display width and keeps an 88:640 height ratio. For example, a
        // 1080 px wide display gives 1080 * 88 / 640 = 148 px after integer division.
        titleText.getLayoutParams().width = display.getWidth();
        titleText.getLayoutParams().height = display.getWidth() * 88 / 640;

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
		
		// Only a reply containing the closing xml tag is parsed. Anything else, including the
		// empty string left after a failed read, shows the connection notice on the UI thread
		// instead.
		if(result.contains("</xml>")) {

			XMLParser parser = new XMLParser();

			try {

				Document doc = parser.getDomElement(result); // getting DOM element
				NodeList nl_status = doc.getElementsByTagName("dict");

				// The reply's status is taken from the first dict element.
				Element e_status = (Element) nl_status.item(0);
				String status = parser.getValue(e_status, "status");

				NodeList nl_categories = doc.getElementsByTagName("category");

				if (status.equals("ok")) {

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

					// An "ok" reply with no category elements resets the rows to null, so
					// listPopulate shows the no-categories text.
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
			}
			
		} else {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonFunctions.CheckXMLInternet(CategoryActivity.this);
						}
					});
					
				}
			});

		}

	}

	void listPopulate() {

		if (CListViewItem != null) {

			TextView txt_nocat = (TextView) findViewById(R.id.txt_nocat);
			txt_nocat.setVisibility(View.GONE);

			ListView list_view = (ListView) findViewById(R.id.list_view2);
			CustomListviewAdapter listadapter_cid = new CustomListviewAdapter(CategoryActivity.this, CListViewItem);

			listadapter_cid.notifyDataSetChanged();
			list_view.setAdapter(listadapter_cid);

			list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, final int position, long id) {

					// A missing or non-positive id falls back to category 1. For example, "7"
					// gives 7, while "" or "0" gives 1.
					if(item_id[position] != null && !item_id[position].equals(""))
					{
						int category_id_int = Integer.parseInt(item_id[position]);

						if(category_id_int > 0)
						{
							CommonData.CATEGORY_INNER_ID = category_id_int;
						} else {
							CommonData.CATEGORY_INNER_ID = 1;
						}
					} else {
						CommonData.CATEGORY_INNER_ID = 1;
					}

					// The chosen category is handed on through CommonData fields rather than
					// intent extras, so all three must be set before the activity starts.
					CommonData.CATEGORY_INNER_NAME = item_title[position];
					CommonData.CATEGORY_INNER_IMAGE = item_image[position];

					Intent intent = new Intent(CategoryActivity.this, CategoryInnerActivity.class);
					startActivity(intent);
					
				}
			});

		} else {

			TextView txt_nocat = (TextView) findViewById(R.id.txt_nocat);
			txt_nocat.setVisibility(View.VISIBLE);

		}

	}

}
