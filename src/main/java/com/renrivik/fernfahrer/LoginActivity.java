/*
 * Runs the login screen. It sizes the header views to the display width, wires the links, and on a
 * login tap sends the typed email and encrypted password to the server on a background thread. It
 * then parses the XML reply: status ok copies the user into CommonData and SharedPreferences and
 * closes the screen, while status fail shows the server's message and colors both inputs. It also
 * sets up Facebook and Google sign-in. onActivityResult routes each sign-in result by request
 * code, and onStart/onStop bracket an app-indexing view on a second client.
 */
package com.renrivik.fernfahrer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Network work runs on AsyncTask threads and reaches the screen again only through runOnUiThread.
 * The fields below carry values between those threads and between the sign-in callbacks.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Created in onCreate only when the internet check passes. onActivityResult hands it every
     * result whose request code is not RC_SIGN_IN, which is how the Facebook login callback gets
     * called.
     */
    CallbackManager callbackManager;
    /**
     * Profile bundle built from the Graph response in onCompleted. FB_API_registration reads it
     * afterwards on a worker thread.
     */
    Bundle bFacebookData;
    /**
     * Raw text of the latest login reply; this is the string login() hands to the XML parser.
     */
    String data_db = "";
    /**
     * Server message from a fail reply. It is set on the worker thread and read by the posted
     * Runnable when it runs, so the toast shows whatever value the field holds at that moment.
     */
    String error_text = "";
    /**
     * Google sign-in client; signInGplus builds the sign-in intent from it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until handleSignInResult receives a successful result. GPlus_reg reads it at
     * once, so it must be set before that method runs.
     */
    GoogleSignInAccount acct;
    /**
     * Request code sent with the Google sign-in intent. onActivityResult compares against it to
     * tell Google results from Facebook ones.
     */
    int RC_SIGN_IN = 123;
    /**
     * Separate client for the app-indexing API. It stays null when onCreate's internet check
     * fails, which is why onStart and onStop test it before use.
     */
    private GoogleApiClient client;
    /**
     * All setup happens only when CommonFunctions.CheckInternet passes. Otherwise the layout shows
     * with no listeners, and neither API client nor the callback manager is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (CommonFunctions.CheckInternet(LoginActivity.this)) {
            init_toolbar();
            init();
            init_login();

            // These calls only attach listeners and set label text; no request is sent until a
            // view is tapped.
            reset_password();
            quick_registration();
            registration();
            // Requesting email makes the account returned after sign-in carry the address that
            // GPlus_reg puts in the register URL.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            // The Facebook SDK is initialized before the callback manager is created and the login
            // callback registered, because both of those use the SDK.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            // The callback is registered on the shared LoginManager. A Facebook login started from
            // the quick registration dialog therefore reports here once onActivityResult passes
            // its result to callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    //Get userprofile
                    Profile profile = Profile.getCurrentProfile();
                    //Token from logged data
                    String accessToken = loginResult.getAccessToken().getToken();
                    //Request the user's profile data from Facebook
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // Converts the Graph JSON into the bundle whose keys
                                    // FB_API_registration reads, and stores it in the field so the
                                    // worker thread can reach it.
                                    bFacebookData = CommonFunctions.getFacebookData(object);
                                    // The register call blocks on network I/O, so it runs in an
                                    // AsyncTask instead of inside this callback.
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            FB_API_registration();
                                            return null;
                                        }

                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);

                                        }
                                    }.execute();
                                }
                            });

                    //Access Facebook api
                    Bundle parameters = new Bundle();
                    // Limits the me request to these profile fields; they supply the values
                    // FB_API_registration places in the register URL.
                    parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
                    request.setParameters(parameters);
                    // Runs the request asynchronously; its result arrives later in onCompleted
                    // above.
                    request.executeAsync();
                }

                // Cancel and error are ignored: no message is shown and no register call is made.
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException exception) {
                }
            });

        }
    }

    /**
     * Stretches the logo to the full display width and keeps a 640:238 ratio using integer math.
     * On a 1080-pixel display the height is 1080 * 238 / 640 = 401 after truncation.
     */
    void init() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.getLayoutParams().width = width ;
        logo.getLayoutParams().height = ( width * 238) / 640;
    }

    /**
     * Leaves the support toolbar title empty and shows the screen name in a custom TextView sized
     * to display width at a 640:88 ratio, for example 1080 * 88 / 640 = 148 pixels high. Search
     * and logo are hidden, and the menu button becomes a back arrow that finishes this activity.
     */
    void init_toolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.icon_search));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getText(R.string.nav_login));
        toolbar_title.setVisibility(View.VISIBLE);
        toolbar_title.getLayoutParams().width = width ;
        toolbar_title.getLayoutParams().height = ( width * 88) / 640;
        //Search
        ImageView toolbar_serach = (ImageView) findViewById(R.id.toolbar_serach);
        toolbar_serach.setVisibility(View.GONE);
        //Logo
        ImageView toolbar_logo = (ImageView) findViewById(R.id.toolbar_logo);
        toolbar_logo.setVisibility(View.GONE);
        //Menü
        ImageView toolbar_menu = (ImageView) findViewById(R.id.toolbar_menu);
        toolbar_menu.setImageResource(R.drawable.icon_back);
        toolbar_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A tap checks connectivity again, because the check in onCreate may be out of date by then.
     * It then runs login() on an AsyncTask thread, since login() does blocking network I/O.
     */
    void init_login() {
        TextView bnt_login = (TextView) findViewById(R.id.bnt_login);
        bnt_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_msg_nointernet), Toast.LENGTH_SHORT).show();
                } else {
                    // The in-progress toast is shown before the task starts. The task's
                    // onPostExecute does nothing; login() posts its own UI updates.
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_msg_inprogress), Toast.LENGTH_SHORT).show();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            login();
                            return null;
                        }
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);

                        }
                    }.execute();
                }
            }
        });
        // Gives press feedback only: the text turns black while held and white on release.
        // Returning false leaves the event unconsumed, so the click listener still fires. A
        // cancelled gesture sends no ACTION_UP and leaves the text black.
        bnt_login.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                TextView bnt_login = (TextView) findViewById(R.id.bnt_login);
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        bnt_login.setTextColor(Color.parseColor("#000000"));
                        break;
                    case MotionEvent.ACTION_UP:
                        bnt_login.setTextColor(Color.parseColor("#FFFFFF"));
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Runs on a worker thread. It builds the login GET URL from the typed email and the encoded
     * password, reads the reply, then parses it as XML and acts on its status element.
     */
    void login() {
        EditText login_name = (EditText) findViewById(R.id.login_name);
        EditText login_password = (EditText) findViewById(R.id.login_password);
        //Encrypt password
        ApiCrypter cryp = new ApiCrypter();
        String encode_password = null;
        try {
            // ApiCrypter encrypts the password, which is sent as hex text. If encryption throws,
            // encode_password stays null and string concatenation writes the word null into the
            // URL.
            byte[] enc = cryp.encrypt(login_password.getText().toString());
            encode_password = ApiCrypter.bytesToHex(enc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When this flag equals 1, the password is sent exactly as typed, replacing the hex form
        // computed above.
        if (CommonData.LOGIN_WITH_BLANK_PASSWORD == 1) {
            encode_password = login_password.getText().toString();
        }


        //Call api


        StringBuilder url = null;
        String line = null;
        String result = "";
        URL u = null;
        String part = "login/";
        BufferedReader rd = null;

        try {
            url = new StringBuilder();
            // Values are inserted without percent-encoding; only spaces are handled, in the next
            // steps.
            url = url.append("" + CommonData.API_URL + part + "" + "?email=" + login_name.getText().toString() + "&password=" + encode_password);
            //API
            String newString = url.toString();
            newString = newString.replace(" ", "");
            u = new URL(newString);
            // Log only the endpoint, the query carries the credentials
            Log.i(CommonData.TAG, "URL: " + CommonData.API_URL + part);
            // For an HTTP URL this performs a GET. getInputStream throws IOException on connection
            // failure or an error status, and the catches below leave result empty.
            URLConnection conn = u.openConnection();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // On an empty reply readLine returns null and toString throws. The generic catch logs
            // this and result stays empty.
            line = rd.readLine().toString();
            // Append result if any more data is there
            while ((line = rd.readLine()) != null) {
                result = result + line;
            }
        } catch (MalformedURLException me) {
            me.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether reading succeeded or threw.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(CommonData.TAG, "Result: " + result);
        //Write result to variable
        data_db = result;

        //Parse result
        try {
            // The reply must contain an xml element holding status and, on success, id, username,
            // first_name, last_name and total_like. A missing element or unparsable text throws
            // into the catch below.
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(data_db); // getting DOM element
            NodeList nl = doc.getElementsByTagName("xml");
            Element e = (Element) nl.item(0);
            String parser_status_text = parser.getValue(e, "status");
            // Only the exact strings ok and fail are handled. Any other status leaves the screen
            // unchanged and shows no message.
            if (parser_status_text.equals("ok")) {
                String login_user_name = login_name.getText().toString();
                //Write user data into private variable
                Element e_data = (Element) nl.item(0);
                // id is parsed first, so a non-numeric id throws before any CommonData field or
                // preference is written, and control passes to the catch.
                CommonData.USER_ID = Integer.parseInt(parser.getValue(e_data, "id"));
                CommonData.USER_NAME = parser.getValue(e_data, "username");
                CommonData.USER_FNAME = parser.getValue(e_data, "first_name");
                CommonData.USER_LNAME = parser.getValue(e_data, "last_name");
                CommonData.USER_LIKES = parser.getValue(e_data, "total_like");
                //Write user data into private file
                SharedPreferences.Editor ed = CommonData.sharedPref.edit();
                ed.putInt("sp_user_id", CommonData.USER_ID);
                ed.putString("sp_user_name", CommonData.USER_NAME);
                ed.putString("sp_user_fname", CommonData.USER_FNAME);
                ed.putString("sp_user_lname", CommonData.USER_LNAME);
                ed.putString("sp_user_likes", CommonData.USER_LIKES);
                ed.commit();
                //Return back & close activity
                finish();
            }
            // A fail reply carries the reason in message. Everything that touches views is posted
            // to the UI thread.
            if (parser_status_text.equals("fail")) {
                error_text = parser.getValue(e, "message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        //Output error text
                        Toast toast=Toast. makeText(LoginActivity.this, error_text , Toast. LENGTH_SHORT);
                        toast.show();
                        final EditText login_name = (EditText) findViewById(R.id.login_name);
                        final EditText login_password = (EditText) findViewById(R.id.login_password);
                        // Any fail reply turns both fields the error color, whichever value was at
                        // fault.
                        login_name.setHintTextColor(getResources().getColor(R.color.colorLoginErrorText));
                        login_name.setTextColor(getResources().getColor(R.color.colorLoginErrorText));
                        login_password.setHintTextColor(getResources().getColor(R.color.colorLoginErrorText));
                        login_password.setTextColor(getResources().getColor(R.color.colorLoginErrorText));
                        // With the keyboard hidden, the user must tap a field to type again, and
                        // that touch resets the colors through the listeners set below.
                        CommonFunctions.hideSoftKeyboard(LoginActivity.this);
                        //user_name
                        login_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    final EditText login_name = (EditText) findViewById(R.id.login_name);
                                    final EditText login_password = (EditText) findViewById(R.id.login_password);
                                    login_name.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                    login_name.setTextColor(getResources().getColor(R.color.colorLoginText));
                                    login_password.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                    login_password.setTextColor(getResources().getColor(R.color.colorLoginText));
                                }
                            }
                        });
                        //login_password
                        login_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    final EditText login_name = (EditText) findViewById(R.id.login_name);
                                    final EditText login_password = (EditText) findViewById(R.id.login_password);
                                    login_name.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                    login_name.setTextColor(getResources().getColor(R.color.colorLoginText));
                                    login_password.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                    login_password.setTextColor(getResources().getColor(R.color.colorLoginText));
                                }
                            }
                        });
                        //user_name
                        login_name.setOnTouchListener(new View.OnTouchListener() {
                            // The touch listener resets the colors even when the field already has
                            // focus, a case the focus listener misses because focus does not
                            // change. Returning false lets the field handle the touch as usual.
                            public boolean onTouch(View v, MotionEvent event) {
                                final EditText login_name = (EditText) findViewById(R.id.login_name);
                                final EditText login_password = (EditText) findViewById(R.id.login_password);
                                login_name.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                login_name.setTextColor(getResources().getColor(R.color.colorLoginText));
                                login_password.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                login_password.setTextColor(getResources().getColor(R.color.colorLoginText));
                                return false;
                            }
                        });
                        //login_password
                        login_password.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                final EditText login_name = (EditText) findViewById(R.id.login_name);
                                final EditText login_password = (EditText) findViewById(R.id.login_password);
                                login_name.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                login_name.setTextColor(getResources().getColor(R.color.colorLoginText));
                                login_password.setHintTextColor(getResources().getColor(R.color.colorLoginHint));
                                login_password.setTextColor(getResources().getColor(R.color.colorLoginText));
                                return false;
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // A parse or lookup failure, including a non-numeric id, ends here.
            // CommonFunctions.CheckXMLInternet then runs on the UI thread.
            Log.e("Error x", String.valueOf(e.getMessage()));
            runOnUiThread(new Runnable() {
                public void run() {
                    CommonFunctions.CheckXMLInternet(LoginActivity.this);
                }
            });
        }
    }

    /**
     * Opens PasswordActivity without finishing this screen, so back returns here. While the link
     * is pressed, its label is drawn without the u tags, dropping the underline, which returns on
     * release. Returning false keeps the click working.
     */
    void reset_password() {
        TextView reset_password = (TextView) findViewById(R.id.bnt_password);
        reset_password.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent h = new Intent(LoginActivity.this, PasswordActivity.class);
                startActivity(h);
            }
        });
        reset_password.setText(Html.fromHtml("<u>" + getResources().getText(R.string.login_btn_password) + "</u>"));
        reset_password.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                TextView reset_password = (TextView) findViewById(R.id.bnt_password);
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        reset_password.setText(Html.fromHtml(getResources().getText(R.string.login_btn_password) + " "));
                        break;
                    case MotionEvent.ACTION_UP:
                        reset_password.setText(Html.fromHtml("<u>" + getResources().getText(R.string.login_btn_password) + "</u>"));
                        break;
                }
                return false;
            }
        });
    }


    /**
     * The button is set to GONE, yet still wired. Its dialog offers Facebook login with the listed
     * read permissions, Google sign-in through signInGplus, or a back button that only dismisses
     * the dialog. Its press feedback works like the reset link.
     */
    void quick_registration() {
        TextView bnt_withoutlogin = (TextView) findViewById(R.id.bnt_withoutlogin);
        bnt_withoutlogin.setVisibility(View.GONE);
        bnt_withoutlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(getResources().getString(R.string.login_social))
                        .setPositiveButton("Facebook", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The Facebook result returns through onActivityResult and
                                // callbackManager to the onSuccess callback registered in
                                // onCreate.
                                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email", "user_birthday", "user_location"));
                            }
                        })
                        .setNegativeButton("Google+", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                signInGplus();
                            }
                        })
                        .setNeutralButton(getResources().getString(R.string.login_back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });
        bnt_withoutlogin.setText(Html.fromHtml("<u>" + getResources().getText(R.string.login_btn_social) + "</u>"));
        bnt_withoutlogin.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                TextView bnt_withoutlogin = (TextView) findViewById(R.id.bnt_withoutlogin);
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        bnt_withoutlogin.setText(Html.fromHtml(getResources().getText(R.string.login_btn_social) + " "));
                        break;
                    case MotionEvent.ACTION_UP:
                        bnt_withoutlogin.setText(Html.fromHtml("<u>" + getResources().getText(R.string.login_btn_social) + "</u>"));
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Opens the Google sign-in screen. Its result returns to onActivityResult under RC_SIGN_IN and
     * ends in handleSignInResult.
     */
    private void signInGplus() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    // Google+ Plus registration
    void GPlus_reg() {
        // Precondition: acct must have been set by a successful sign-in. This line sits outside
        // any try block, so a null acct throws to the caller.
        String name = acct.getDisplayName();

        // Splits the display name on single spaces and uses only the first two tokens: "X Y Z"
        // gives first name X and last name Y. A one-word name gives an empty last name.
        String[] parts = name.split(" ");
        String Firstname = parts[0];
        String Lastname = parts.length > 1 ? parts[1] : "";
        StringBuilder url = null;
        String line = null;
        String result = "";
        URL u = null;
        String part = "register/";
        BufferedReader rd = null;

        try {
            url = new StringBuilder();
            // Uses the same register endpoint as the Facebook flow, identified by gplus_id instead
            // of fb_id.
            url = url.append("" + CommonData.API_URL + part + "" + "?email=" + acct.getEmail() + "&firstname=" + Firstname + "&lastname=" + Lastname + "&gplus_id=" + acct.getId());
            //API
            String newString = url.toString().replace(" ", "%20");
            u = new URL(newString);
            Log.i(CommonData.TAG, "URL: " + u.toString());
            URLConnection conn = u.openConnection();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            line = rd.readLine().toString();
            // Append result if any more data is there
            while ((line = rd.readLine()) != null) {
                result = result + line;
            }
        } catch (MalformedURLException me) {
            me.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //Parse result
        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result); // getting DOM element
            // Register replies are read from a dict element, not from xml as in login().
            NodeList nl = doc.getElementsByTagName("dict");
            Element e = (Element) nl.item(0);
            String parser_status_text = parser.getValue(e, "status");
            // A successful register reply is only logged: no CommonData field or preference is
            // written, and the screen stays open.
            if (parser_status_text.equals("ok")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    Log.d(CommonData.TAG, "Successfully logged in via Google+");
                    }
                });
            }
            if (parser_status_text.equals("fail")) {
                error_text = parser.getValue(e, "message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        //Output error text
                        Toast toast=Toast. makeText(LoginActivity.this, error_text , Toast. LENGTH_SHORT);
                        toast.show();
                    }
                });
            }
        } catch (Exception e) {
            // Parse failures here are only logged, with no message to the user, unlike in login().
            Log.e("Error x", String.valueOf(e.getMessage()));
        }
    }


    /**
     * Keeps the signed-in account in the acct field for GPlus_reg. A failed or cancelled sign-in
     * only logs and leaves acct as it was.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(CommonData.TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, keep the account
            GoogleSignInAccount acct = result.getSignInAccount();

            this.acct = acct;
            Log.d(CommonData.TAG, "Google+ Login is OK");


        }
        else {
            Log.d(CommonData.TAG, "Google+ Login is OUT");
        }
    }

    /**
     * Results carrying RC_SIGN_IN are decoded as Google sign-in; every other request code goes to
     * the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Paired with activateApp in onResume, so Facebook app events cover each period in which this
     * screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    /**
     * Ends the view action started in onStart before disconnecting, while the client is still
     * connected. The action is rebuilt with the same title and URIs so it matches the one that was
     * started.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (client == null) return;
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Login Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.renrivik.fernfahrer/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Connects the indexing client and then starts a view action for this page. Both steps are
     * skipped when onCreate built no client.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (client == null) return;
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Login Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.renrivik.fernfahrer/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Runs on a worker thread after the Graph request completes. It sends the profile values from
     * bFacebookData to the register endpoint, then shows a success dialog or the server's fail
     * message.
     */
    void FB_API_registration() {
        StringBuilder url = null;
        String line = null;
        String result = "";
        URL u = null;
        String part = "register/";
        BufferedReader rd = null;

        try {
            url = new StringBuilder();
            // Bundle.getString returns null for a missing key, and string concatenation writes
            // that as the text null. An absent birthday is therefore sent as birthdate=null.
            url = url.append("" + CommonData.API_URL + part + "" + "?email=" + bFacebookData.getString("email") + "&firstname=" + bFacebookData.getString("first_name") + "&lastname=" + bFacebookData.getString("last_name") + "&city=" + bFacebookData.getString("location") + "&birthdate=" + bFacebookData.getString("birthday") + "&gender=" + bFacebookData.getString("gender") + "&fb_id=" + bFacebookData.getString("idFacebook"));
            //API
            String newString = url.toString().replace(" ", "%20");
            u = new URL(newString);
            Log.i(CommonData.TAG, "URL: " + u.toString());
            URLConnection conn = u.openConnection();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            line = rd.readLine().toString();
            // Append result if any more data is there
            while ((line = rd.readLine()) != null) {
                result = result + line;
            }
        } catch (MalformedURLException me) {
            me.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //Parse result
        try {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result); // getting DOM element
            NodeList nl = doc.getElementsByTagName("dict");
            Element e = (Element) nl.item(0);
            String parser_status_text = parser.getValue(e, "status");
            // On ok a dialog confirms the social registration. Its OK button only logs; no
            // CommonData field or preference is written and the screen stays open.
            if (parser_status_text.equals("ok")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getText(R.string.registration_success_social_reg) )
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(CommonData.TAG, "Successfully logged in via Facebook");
                                    }
                                })
                                .show();
                    }
                });
            }
            if (parser_status_text.equals("fail")) {
                error_text = parser.getValue(e, "message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        //Output error text
                        Toast toast=Toast. makeText(LoginActivity.this, error_text , Toast. LENGTH_SHORT);
                        toast.show();
                    }
                });
            }
        } catch (Exception e) {
            // Parse failures are only logged, as in GPlus_reg.
            Log.e("Error x", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Opens RegistrationActivity and finishes this screen, so back from registration does not
     * return here, unlike the reset link. The press feedback matches the other links.
     */
    void registration(){
        TextView bnt_registration = (TextView) findViewById(R.id.bnt_registration);
        bnt_registration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent h = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(h);
                finish();
            }
        });
        bnt_registration.setText(Html.fromHtml("<u>" + getResources().getText(R.string.login_btn_reg) + "</u>"));
        bnt_registration.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                TextView bnt_registration = (TextView) findViewById(R.id.bnt_registration);
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        bnt_registration.setText(Html.fromHtml(getResources().getText(R.string.login_btn_reg) + " "));
                        break;
                    case MotionEvent.ACTION_UP:
                        bnt_registration.setText(Html.fromHtml("<u>" + getResources().getText(R.string.login_btn_reg) + "</u>"));
                        break;
                }
                return false;
            }
        });
    }


}
