/*
 * Lets the user edit the description of one photo or video chosen elsewhere. The media's text,
 * image URL, id and type are read from static CommonData fields; the text is shown and the image
 * is loaded in the background. The toolbar's next button writes the edited text back to
 * CommonData.MOD_TEXT. It then sends the text as a GET query to the server's updateImage or
 * updateVideo endpoint and reads the XML reply's status to pick a toast. The activity finishes
 * after the request.
 */
package com.renrivik.fernfahrer;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DescriptionModActivity extends AppCompatActivity {
	
	Display display;
	
    ProgressDialog progress;
    String url_result = "";
    byte[] byteArray;
    String desc;
    
    CommonFunctions CF;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_description_selector);
						
		// The UI setup, text and image loading and every toolbar handler are created only when the
		// connectivity check passes; otherwise the bare layout is shown with no buttons wired.
		if(CommonFunctions.CheckInternet(DescriptionModActivity.this))
		{
			CF = new CommonFunctions();
			CF.setupUI(findViewById(R.id.view_container), DescriptionModActivity.this);
			
			init();
			init_toolbar();
		}
	}
	
	void init_toolbar()
	{		
		// Toolbar
		WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
		
        Toolbar toolbar = (Toolbar ) findViewById(R.id.toolbar);
        
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
        
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        
        // Next: save the description
        ImageView view_search = (ImageView) findViewById(R.id.toolbar_serach);
        view_search.setImageResource(R.drawable.next);
        view_search.setVisibility(View.VISIBLE);
        view_search.setOnClickListener(new OnClickListener() {
		   @Override
		   public void onClick(View menu) {	
			   // The edited text is stored in the shared CommonData.MOD_TEXT before saving, so a
			   // later init of this screen shows it. The media type picks the endpoint; a type
			   // other than "photo" or "video" sends nothing and leaves the screen open.
			   CommonData.MOD_TEXT = ((EditText) findViewById(R.id.desc)).getText().toString();
			   if(CommonData.MOD_MEDIA_TYPE.equals("photo")){
				   save_desc_photo();
			   }
			   if(CommonData.MOD_MEDIA_TYPE.equals("video")){
				   save_desc_video();
			   }
		   }
        });

        // Logo
        ImageView view_logo = (ImageView) findViewById(R.id.toolbar_logo);
        view_logo.setVisibility(View.VISIBLE);
        // The logo fills the screen width at a 640:88 ratio, e.g. a 1080 px wide display gives a
        // height of 1080 * 88 / 640 = 148, since integer division drops the .5.
        view_logo.getLayoutParams().width = display.getWidth();
        view_logo.getLayoutParams().height = display.getWidth() * 88 / 640;
        
        view_logo.setOnClickListener(new OnClickListener() {
		   @Override
		   public void onClick(View menu) {	
			   // The shared header-logo action runs first, then this screen is closed.
			   CommonFunctions.HeaderLogoFunc(DescriptionModActivity.this);
			   finish();
		   }
        });
        
        // Back
        ImageView view_menu = (ImageView) findViewById(R.id.toolbar_menu);
        view_menu.setImageResource(R.drawable.icon_back);
        view_menu.setOnClickListener(new OnClickListener() {
		   @Override
		   public void onClick(View menu) {			   			   
			   finish();
		   }
        });	
	}
	
	void init(){
		((EditText) findViewById(R.id.desc)).setText(CommonData.MOD_TEXT);
		
		// The bitmap is fetched off the UI thread, and runOnUiThread hands it back because views
		// may only be changed on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
		    protected Void doInBackground(Void... arg0) {
				// Uri.encode leaves the characters in ALLOWED_URI_CHARS as they are and
				// percent-escapes all others in MOD_URL.
				final Bitmap tmpBitmap = CommonFunctions.getBitmapFromURL(Uri.encode(CommonData.MOD_URL, CommonData.ALLOWED_URI_CHARS));
				runOnUiThread(new Runnable() {
					@Override
			          public void run() {
				          ((ImageView) findViewById(R.id.bg_image)).setImageBitmap(tmpBitmap);
			          }
			     });
				return null;
		    }
		    @Override
		    protected void onPostExecute(Void result) {}
		}.execute();
	}
	
	void save_desc_photo()
   	{
		// The text is read here on the UI thread before the task starts, because doInBackground
		// must not touch views; it is final so the anonymous task can capture it.
		final String desc_text = ((EditText)findViewById(R.id.desc)).getText().toString();
   		new AsyncTask<Void, Void, Void>() {
	   		@Override
	   		protected Void doInBackground(Void... arg0) {
	   			String desc_text_enc = "";
				try {
					// URLEncoder turns spaces into '+', so the replace below only changes spaces
					// coming from API_URL or MOD_MEDIA_ID.
					desc_text_enc = URLEncoder.encode(desc_text,"UTF-8");
				} 
	        	catch (UnsupportedEncodingException e1) {   }
	   			String response = "";
				String url = CommonData.API_URL + "updateImage/?id=" + CommonData.MOD_MEDIA_ID + "&description=" + desc_text_enc;
		        url = url.replace(" ", "%20");
				
				BufferedReader in = null;
				try {
					URL uri = new URL(url);
		            Log.i(CommonData.TAG, "URL: " + uri.toString());
		            final URLConnection c = uri.openConnection();
		            in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					String line;
					// The first line is skipped
					line = in.readLine().toString();
					
					// Later lines are joined with no separator, so the XML reaches the parser as
					// one string.
					while ((line = in.readLine()) != null)
						response = response + line;
				} 
				catch(MalformedURLException e) { e.printStackTrace(); }
	      	    catch(IOException e) { e.printStackTrace(); }
	      	    catch(Exception e) { e.printStackTrace(); }
	      	    finally{
	      		   // The reader is closed after success and after any of the caught failures.
	      		   if(in!=null)
	      		   {
	      			   try { in.close(); } 
	      			   catch(IOException e){e.printStackTrace();}
	      		   }
	      	    }
	      	    
	      	  // The reply must hold an element named "xml" with a "status" child. Only "ok" and
	      	  // "fail" show a toast; any other value shows none. Any exception while parsing is
	      	  // only logged, and no toast appears.
	      	  try{
		      	   XMLParser parse = new XMLParser();
				   Document doc = parse.getDomElement(response);
				   NodeList No = doc.getElementsByTagName("xml");
				   Element e = (Element) No.item(0);
				   String status = parse.getValue(e, "status"); 
				   if(status.equals("ok"))
				   {
					   runOnUiThread(new Runnable() {
						   @Override
				           public void run() {
							   Toast.makeText(DescriptionModActivity.this, getResources().getText(R.string.desc_saved), Toast.LENGTH_SHORT).show();
				           }
				        });
				   }
				   if(status.equals("fail"))
				   {
					   runOnUiThread(new Runnable() {
						   @Override
				           public void run() {
							   Toast.makeText(DescriptionModActivity.this, getResources().getText(R.string.desc_error), Toast.LENGTH_SHORT).show();				           }
				        });
				   }
				}
				catch(Exception ex)
				{
					Log.e("Error x", String.valueOf(ex.getMessage()));
				}
	      	  return null;
	   		}
	        // onPostExecute runs on the UI thread once doInBackground returns, so the screen
	        // closes whether the save worked, failed or threw.
	        protected void onPostExecute(Void result) {
	        	finish();
	        }
        }.execute();
   	}
	
	/**
	 * Follows the same steps as save_desc_photo, except that the request goes to the updateVideo
	 * endpoint.
	 */
	void save_desc_video()
   	{
		final String desc_text = ((EditText)findViewById(R.id.desc)).getText().toString();
   		new AsyncTask<Void, Void, Void>() {
	   		@Override
	   		protected Void doInBackground(Void... arg0) {
	   			String desc_text_enc = "";
				try {
					desc_text_enc = URLEncoder.encode(desc_text,"UTF-8");
				} 
	        	catch (UnsupportedEncodingException e1) {   }
	   			String response = "";
				// The description is sent URL-encoded in the query string, with the media id taken
				// from CommonData.MOD_MEDIA_ID.
				String url = CommonData.API_URL + "updateVideo/?id=" + CommonData.MOD_MEDIA_ID + "&description=" + desc_text_enc;
		        url = url.replace(" ", "%20");
				
				BufferedReader in = null;
				try {
					URL uri = new URL(url);
		            Log.i(CommonData.TAG, "URL: " + uri.toString());
		            final URLConnection c = uri.openConnection();
		            in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					String line;
					// The first line is skipped
					line = in.readLine().toString();
					
					while ((line = in.readLine()) != null)
						response = response + line;
				} 
				catch(MalformedURLException e) { e.printStackTrace(); }
	      	    catch(IOException e) { e.printStackTrace(); }
	      	    catch(Exception e) { e.printStackTrace(); }
	      	    finally{
	      		   if(in!=null)
	      		   {
	      			   try { in.close(); } 
	      			   catch(IOException e){e.printStackTrace();}
	      		   }
	      	    }
	      	    
	      	  try{
		      	   XMLParser parse = new XMLParser();
				   Document doc = parse.getDomElement(response);
				   NodeList No = doc.getElementsByTagName("xml");
				   Element e = (Element) No.item(0);
				   String status = parse.getValue(e, "status"); 
				   // The toasts are posted to the UI thread because this code runs inside
				   // doInBackground.
				   if(status.equals("ok"))
				   {
					   runOnUiThread(new Runnable() {
						   @Override
				           public void run() {
							   Toast.makeText(DescriptionModActivity.this, getResources().getText(R.string.desc_saved), Toast.LENGTH_SHORT).show();
				           }
				        });
				   }
				   if(status.equals("fail"))
				   {
					   runOnUiThread(new Runnable() {
						   @Override
				           public void run() {
							   Toast.makeText(DescriptionModActivity.this, getResources().getText(R.string.desc_error), Toast.LENGTH_SHORT).show();				           }
				        });
				   }
				}
				catch(Exception ex)
				{
					Log.e("Error x", String.valueOf(ex.getMessage()));
				}
	      	  return null;
	   		}
	        protected void onPostExecute(Void result) {
	        	finish();
	        }
        }.execute();
   	}
	
	
	
	static int serverResponseCode = 0;
	
}
