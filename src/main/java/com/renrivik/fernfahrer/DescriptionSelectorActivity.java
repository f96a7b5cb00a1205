/*
 * Shows the taken still behind a description field and, when the toolbar's next icon is tapped,
 * posts the still, the description and the chosen categories and missions to the server. upload
 * shows a blocking progress dialog and runs send on a background thread. send builds one
 * form-encoded body, picks the uploadImage or uploadVideo endpoint by CommonData.CAPTURE_TYPE and
 * reads the XML reply. On status ok the result handler sets CommonData.CAPTURE_SUCC to 1 and
 * finishes every selector screen still open, then this one. Otherwise it toasts error_text, which
 * send fills from the reply's message or with a generic upload error.
 */
package com.renrivik.fernfahrer;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Takes the description of the taken photo or video and uploads it into the chosen categories
 * or missions; then the whole upload chain closes.
 */
public class DescriptionSelectorActivity extends AppCompatActivity {

    /**
     * Kept in a field so that onPostExecute can dismiss it after send returns.
     */
    ProgressDialog progress;
    /**
     * Written by send on the background thread and read in onPostExecute once the task has
     * finished; it holds the server's message or the generic upload error string.
     */
    String error_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description_selector);

        // Without a connection the layout stays bare: there is no background image, and no toolbar
        // button is wired, so nothing can start an upload.
        if (CommonFunctions.CheckInternet(DescriptionSelectorActivity.this)) {
            new CommonFunctions().setupUI(findViewById(R.id.view_container), DescriptionSelectorActivity.this);
            ((ImageView) findViewById(R.id.bg_image)).setImageBitmap(CommonData.taken_photo);
            init_toolbar();
        }
    }

    void init_toolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Next: upload
        ImageView view_search = (ImageView) findViewById(R.id.toolbar_serach);
        view_search.setImageResource(R.drawable.next);
        view_search.setVisibility(View.VISIBLE);
        // The toolbar's search slot is reused as the next button; it reads the description at the
        // moment of the tap.
        view_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View menu) {
                upload(((EditText) findViewById(R.id.desc)).getText().toString());
            }
        });

        // Logo
        ImageView view_logo = (ImageView) findViewById(R.id.toolbar_logo);
        view_logo.setVisibility(View.VISIBLE);
        // The logo spans the display width at a fixed 640:88 shape, using integer division; on a
        // 1080-pixel wide display it is 1080*88/640 = 148 pixels high.
        view_logo.getLayoutParams().width = display.getWidth();
        view_logo.getLayoutParams().height = display.getWidth() * 88 / 640;
        view_logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View menu) {
                // Runs the shared header logo action, then closes this screen.
                CommonFunctions.HeaderLogoFunc(DescriptionSelectorActivity.this);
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

    void upload(final String desc_text) {
        // The four-argument show makes an indeterminate dialog that the user cannot cancel, so the
        // screen is blocked until onPostExecute dismisses it.
        progress = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.upload_in_progress), true);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Encoding, file reading and network I/O all stay off the main thread; only the
                // boolean comes back.
                return send(desc_text);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                progress.dismiss();
                if (ok) {
                    CommonData.CAPTURE_SUCC = 1;
                    Toast.makeText(DescriptionSelectorActivity.this, getResources().getText(R.string.upload_success), Toast.LENGTH_SHORT).show();
                    // The selector screens keep static references to themselves; each one that is
                    // still open is finished so the whole upload chain closes, and the null checks
                    // cover screens that were never opened.
                    if (CategorySelectorActivity.fa != null) {
                        CategorySelectorActivity.fa.finish();
                    }
                    if (MissionSelectorActivity.fa != null) {
                        MissionSelectorActivity.fa.finish();
                    }
                    if (ContentSelectorActivity.fa != null) {
                        ContentSelectorActivity.fa.finish();
                    }
                    finish();
                } else {
                    // On failure the screen stays open with the description intact, so the user
                    // can tap next again.
                    Toast.makeText(DescriptionSelectorActivity.this, error_text, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * POSTs the still (and the video file) with the description, targets and position.
     */
    boolean send(String desc_text) {
        // Collects the reply lines; it stays empty if the request throws.
        String response = "";
        try {
            ByteArrayOutputStream still = new ByteArrayOutputStream();
            // The still is re-encoded as JPEG at quality 90 for the image field, for a video
            // upload as well.
            CommonData.taken_photo.compress(Bitmap.CompressFormat.JPEG, 90, still);
            StringBuilder body = new StringBuilder();
            // Free-text values and the Base64 still are URL-encoded as UTF-8 to match the declared
            // content type; lat and long go in raw and become empty when unset.
            body.append("user_id=").append(CommonData.USER_ID)
                    .append("&description=").append(URLEncoder.encode(desc_text, "UTF-8"))
                    .append("&categories=").append(URLEncoder.encode(CommonData.LISTVIEW_SELECTED_CATEGORIES, "UTF-8"))
                    .append("&missions=").append(URLEncoder.encode(CommonData.LISTVIEW_SELECTED_MISSION, "UTF-8"))
                    .append("&lat=").append(CommonData.taken_photo_lat == null ? "" : CommonData.taken_photo_lat)
                    .append("&long=").append(CommonData.taken_photo_long == null ? "" : CommonData.taken_photo_long)
                    .append("&image=").append(URLEncoder.encode(Base64.encodeToString(still.toByteArray(), Base64.NO_WRAP), "UTF-8"));
            // The part name is appended to CommonData.API_URL. A CAPTURE_TYPE of 1 means video,
            // which adds the whole file from CommonData.VideoURI as Base64 on top of the still.
            String part = "uploadImage";
            if (CommonData.CAPTURE_TYPE == 1) {
                part = "uploadVideo";
                body.append("&video=").append(URLEncoder.encode(Base64.encodeToString(readFile(CommonData.VideoURI), Base64.NO_WRAP), "UTF-8"));
            }

            URL url = new URL(CommonData.API_URL + part);
            Log.i(CommonData.TAG, "URL: " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // setDoOutput together with POST makes the body the request content; getOutputStream
            // opens the connection.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getInputStream throws on an HTTP error status, which ends in the catch with the
            // generic error text.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // The first line is skipped
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined without separators before parsing.
                response = response + line;
            }
            in.close();

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response);
            // The reply must be XML whose first dict element carries status and message.
            Element e = (Element) doc.getElementsByTagName("dict").item(0);
            if (parser.getValue(e, "status").equals("ok")) {
                return true;
            }
            // Any status other than ok counts as a failure, and the server's message becomes the
            // toast text.
            error_text = parser.getValue(e, "message");
        } catch (Exception e) {
            Log.e(CommonData.TAG, "upload: " + e);
            // Every exception, whether from encoding, a missing video file, the network or
            // parsing, maps to this one generic error.
            error_text = getResources().getString(R.string.upload_error);
        }
        return false;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. Base64 then grows it by about a third, and
     * URL-encoding of +, / and = adds more.
     */
    static byte[] readFile(String path) throws Exception {
        InputStream in = new FileInputStream(new File(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
