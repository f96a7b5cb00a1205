/*
 * Collects e-mail, username, first and last name and password, and sends them to the register
 * endpoint as a query string appended to the URL. The query is built on the main thread and
 * fetched on a background thread. The password goes as the bytesToHex form of ApiCrypter's
 * encryption; the other fields are trimmed and URL-encoded. The XML reply decides the outcome:
 * status ok shows a dialog whose OK button returns to LoginActivity, status fail toasts the
 * server's message, and any other reply or error shows nothing. The back icon also returns to
 * LoginActivity.
 */
package com.renrivik.fernfahrer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Registers a new account by e-mail and returns to the login.
 */
public class RegistrationActivity extends AppCompatActivity {
    /**
     * Set on the background thread before the toast runnable is posted; that runnable reads it on
     * the main thread.
     */
    String error_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Without a connection neither the toolbar nor the register button is wired up.
        if (CommonFunctions.CheckInternet(RegistrationActivity.this)) {
            init_toolbar();
            init_registration();
        }
    }

    void init_toolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getText(R.string.registration_title));
        // Same 640:88 title shape as the other screens; a 1440-pixel wide display gives
        // 1440*88/640 = 198 pixels.
        toolbar_title.getLayoutParams().width = width;
        toolbar_title.getLayoutParams().height = (width * 88) / 640;
        ImageView toolbar_menu = (ImageView) findViewById(R.id.toolbar_menu);
        toolbar_menu.setImageResource(R.drawable.icon_back);
        toolbar_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back_to_login();
            }
        });
    }

    void init_registration() {
        TextView bnt_register = (TextView) findViewById(R.id.bnt_register);
        bnt_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked again on each tap, so no request goes out when the connection is gone.
                if (!new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
                    Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.login_msg_nointernet), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The query is built here on the main thread because it reads the EditText views;
                // only the network call runs in the background.
                final String query = registration_query();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        register(query);
                        return null;
                    }
                }.execute();
            }
        });
    }

    String registration_query() {
        String password = ((EditText) findViewById(R.id.reg_password)).getText().toString();
        // Stays empty if encryption throws, and the request is still sent with an empty password.
        String encode_password = "";
        try {
            encode_password = ApiCrypter.bytesToHex(new ApiCrypter().encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts with ? so it can be appended straight after the register/ path.
        return "?email=" + field(R.id.reg_email) + "&username=" + field(R.id.reg_username)
                + "&firstname=" + field(R.id.reg_firstname) + "&lastname=" + field(R.id.reg_lastname)
                + "&password=" + encode_password;
    }

    /**
     * Trims before encoding, so leading or trailing spaces never reach the server; an empty field
     * sends an empty value.
     */
    String field(int id) {
        try {
            return URLEncoder.encode(((EditText) findViewById(id)).getText().toString().trim(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    void register(String query) {
        // Runs on the background thread; the reply's first dict element must hold status and
        // message.
        String result = CommonFunctions.readUrl(CommonData.API_URL + "register/" + query);
        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);
            Element e = (Element) doc.getElementsByTagName("dict").item(0);
            String status = parser.getValue(e, "status");
            // ok and fail are checked separately; any other status falls through with no feedback
            // to the user.
            if (status.equals("ok")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Dialogs must be built on the main thread, so this runs through
                        // runOnUiThread from the background task.
                        new AlertDialog.Builder(RegistrationActivity.this)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getText(R.string.registration_success))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        back_to_login();
                                    }
                                })
                                .show();
                    }
                });
            }
            if (status.equals("fail")) {
                error_text = parser.getValue(e, "message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RegistrationActivity.this, error_text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // A reply that cannot be parsed is only logged; the user sees nothing and can tap
            // register again.
            Log.e(CommonData.TAG, "Registration: " + e);
        }
    }

    void back_to_login() {
        // Starts a new LoginActivity instead of returning to an existing one, then closes this
        // screen.
        startActivity(new Intent(RegistrationActivity.this, LoginActivity.class));
        finish();
    }
}
