/*
 * Screen for requesting a password reset by e-mail. onCreate sizes the logo, sets up the toolbar
 * and wires the send button only when CommonFunctions.CheckInternet returns true. A tap on the
 * button checks connectivity with ConnectionDetector and runs send_password on an AsyncTask
 * background thread, which calls the passwordReset endpoint with the typed address, parses the XML
 * reply and posts every view change back through runOnUiThread. An "ok" status shows a
 * confirmation dialog that closes the screen, a "fail" status shows the server message and puts
 * the field in the error colour until it is touched or focused again, and any parse error goes to
 * CommonFunctions.CheckXMLInternet.
 */
package com.renrivik.fernfahrer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // When the check returns false the layout is shown with no sizing and no listeners, so the
        // button does nothing.
        if (CommonFunctions.CheckInternet(PasswordActivity.this)) {
            init();
            init_toolbar();
            init_send_password();
        }
    }


    //region INIT


    void init(){
        Display display = getWindowManager().getDefaultDisplay();
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // The logo spans the full display width at a 640:238 aspect ratio; multiplying before
        // dividing keeps integer precision, e.g. 1080 px wide gives 1080*238/640 = 401 px high.
        logo.getLayoutParams().width = display.getWidth();
        logo.getLayoutParams().height = display.getWidth() * 238/640;

    }



    /**
     * Makes the layout's toolbar the ActionBar and drives its custom views: the title TextView
     * shows the login label, the search and logo images are hidden, and the menu image becomes a
     * back button.
     */
    void init_toolbar(){
        Display display = getWindowManager().getDefaultDisplay();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Drawable searchIcon = getResources().getDrawable(R.drawable.icon_search);
        toolbar.setOverflowIcon(searchIcon);
        toolbar.setTitle("");
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);


        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getText(R.string.nav_login));
        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.getLayoutParams().width = display.getWidth();
        // Height follows the same 640-wide design grid: 1080 px wide gives 1080*88/640 = 148 px.
        toolbar_title.getLayoutParams().height = display.getWidth()*88/640;

        ImageView toolbar_serach = (ImageView) findViewById(R.id.toolbar_serach);
        toolbar_serach.setVisibility(View.GONE);

        ImageView toolbar_logo = (ImageView) findViewById(R.id.toolbar_logo);
        toolbar_logo.setVisibility(View.GONE);

        // The view with id toolbar_menu is reused as the back button, and finishing returns to the
        // previous activity.
        ImageView toolbar_back = (ImageView) findViewById(R.id.toolbar_menu);
        toolbar_back.setImageResource(R.drawable.icon_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * The button gets two listeners: the click starts the request, and the touch listener only
     * recolours the text.
     */
    void init_send_password(){

        TextView login_button = (TextView)findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection a toast is shown and nothing is sent.
                ConnectionDetector conn = new ConnectionDetector(getApplicationContext());
                    // Check if Internet present
                    if (!conn.isConnectingToInternet()) { Toast.makeText(PasswordActivity.this, getResources().getText(R.string.login_msg_nointernet), Toast.LENGTH_SHORT).show(); }
                    else {
                        // The request runs off the main thread because Android forbids network
                        // access on it; onPostExecute adds nothing, so all user feedback comes
                        // from the runOnUiThread calls inside send_password.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                send_password();
                                return null;
                            }
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                            }
                        }.execute();
                    }
            }
        });

        login_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN switches the text to the pressed colour and ACTION_UP back to white;
                // returning false leaves the event unconsumed so the click listener still fires.
                int action = event.getAction();
                TextView login_button = (TextView)findViewById(R.id.login_button);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        login_button.setTextColor(getResources().getColor(R.color.colorLoginText));
                        break;
                    case MotionEvent.ACTION_UP:
                        login_button.setTextColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
    }

    //endregion

    void send_password() {
        // Runs on the background thread: reads the typed address, fetches the reply into
        // returnString and then acts on its status.
        EditText login_name = (EditText) findViewById(R.id.login_name);

        BufferedReader reader = null;
        String returnString ="";

        // Reading errors are only printed; returnString then stays empty or holds what was read so
        // far, and the parsing step below decides what the user sees.
        try{
            URL url = new URL(CommonData.API_URL +"passwordReset?email="+URLEncoder.encode(login_name.getText().toString(), "UTF-8"));
            Log.i(CommonData.TAG, "URL: " + url.toString());

            URLConnection conn = url.openConnection();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // the first line of the response is skipped
            reader.readLine().toString();
            String line = null;
            //Read Server Response
            while((line = reader.readLine()) != null)
            {
                // Lines are joined with no separators, so the parser receives one continuous
                // string without the reply's newlines.
                returnString += line;
            }

        } catch (MalformedURLException e1) {e1.printStackTrace();
        } catch (IOException e2) {e2.printStackTrace();
        } catch (Exception e3){ e3.printStackTrace();}
        finally
        {
            // The reader is closed whether or not reading succeeded; if the connection failed it
            // is still null and nothing is closed.
            try{ if (reader != null){ reader.close(); }} catch (IOException e) {e.printStackTrace(); }
        }

        try {
            XMLParser parserData = new XMLParser();
            // After a network failure the empty string fails here and the catch tells the user.
            Document doc = parserData.getDomElement(returnString);
            // Only the first <xml> element of the reply is used.
            NodeList node_rs = doc.getElementsByTagName("xml");
            final Element e_rs = (Element) node_rs.item(0);

            String status = (parserData.getValue(e_rs,"status"));

            // Status is compared exactly, so a value other than "ok" or "fail" leaves the screen
            // unchanged with no message.
            if (status.equals("ok")){
                //region OK
                runOnUiThread(new Runnable() {
                    // Dialogs and view changes must happen on the main thread, hence
                    // runOnUiThread; the address is re-read there for the success message, and OK
                    // closes the screen.
                    public void run() {
                        EditText login_name = (EditText) findViewById(R.id.login_name);
                        String name = login_name.getText().toString();
                        new AlertDialog.Builder(PasswordActivity.this)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getText(R.string.password_successfully_sent)+" "+name+"!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } //run
                }); //runonuithread
                //endregion
            } //ha sikerült

            if (status.equals("fail")) {
                //region FAIL
                // The message is read from the top xml element, not from the error element.
                final String error_message = parserData.getValue(e_rs, "message");

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PasswordActivity.this, error_message, Toast.LENGTH_SHORT).show();

                        EditText login_name = (EditText) findViewById(R.id.login_name);
                        // Text and hint switch to the error colour and the keyboard is hidden, so
                        // the message is visible before the user edits again.
                        login_name.setHintTextColor(getResources().getColor(R.color.colorLoginErrorText));
                        login_name.setTextColor(getResources().getColor(R.color.colorLoginErrorText));
                        login_name.clearFocus();
                        CommonFunctions.hideSoftKeyboard(PasswordActivity.this);


                        // Setting these listeners replaces any left from an earlier failure, so
                        // repeated failures do not stack them; focusing or touching the field
                        // restores the normal colours and resets the button label to
                        // password_send.
                        login_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus){
                                    EditText login_name = (EditText) findViewById(R.id.login_name);
                                    login_name.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                    login_name.setTextColor(getResources().getColor(R.color.colorLoginText));
                                    TextView login_button = (TextView)findViewById(R.id.login_button);
                                    login_button.setText(getResources().getText(R.string.password_send));
                                }
                            }
                        });


                        login_name.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                EditText login_name = (EditText) findViewById(R.id.login_name);
                                login_name.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                login_name.setTextColor(getResources().getColor(R.color.colorLoginText));
                                TextView login_button = (TextView)findViewById(R.id.login_button);
                                login_button.setText(getResources().getText(R.string.password_send));
                                // Returning false lets the EditText still handle the touch itself,
                                // placing the cursor and taking focus.
                                return false;
                            }
                        });

                    }
                });

                //endregion
            }

        } catch(Exception e) {
            // Any exception from parsing or reading the status ends here, and CheckXMLInternet is
            // posted to the main thread with this activity as its argument.
            Log.e("Error x",String.valueOf(e.getMessage()));
            runOnUiThread(new Runnable() {
                public void run() {
                    CommonFunctions.CheckXMLInternet(PasswordActivity.this);
                }
            });
        }



    }

}
