/*
 * Shows a swipeable pager of video thumbnails taken from the shared CommonData.DETAIL_IDS and
 * DETAIL_URLS arrays, and for the selected page fetches the video's details and its comment thread
 * from the HTTP API in CommonData.API_URL. onResume drives setup in a fixed order: init_pager,
 * init, init_toolbar, then set_data for CommonData.DETAIL_START_POSITION; each later page change
 * calls set_data again. Network calls run in AsyncTasks, and view changes from them are posted
 * back with runOnUiThread. State is shared through static CommonData fields such as the user id,
 * the start position, the comment sort order and the comment id to jump to. Posting a comment or
 * switching the sort order reloads the list through get_comments.
 */
package com.renrivik.fernfahrer;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Like, unlike, flag, delete and comment actions all use CommonData.USER_ID > 0 as the logged-in
 * test and otherwise show a dialog offering LoginActivity.
 */
public class Video2Activity extends AppCompatActivity {

    /**
     * Default display, assigned in init; init_toolbar reads its width, so init must run before
     * init_toolbar, as onResume does.
     */
    Display display;
    /**
     * The ViewGroup last passed to TouchImageAdapter.instantiateItem; both the adapter and
     * onPageSelected resize it to the selected picture's scaled height.
     */
    ViewGroup containerVALAMI;
    /**
     * Static reference to this activity, assigned in onCreate only when the internet check passes.
     */
    public static Activity fa;
    /**
     * User-name label of the comment whose id equals CommonData.DETAIL_COMMENT_ID, set while
     * get_comments builds the list; init_go2Comment scrolls to it and flashes its parent.
     */
    TextView ScrollBookmark;
    /**
     * Raw XML text of the most recent getVideo response, written on the background thread in
     * set_data before parsing.
     */
    private String data_db="";
    /**
     * Holds the "message" value from a response whose status is "fail", from either the video
     * details or the comment list.
     */
    private String error_text="";
    /**
     * Screen density from DisplayMetrics, refreshed by every call to init.
     */
    public static float scale  = 0;
    /**
     * Index into the current comment list of the most recent root comment; get_comments resets it
     * on each rebuild and files every following reply under it.
     */
    int last_root=0;
    /**
     * Number of replies stored so far under the root at last_root, which is also the next free
     * slot in that root's row of parentIdArray.
     */
    int subpointer=0;
    /**
     * Id of the video whose details were last requested by set_data; the share icon appends it to
     * the share link.
     */
    private String share_id;

    /**
     * Null until init_pager runs; several handlers read its current item to choose which id in
     * CommonData.DETAIL_IDS to act on.
     */
    private ExtendedViewPager mViewPager;
    /**
     * Whether the current user likes the shown video, set from liked_by_me in set_data and flipped
     * by like_button.
     */
    private Boolean liked;

    public static String SliderUpstate = "";
    public static String SliderUpstatePrevious = "";

    public static SlidingUpPanelLayout slider_upanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init_sort and the other findViewById calls below,
        // otherwise they would find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video2);

        // Init Sort
        init_sort();


        // Without a connection the toolbar setup and the username click handler are skipped;
        // init_sort and init_go2Comment still run.
        if (CommonFunctions.CheckInternet(Video2Activity.this)) {

            // var fa
            fa = this;


            // init toolbar above
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // init_toolbar sets the same toolbar again on every onResume.
            setSupportActionBar(toolbar);

            TextView username = (TextView) findViewById(R.id.info_username);
            // Tapping the author name opens that author's profile.
            username.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // set var
                    CommonData.PROFILVIEW_FROM = 1;
                    // Copies the _temp profile fields, which set_data fills from the current
                    // video's details, into the PROFILVIEW_ fields before starting
                    // ProfilViewActivity, so the profile matches the video shown when tapped.
                    CommonData.PROFILVIEW_USERID = CommonData.PROFILVIEW_USERID_temp;
                    CommonData.PROFILVIEW_USERNAME =CommonData.PROFILVIEW_USERNAME_temp;
                    CommonData.PROFILVIEW_USERLIKE = CommonData.PROFILVIEW_USERLIKE_temp;

                    Intent myIntent = new Intent(Video2Activity.this, ProfilViewActivity.class);
                    startActivity(myIntent);

                }
            });
        }

        // init go to comment
        init_go2Comment();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled here; everything goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads display metrics and wires the share icon and the comment icon; called from onResume on
     * every resume, so the listeners are replaced each time.
     */
    void init() {

        display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        scale = dm.density;

        ImageView shareicon = (ImageView) findViewById(R.id.info_share);
        shareicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The link uses share_id as last assigned by set_data's background task, so it
                // follows the page whose details were fetched most recently.
                CommonFunctions.share(Video2Activity.this,"fernfahrer-reporter.de/video/"+share_id);
            }
        });

        final ImageView comicon = (ImageView) findViewById(R.id.comicon);
        // Kept as a final local so the nested anonymous listeners and tasks can reach the
        // activity.
        final Video2Activity activity = this;
        comicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Builds the dialog for a new top-level comment on the current video.
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_comment, null);

                builder.setView(view);

                final TextView commented_item = (TextView) view.findViewById(R.id.commented_comment);
                // The quoted comment and quoted author fields are hidden because a top-level
                // comment has no parent to show; reply dialogs in get_comments fill them instead.
                commented_item.setVisibility(View.GONE);

                final TextView commented_user = (TextView) view.findViewById(R.id.commented_user);
                commented_user.setVisibility(View.GONE);

                builder.setPositiveButton(getResources().getText(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Text is read and sent only when a connection is present; otherwise the
                        // OK tap simply closes the dialog.
                        if (CommonFunctions.CheckInternet(activity)) {

                            final String strComment = ((EditText) view.findViewById(R.id.edit1)).getText().toString();

                            AsyncTask<Void, Void, Void> mTask1 = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... aVoid) {

                                    // Sends the comment for the video at the pager's current
                                    // position; where reply dialogs pass the parent comment's id,
                                    // this passes 0.
                                    CommonFunctions.sendComment("addVideoComment",Integer.parseInt(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]),0,strComment);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {

                                    super.onPostExecute(aVoid);

                                    // The reload task starts only in onPostExecute, after
                                    // sendComment has returned, so the refreshed list can include
                                    // the new comment.
                                    AsyncTask<Void, Void, Void> mTask2 = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... aVoid) {
                                            // The current item is read again when the reload runs,
                                            // so if the user swiped meanwhile the comments of the
                                            // new page are loaded.
                                            get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);

                                        }
                                    };
                                    mTask2.execute();

                                }
                            };
                            mTask1.execute();
                        }

                    }
                });

                builder.setNegativeButton(getResources().getText(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                // The dialog is created in every case but shown only to logged-in users; guests
                // get the login prompt instead.
                AlertDialog dialog = builder.create();

                // If the user is logged in
                if (CommonData.USER_ID > 0)
                {

                    dialog.show();

                }
                else // ask for login
                {
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(getResources().getString(R.string.alert_text2))
                            .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {


                                    Intent myIntent = new Intent(activity, LoginActivity.class);
                                    startActivity(myIntent);

                                }
                            }).setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
                }
            }
        });

        // The comment count text acts as a second tap target for the comment icon.
        TextView comicon_text = (TextView) findViewById(R.id.comicon_text);
        comicon_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                comicon.performClick();
            }
        });

    }

    /**
     * Turns the shared toolbar into a back bar: logo and search icon are hidden, and the search
     * icon's view is later reused by set_data as the flag or delete button.
     */
    void init_toolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView logo = (ImageView) findViewById(R.id.toolbar_logo);
        logo.setVisibility(View.GONE);

        ImageView search = (ImageView) findViewById(R.id.toolbar_serach);
        search.setVisibility(View.GONE);

        // SET left side menu button
        ImageView left_menu_btn = (ImageView) findViewById(R.id.toolbar_menu);
        // The left menu button becomes a back arrow that just finishes this activity.
        left_menu_btn.setImageResource(R.drawable.icon_back);

        left_menu_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });

        // set center title img
        TextView center_title = (TextView) findViewById(R.id.toolbar_title);
        center_title.setText("");
        center_title.setVisibility(View.VISIBLE);
        // The title is sized to the full display width with a height of width × 88 / 640; for a
        // 1080-pixel-wide display that is 95040 / 640 = 148 after integer division.
        center_title.getLayoutParams().width = display.getWidth();
        center_title.getLayoutParams().height = display.getWidth() * 88 / 640;

    }

    /**
     * Sends an unlike for the current video; like_button has already updated the count and icon,
     * so the response is only logged and onPostExecute does nothing.
     */
    void send_unlike() {


        // like_button only calls this when USER_ID > 0, so the login prompt branch here covers
        // other callers.
        if (CommonData.USER_ID > 0)
        {

            // The id is read on the UI thread before the task starts, so a swipe during the
            // request does not change which video is unliked.
            final String pic_id = CommonData.DETAIL_IDS[mViewPager.getCurrentItem()];

            AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    URL url = null;
                    BufferedReader reader = null;
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        // A GET request with the video id and user id as query parameters.
                        url = new URL(CommonData.API_URL + "unlikeVideo/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);

                        Log.i(CommonData.TAG, "URL: " + url.toString());

                        URLConnection connection = null;
                        connection = url.openConnection();

                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        // read the output from the server, the first line is skipped
                        reader.readLine().toString();

                        // Remaining lines are joined with no separator, so the logged result is
                        // one line of text.
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    String result = stringBuilder.toString();

                    Log.i(CommonData.TAG, "Result: " + result);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                }
            };
            mTask.execute();
        }
        else // ask for login
        {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.alert_text2))
                    .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Intent myIntent = new Intent(Video2Activity.this, LoginActivity.class);
                            startActivity(myIntent);
                        }
                    }).setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        }

    }

    /**
     * Mirror of send_unlike that calls likeVideo; the count and icon were already changed by
     * like_button and the reply is only logged.
     */
    void send_like() {

        if (CommonData.USER_ID > 0) {
            // Captured before the task runs, for the same reason as in send_unlike.
            final String pic_id = CommonData.DETAIL_IDS[mViewPager.getCurrentItem()];

            AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    URL url = null;
                    BufferedReader reader = null;
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        url = new URL(CommonData.API_URL + "likeVideo/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);

                        Log.i(CommonData.TAG, "URL: " + url.toString());

                        URLConnection connection = null;
                        connection = url.openConnection();

                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        // read the output from the server, the first line is skipped
                        reader.readLine().toString();

                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    String result = stringBuilder.toString();

                    Log.i(CommonData.TAG, "Result: " + result);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                }
            };
            mTask.execute();
        }
        else // ask for login
        {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.alert_text2))
                    .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            Intent myIntent = new Intent(Video2Activity.this, LoginActivity.class);
                            startActivity(myIntent);

                        }
                    }).setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        }

    }

    /**
     * Wires the top-right toolbar button to a popup menu: "DELETE" gives delete and edit entries
     * for the user's own video, "FLAG" gives a report entry for anyone else's. Any other type
     * leaves the button's click listener as it was.
     */
    void init_flagORdelete(final String type) {

        // Id and URL are captured at call time, so the menu acts on the video that was current
        // when set_data finished, not when it is tapped.
        final String pic_id = CommonData.DETAIL_IDS[mViewPager.getCurrentItem()];
        final String pic_url= CommonData.DETAIL_URLS[mViewPager.getCurrentItem()];


        ImageView frag_top_right = (ImageView) findViewById(R.id.toolbar_serach);

        Log.d(CommonData.TAG, "pic_id: " + pic_id);
        Log.d(CommonData.TAG, "init_flagORdelete type:" + type);

        // set flag / delete icon
        frag_top_right.setImageResource(R.drawable.options_menu);



        if (type.equals("DELETE")) {
            frag_top_right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    PopupMenu defPopupMenu = new PopupMenu(Video2Activity.this, v);
                    MenuInflater inflater = defPopupMenu.getMenuInflater();
                    inflater.inflate(R.menu.activity_options_my, defPopupMenu.getMenu());

                    defPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Delete asks for confirmation, then calls deleteVideo in the
                            // background.
                            if (item.getItemId() == R.id.action_delete) {
                                new AlertDialog.Builder(Video2Activity.this)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(getResources().getText(R.string.delete_alert))
                                        .setPositiveButton(getResources().getText(R.string.delete_alert_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
                                                    @Override
                                                    protected String doInBackground(Void... params) {

                                                        URL url = null;
                                                        BufferedReader reader = null;
                                                        StringBuilder stringBuilder = new StringBuilder();

                                                        try {
                                                            url = new URL(CommonData.API_URL + "deleteVideo/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);

                                                            Log.i(CommonData.TAG, "URL: " + url.toString());

                                                            URLConnection connection = null;
                                                            connection = url.openConnection();

                                                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                                                            // read the output from the server, the first line is skipped
                                                            reader.readLine().toString();

                                                            String line = null;
                                                            while ((line = reader.readLine()) != null) {
                                                                stringBuilder.append(line);
                                                            }

                                                        } catch (MalformedURLException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (reader != null) {
                                                                try {
                                                                    reader.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                        }

                                                        String result = stringBuilder.toString();

                                                        Log.i(CommonData.TAG, "Result: " + result);

                                                        return result;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String result) {
                                                        // Success is detected by the literal substring
                                                        // <status>ok</status> in the joined response;
                                                        // anything else, including an empty response after a
                                                        // network error, goes to CheckXMLInternet.
                                                        if (!result.contains("<status>ok</status>")) {
                                                            CommonFunctions.CheckXMLInternet(Video2Activity.this);
                                                            return;
                                                        }
                                                        Toast.makeText(Video2Activity.this, getResources().getText(R.string.delete_succes), Toast.LENGTH_SHORT).show();


                                                        // remove video from list
                                                        String[] NewDETAIL_IDS = new String[CommonData.DETAIL_IDS.length - 1];
                                                        String[] NewDETAIL_URLS = new String[CommonData.DETAIL_URLS.length - 1];

                                                        int pointer = 0;

                                                        // The pointer bound stops the copy once the shorter
                                                        // arrays are full, so it never writes past their
                                                        // end.
                                                        for (int i = 0; i < CommonData.DETAIL_IDS.length && pointer < NewDETAIL_IDS.length; i++) {
                                                            if (i != mViewPager.getCurrentItem()) {

                                                                NewDETAIL_IDS[pointer] = CommonData.DETAIL_IDS[i];
                                                                NewDETAIL_URLS[pointer] = CommonData.DETAIL_URLS[i];

                                                                pointer++;
                                                            }
                                                        }
                                                        CommonData.DETAIL_IDS = new String[pointer + 1];
                                                        CommonData.DETAIL_URLS = new String[pointer + 1];

                                                        // The shortened arrays replace the shared ones that
                                                        // the caller and the next pager adapter read.
                                                        CommonData.DETAIL_IDS = NewDETAIL_IDS;
                                                        CommonData.DETAIL_URLS = NewDETAIL_URLS;
                                                        // Points the start position at the previous video;
                                                        // deleting item 0 yields -1, which set_data clamps
                                                        // to 0.
                                                        CommonData.DETAIL_START_POSITION = mViewPager.getCurrentItem() - 1;
                                                        // Flag left in CommonData for the screen shown after
                                                        // this activity closes.
                                                        CommonData.DELETE_RESUME_USER_VID = 1;

                                                        finish(); // CLOSE ACTIVITY

                                                    }
                                                };
                                                mTask.execute();


                                            }
                                        }).setNegativeButton(getResources().getText(R.string.delete_alert_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                            }
                            // Edit stores the media id, URL and type in CommonData for
                            // DescriptionModActivity; CommonData.MOD_TEXT was already set from the
                            // description by set_data.
                            if (item.getItemId() == R.id.action_edit) {

                                // Integer.parseInt throws NumberFormatException if the id is not a
                                // whole number.
                                CommonData.MOD_MEDIA_ID= Integer.parseInt(pic_id);
                                CommonData.MOD_URL = pic_url;
                                CommonData.MOD_MEDIA_TYPE="video";

                                Intent myIntent = new Intent(Video2Activity.this, DescriptionModActivity.class);
                                startActivity(myIntent);
                            }

                            // Returns false for every item, after the chosen action has run.
                            return false;
                        }
                    });


                    defPopupMenu.show();

                }
            });
        }

        // Flag menu for a video owned by someone else, with a confirmation dialog before the
        // request.
        if (type.equals("FLAG")) {
            frag_top_right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    PopupMenu defPopupMenu = new PopupMenu(Video2Activity.this, v);
                    MenuInflater inflater = defPopupMenu.getMenuInflater();
                    inflater.inflate(R.menu.activity_options, defPopupMenu.getMenu());

                    defPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId() == R.id.action_flagit) {
                                new AlertDialog.Builder(Video2Activity.this)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(getResources().getText(R.string.flagged_alert))
                                        .setPositiveButton(getResources().getText(R.string.delete_alert_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
                                                    @Override
                                                    protected String doInBackground(Void... params) {

                                                        URL url = null;
                                                        BufferedReader reader = null;
                                                        StringBuilder stringBuilder = new StringBuilder();

                                                        try {
                                                            // Same request pattern as delete, calling flagVideo
                                                            // with the video and user ids.
                                                            url = new URL(CommonData.API_URL + "flagVideo/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);

                                                            Log.i(CommonData.TAG, "URL: " + url.toString());

                                                            URLConnection connection = null;
                                                            connection = url.openConnection();

                                                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                                                            // read the output from the server, the first line is skipped
                                                            reader.readLine().toString();

                                                            String line = null;
                                                            while ((line = reader.readLine()) != null) {
                                                                stringBuilder.append(line);
                                                            }

                                                        } catch (MalformedURLException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (reader != null) {
                                                                try {
                                                                    reader.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                        }

                                                        String result = stringBuilder.toString();

                                                        Log.i(CommonData.TAG, "Result: " + result);

                                                        return result;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String result) {
                                                        // Only a response containing the ok status shows the
                                                        // success toast; the list and the activity stay as
                                                        // they are.
                                                        if (!result.contains("<status>ok</status>")) {
                                                            CommonFunctions.CheckXMLInternet(Video2Activity.this);
                                                            return;
                                                        }
                                                        Toast.makeText(Video2Activity.this, getResources().getText(R.string.flagged_succes), Toast.LENGTH_SHORT).show();


                                                    }
                                                };
                                                mTask.execute();
                                            }
                                        }).setNegativeButton(getResources().getText(R.string.delete_alert_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                            }

                            return false;
                        }
                    });

                    defPopupMenu.show();
                }
            });
        }
    }

    /**
     * Loads details and comments for the page at position: clamps negatives to 0, finishes the
     * activity when the id list is empty, and otherwise runs the fetch after a 200 ms delay.
     */
    void set_data(int position) {

        if (position<0) {
            position=0;
        }

        // Holds the array reference of this moment, so a later replacement of
        // CommonData.DETAIL_IDS does not change the id this call fetches.
        final String[] imagesID=CommonData.DETAIL_IDS;

        if (imagesID.length>0) {
            Log.d(CommonData.TAG, "onPageSelected:" + position);

            final int finalPosition = position;

            // Created now but executed from the delayed runnable below.
            final AsyncTask<Void, Void, Void> mTask2 = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // Assigned on the background thread; the share link picks it up from here.
                    share_id = imagesID[finalPosition];

                    URL url = null;
                    BufferedReader reader = null;
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        // Sends user_id too, which the response uses for the liked_by_me field.
                        url = new URL(CommonData.API_URL + "getVideo/?id=" + imagesID[finalPosition] + "&user_id=" + CommonData.USER_ID);

                        Log.i(CommonData.TAG, "URL: " + url.toString());

                        URLConnection connection = null;
                        connection = url.openConnection();

                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        // read the output from the server, the first line is skipped
                        reader.readLine().toString();

                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    String result = stringBuilder.toString();

                    Log.i(CommonData.TAG, "Result: " + result);

                    data_db = result;

                    // PARSE XML
                    try {

                        XMLParser parser = new XMLParser();
                        Document doc = parser.getDomElement(data_db);
                        // The first dict element carries the status; the first data element
                        // carries the video fields.
                        Element c_status = (Element) doc.getElementsByTagName("dict").item(0);
                        String status = parser.getValue(c_status, "status");
                        NodeList nl_data = doc.getElementsByTagName("data");

                        if (status.equals("ok")) {

                            Element c_data = (Element) nl_data.item(0);

                            final String desc = parser.getValue(c_data, "description");
                            // Saved so DescriptionModActivity can start from the current
                            // description.
                            CommonData.MOD_TEXT = desc;
                            Log.d(CommonData.TAG, "desc:" + desc);

                            // Stream URL kept in CommonData; the play button opens
                            // VideoStreamActivity, which starts with this value set.
                            CommonData.VIDEOSTREAM_URL = parser.getValue(c_data, "video_url");

                            final String info_txt = parser.getValue(c_data, "created_at_label");
                            final String username = parser.getValue(c_data, "username");
                            final String numberOfLikes = parser.getValue(c_data, "numberOfLikes");
                            final String liked_by_me = parser.getValue(c_data, "liked_by_me");
                            final String user_id = parser.getValue(c_data, "user_id");

                            // A non-numeric user_id throws here; the catch below then skips the
                            // view update, but get_comments still runs after it.
                            CommonData.PROFILVIEW_USERID_temp = Integer.parseInt(user_id);
                            CommonData.PROFILVIEW_USERNAME_temp = username;
                            // Prefixing "0" turns an empty value into 0, e.g. "" gives "0" → 0 and
                            // "12" gives "012" → 12.
                            CommonData.PROFILVIEW_USERLIKE_temp = Integer.parseInt("0" + parser.getValue(c_data, "user_likes"));

                            // Views may only be changed on the main thread, so all panel updates
                            // are posted there.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    TextView info_username = (TextView) findViewById(R.id.info_username);
                                    info_username.setText(username);

                                    TextView info_like_count = (TextView) findViewById(R.id.info_like_count);
                                    info_like_count.setText(numberOfLikes);

                                    TextView info_desc = (TextView) findViewById(R.id.info_desc);
                                    info_desc.setText(desc);

                                    TextView info_text = (TextView) findViewById(R.id.info_text);
                                    info_text.setText(info_txt);

                                    // own video: delete, other's video: flag
                                    if (CommonData.USER_ID > 0) {

                                        ImageView frag_top_right = (ImageView) findViewById(R.id.toolbar_serach);

                                        // Owner of the video gets the delete menu, anyone else the
                                        // flag menu.
                                        if (CommonData.USER_ID == Integer.parseInt(user_id)) {
                                            frag_top_right.setImageResource(R.drawable.icon_delete);
                                            init_flagORdelete("DELETE");
                                        } else {
                                            frag_top_right.setImageResource(R.drawable.icon_flag);
                                            init_flagORdelete("FLAG");
                                        }

                                        frag_top_right.setVisibility(View.VISIBLE);
                                    }

                                    ImageView likeicon = (ImageView) findViewById(R.id.like_icon);

                                    // The server sends "1" when the user already likes the video;
                                    // any other value shows the empty icon.
                                    if (liked_by_me.equals("1")) {
                                        likeicon.setImageResource(R.drawable.like);
                                        liked = true;
                                    } else {
                                        likeicon.setImageResource(R.drawable.like_white);
                                        liked = false;
                                    }

                                    // The icon and the like count both toggle the like through
                                    // like_button.
                                    likeicon.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            like_button();
                                        }
                                    });

                                    info_like_count.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            like_button();
                                        }
                                    });

                                }
                            });

                        }

                        // On "fail" only the message is kept; the panel keeps its previous values.
                        if (status.equals("fail")) {

                            error_text = parser.getValue(c_status, "message");

                        }

                    } catch (Exception e) {
                        Log.e("Error x", String.valueOf(e.getMessage()));
                    }

                    // Comments load on the same background thread after the details, whether or
                    // not parsing succeeded.
                    get_comments(imagesID[finalPosition]);

                    // Remembered so the next onResume reopens the same page.
                    CommonData.DETAIL_START_POSITION = finalPosition;

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                }

            };


            // The Handler is tied to the calling thread's looper, so the runnable runs on the main
            // thread 200 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    ImageView flag = (ImageView) findViewById(R.id.toolbar_serach);
                    // Hides the flag/delete button until the details of the new page decide
                    // whether it should show.
                    flag.setVisibility(View.GONE);


                    mTask2.execute();
                }
            }, 200);
        }
        else {
            // With no videos left, the flag is set and the activity closes.
            CommonData.DELETE_RESUME_USER_VID=1;
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Logs the action code of every touch event, then dispatches it normally.
        Log.d(CommonData.TAG, "MEGVAN:" + ev.getAction());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds a fresh adapter over the current shared arrays on every onResume, restores the saved
     * page and listens for page changes.
     */
    void init_pager () {

    // init
    mViewPager = (ExtendedViewPager) findViewById(R.id.container);
    mViewPager.setAdapter(new TouchImageAdapter());
    // The page is set before the listener is attached, so this jump fires no onPageSelected;
    // onResume calls set_data itself instead.
    mViewPager.setCurrentItem(CommonData.DETAIL_START_POSITION);
    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {

            AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Downloaded on the background thread; only the size is used here, not the
                    // pixels.
                    final Bitmap tmpCurrentPic = CommonFunctions.getBitmapFromURL(CommonData.DETAIL_URLS[position]);

                    runOnUiThread(new Runnable() {
                        public void run() {

                            Display display = getWindowManager().getDefaultDisplay();
                            int width = display.getWidth();  // deprecated
                            int height = display.getHeight();  // deprecated
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);

                            // Scales the picture to the display width; e.g. width 1080 and a 640 ×
                            // 360 bitmap give szoroz = 1.6875 and picHeight = 607.5, cast to 607.
                            double szoroz =(double)width / tmpCurrentPic.getWidth();
                            double picHeight = tmpCurrentPic.getHeight()*szoroz;

                            Log.i(CommonData.TAG, "Display -------------------------------------");
                            Log.i(CommonData.TAG, "Display Width: "+width);
                            Log.i(CommonData.TAG, "Display Height: "+height);
                            Log.i(CommonData.TAG, "Display Bitmap Width: " + tmpCurrentPic.getWidth());
                            Log.i(CommonData.TAG, "Display Bitmap Height: "+tmpCurrentPic.getHeight());
                            Log.i(CommonData.TAG, "Display szoroz: " + szoroz);
                            Log.i(CommonData.TAG, "Display szoroz2: "+(double)width / tmpCurrentPic.getWidth());
                            Log.i(CommonData.TAG, "Display picHeight: " + picHeight);
                            Log.i(CommonData.TAG, "Display //-----------------------------------");


                            Animation a = AnimationUtils.loadAnimation(Video2Activity.this, R.anim.activity_fadeout_2);
                            Animation b = AnimationUtils.loadAnimation(Video2Activity.this, R.anim.activity_fadein_fast);

                            boolean felt = false;

                            // The fade-out and fade-in run only when the size actually changes, so
                            // swiping between pictures of equal size does not flicker.
                            if (containerVALAMI.getWidth()!=width || containerVALAMI.getHeight()!=(int)picHeight) {

                                containerVALAMI.startAnimation(a);
                                felt = true;

                            }
                            containerVALAMI.setLayoutParams(new RelativeLayout.LayoutParams(width, (int)picHeight));
                            if (felt) {
                                containerVALAMI.startAnimation(b);
                            }

                        }
                    });

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {


                }
            };
            mTask.execute();


            // Called at once, without waiting for the bitmap task to finish.
            set_data(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(CommonData.TAG, "onPageScrollStateChanged:" + state);
        }
    });

}

    @Override
    public void onResume() {
        super.onResume();
        // Setup repeats on every resume, for example after returning from login or editing, so
        // views and data reflect the current user and the current shared arrays.
        if (CommonFunctions.CheckInternet(Video2Activity.this)) {

            // Must run before set_data, which reads mViewPager; init must run before init_toolbar,
            // which reads display.
            init_pager();

            // Happy INIT
            init();

            // Happy INIT_TOOLBAR
            init_toolbar();

            // Happy set data
            set_data(CommonData.DETAIL_START_POSITION);
        }
    }

    /**
     * Each page is a RelativeLayout with the thumbnail and a play button overlay, filled in
     * asynchronously after the page view is returned.
     */
    class TouchImageAdapter extends PagerAdapter {
    /**
     * Both fields take the arrays current when the adapter is built; init_pager creates a new
     * adapter on each resume, so a delete shows up on the next resume.
     */
    private String[] imagesURI = CommonData.DETAIL_URLS;
    private String[] imagesID = CommonData.DETAIL_IDS;

    @Override
    public int getCount() {
        return imagesURI.length;
    }

    @Override
    public View instantiateItem(final ViewGroup container, final int position) {

        Log.i(CommonData.TAG, "Display - Current:" + mViewPager.getCurrentItem());
        Log.i(CommonData.TAG, "Display - position:" + position);

        // Every instantiation records the container, which is the pager itself, for the resizing
        // code.
        containerVALAMI = container;

        // The encoded URL is written back into the array, which is the same array object as
        // CommonData.DETAIL_URLS when the adapter was built.
        imagesURI[position] = Uri.encode(imagesURI[position], CommonData.ALLOWED_URI_CHARS);

        final RelativeLayout con = new RelativeLayout(container.getContext());
        con.setGravity(Gravity.CENTER);

        final ImageView img = new ImageView(container.getContext());

        final ImageView play = new ImageView(container.getContext());
        play.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        play.setImageResource(R.drawable.video_play);


        AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Loads this page's picture for display and the current page's picture to size the
                // pager, so the height follows the visible page rather than a neighbour.
                final Bitmap tmpPic = CommonFunctions.getBitmapFromURL(imagesURI[position]);
                final Bitmap tmpCurrentPic = CommonFunctions.getBitmapFromURL(imagesURI[mViewPager.getCurrentItem()]);
                runOnUiThread(new Runnable() {
                    public void run() {

                        img.setImageBitmap(tmpPic);

                        // Play records this page as the start position and opens the stream
                        // screen.
                        play.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                CommonData.DETAIL_START_POSITION = position;

                                Intent myIntent = new Intent(Video2Activity.this, VideoStreamActivity.class);
                                startActivity(myIntent);
                            }
                        });

                        // new size
                        Display display = getWindowManager().getDefaultDisplay();
                        int width = display.getWidth();  // deprecated
                        int height = display.getHeight();  // deprecated
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        // Same width-based scaling as in onPageSelected.
                        double szoroz =(double)width / tmpCurrentPic.getWidth();
                        double picHeight = tmpCurrentPic.getHeight()*szoroz;

                        Log.i(CommonData.TAG, "Display -------------------------------------");
                        Log.i(CommonData.TAG, "Display Width: "+width);
                        Log.i(CommonData.TAG, "Display Height: "+height);
                        Log.i(CommonData.TAG, "Display Bitmap Width: " + tmpCurrentPic.getWidth());
                        Log.i(CommonData.TAG, "Display Bitmap Height: "+tmpCurrentPic.getHeight());
                        Log.i(CommonData.TAG, "Display szoroz: " + szoroz);
                        Log.i(CommonData.TAG, "Display szoroz2: "+(double)width / tmpCurrentPic.getWidth());
                        Log.i(CommonData.TAG, "Display picHeight: " + picHeight);
                        Log.i(CommonData.TAG, "Display //-----------------------------------");

                        // The thumbnail is given the full display width and height inside the
                        // page.
                        con.addView(img, width, height);
                        con.addView(play, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                        // destroyItem tags removed pages, so a page destroyed before its bitmaps
                        // arrive is not added back to the pager.
                        if (con.getTag() == null) {
                            container.addView(con, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        }

                        Animation a = AnimationUtils.loadAnimation(Video2Activity.this, R.anim.activity_fadeout_2);
                        Animation b = AnimationUtils.loadAnimation(Video2Activity.this, R.anim.activity_fadein_fast);

                        boolean felt = false;

                        // Only a size change triggers the fade animations.
                        if (containerVALAMI.getWidth()!=width || containerVALAMI.getHeight()!=(int)picHeight) {

                            containerVALAMI.startAnimation(a);
                            felt = true;

                        }
                        containerVALAMI.setLayoutParams(new RelativeLayout.LayoutParams(width, (int)picHeight));
                        if (felt) {
                            containerVALAMI.startAnimation(b);
                        }

                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        };
        mTask.execute();

        // Returned empty right away; isViewFromObject matches this same object later.
        return con;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page and tags it so a still-running load in instantiateItem will skip adding
        // it.
        container.removeView((View )object);
        ((View) object).setTag("destroyed");
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Pages are their own key objects, so identity is the match.
        return arg0 == arg1;
    }
}

    /**
     * Fetches and rebuilds the comment list for one video id; it does network I/O and must be
     * called off the main thread, as every caller in this class does through an AsyncTask. Root
     * comments show directly, replies stay hidden under an arrow on their root.
     */
    void get_comments(String imagesID) {
        ///////////////////////////////////// COMMENT
        Log.i(CommonData.TAG, "get_comments:" + imagesID);

        URL url = null;
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {

            // Sort value 1 requests newest first; any other value requests best first.
            if (CommonData.DETAIL_COMMENT_SORT == 1) {
                url = new URL(CommonData.API_URL + "getVideoComments/?id=" + imagesID + "&sort=new");
            } else {
                url = new URL(CommonData.API_URL + "getVideoComments/?id=" + imagesID + "&sort=best");
            }
            Log.i(CommonData.TAG, "URL: " + url.toString());

            URLConnection connection = null;
            connection = url.openConnection();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // read the output from the server, the first line is skipped
            reader.readLine().toString();

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        String result = stringBuilder.toString();

        Log.i(CommonData.TAG, "Result: " + result);

        //////////////////////////////// ENDCOMMENT

        if (result.contains("</xml>")) {

            // PARSE XML ---------------------------------------------------------------------------------------------------------------------------------
            try {

                final XMLParser parser_db = new XMLParser();
                Document doc_db = parser_db.getDomElement(result);
                Element c_db_status = (Element) doc_db.getElementsByTagName("dict").item(0);
                String status = parser_db.getValue(c_db_status, "status");

                // Each datum element is one comment, roots and replies in one flat list.
                final NodeList nlsub_db = doc_db.getElementsByTagName("datum");



                // CLEANING CURRENT COMMENT

                runOnUiThread(new Runnable() {
                    public void run() {

                        LinearLayout linear = (LinearLayout) findViewById(R.id.comment_containrer);
                        linear.removeAllViews();

                        // NO COMMENT
                        TextView txt_nocomment = (TextView) findViewById(R.id.txt_nocomment);
                        txt_nocomment.setVisibility(View.GONE);

                    }
                });


                // A non-empty list builds comment views; an empty list with ok status shows the
                // empty message instead.
                if (nlsub_db.getLength()>0) {



                if (status.equals("ok")) {

                    final LayoutInflater toInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                    // Per-comment arrays indexed by position in the response, so the arrow
                    // listeners can reach the view of a given root later.
                    final RelativeLayout[] comment_item = new RelativeLayout[nlsub_db.getLength()];
                    final int[] last_id = new int[nlsub_db.getLength()] ;
                    final ImageView[] arrow = new ImageView[nlsub_db.getLength()];
                    final ImageView[] com_addcomm = new ImageView[nlsub_db.getLength()];
                    final TextView[] comm_user = new TextView[nlsub_db.getLength()];
                    final TextView[] comm_text = new TextView[nlsub_db.getLength()];
                    final SpannableString[] comm_text_string = new SpannableString[nlsub_db.getLength()];

                    final LinearLayout linear = (LinearLayout) findViewById(R.id.comment_containrer);

                    // Each root gets 1000 slots for its replies; a root with more than 1000
                    // replies throws ArrayIndexOutOfBoundsException, caught by the catch below.
                    final RelativeLayout[][] parentIdArray = new RelativeLayout[nlsub_db.getLength()][1000];

                    final ClickableSpan[] clickableSpan1 = new ClickableSpan[nlsub_db.getLength()];

                            // The whole build runs on the main thread because it creates and
                            // attaches views.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {

                                            linear.removeAllViews();

                                            // Reset per rebuild so grouping does not carry over
                                            // from an earlier list.
                                            last_root = 0;
                                            subpointer = 0;

                                            for (int i = 0; i < nlsub_db.getLength(); i++) {

                                                Element c_db = (Element) nlsub_db.item(i);


                                                String tmpparent_id   = parser_db.getValue(c_db, "parent_id");

                                                // Root elem
                                                if (tmpparent_id.equals("")) {

                                                    comment_item[i] = (RelativeLayout) toInflater.inflate(R.layout.comment, null, false);



                                                    TextView comm_text = (TextView) comment_item[i].findViewById(R.id.comm_text);
                                                    comm_text.setText(parser_db.getValue(c_db, "content"));

                                                    comm_user[i] = (TextView) comment_item[i].findViewById(R.id.comm_user);
                                                    comm_user[i].setText(parser_db.getValue(c_db, "username"));

                                                    // Captured as finals for the click handler, which
                                                    // opens this author's profile.
                                                    final int tmpid = Integer.parseInt(parser_db.getValue(c_db, "user_id"));
                                                    final String tmpusername   = parser_db.getValue(c_db, "username");

                                                    comm_user[i].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {

                                                            // set var
                                                            CommonData.PROFILVIEW_FROM = 1;
                                                            CommonData.PROFILVIEW_USERID = tmpid;
                                                            CommonData.PROFILVIEW_USERNAME = tmpusername;
                                                            Log.i(CommonData.TAG, "PROFILVIEW_USERNAME:" + CommonData.PROFILVIEW_USERNAME);

                                                            Intent myIntent = new Intent(Video2Activity.this, ProfilViewActivity.class);
                                                            startActivity(myIntent);

                                                        }
                                                    });


                                                    TextView comm_time = (TextView) comment_item[i].findViewById(R.id.comm_time);
                                                    comm_time.setText(parser_db.getValue(c_db, "created_at_label"));

                                                    final String str_commented_comment = parser_db.getValue(c_db, "content");

                                                    final String comment_id = parser_db.getValue(c_db, "id");

                                                    com_addcomm[i] = (ImageView) comment_item[i].findViewById(R.id.com_addcomm);
                                                    // The reply button opens a dialog that quotes this
                                                    // comment and its author, then posts with this
                                                    // comment's id as parent and reloads the list.
                                                    com_addcomm[i].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {


                                                            Log.i(CommonData.TAG, "CommentID:" + comment_id);


                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Video2Activity.this);

                                                            final View view = LayoutInflater.from(Video2Activity.this).inflate(R.layout.dialog_comment, null);

                                                            builder.setView(view);

                                                            final TextView commented_item = (TextView) view.findViewById(R.id.commented_comment);
                                                            commented_item.setText(str_commented_comment);

                                                            final TextView commented_user = (TextView) view.findViewById(R.id.commented_user);
                                                            commented_user.setText(tmpusername);

                                                            builder.setPositiveButton(getResources().getText(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                    if (CommonFunctions.CheckInternet(Video2Activity.this)) {

                                                                        final String strComment = ((EditText) view.findViewById(R.id.edit1)).getText().toString();

                                                                        AsyncTask<Void, Void, Void> mTask1 = new AsyncTask<Void, Void, Void>() {
                                                                            @Override
                                                                            protected Void doInBackground(Void... aVoid) {

                                                                                CommonFunctions.sendComment("addVideoComment",Integer.parseInt(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]),Integer.parseInt(comment_id),strComment);

                                                                                return null;
                                                                            }

                                                                            @Override
                                                                            protected void onPostExecute(Void aVoid) {

                                                                                super.onPostExecute(aVoid);

                                                                                AsyncTask<Void, Void, Void> mTask2 = new AsyncTask<Void, Void, Void>() {
                                                                                    @Override
                                                                                    protected Void doInBackground(Void... aVoid) {
                                                                                        get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                                                                                        return null;
                                                                                    }

                                                                                    @Override
                                                                                    protected void onPostExecute(Void aVoid) {
                                                                                        super.onPostExecute(aVoid);

                                                                                    }
                                                                                };
                                                                                mTask2.execute();

                                                                            }
                                                                        };
                                                                        mTask1.execute();
                                                                    }

                                                                }
                                                            });

                                                            builder.setNegativeButton(getResources().getText(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                }
                                                            });

                                                            AlertDialog dialog = builder.create();

                                                            // If the user is logged in
                                                            if (CommonData.USER_ID > 0)
                                                            {

                                                                dialog.show();

                                                            }
                                                            else // ask for login
                                                            {
                                                                new AlertDialog.Builder(Video2Activity.this)
                                                                        .setTitle(getResources().getString(R.string.app_name))
                                                                        .setMessage(getResources().getString(R.string.alert_text2))
                                                                        .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int whichButton) {


                                                                                Intent myIntent = new Intent(Video2Activity.this, LoginActivity.class);
                                                                                startActivity(myIntent);

                                                                            }
                                                                        }).setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                                    }
                                                                }).show();
                                                            }

                                                        }
                                                    });

                                                    // If this comment is the one to jump to, its user
                                                    // label becomes the bookmark init_go2Comment scrolls
                                                    // to.
                                                    if (CommonData.DETAIL_COMMENT_ID!=null) {
                                                        String tmpcommentid = parser_db.getValue(c_db, "id");

                                                        Log.i(CommonData.TAG, "CommonData.DETAIL_COMMENT_ID:" + CommonData.DETAIL_COMMENT_ID);
                                                        Log.i(CommonData.TAG, "tmpcommentid:" + tmpcommentid);

                                                        if (CommonData.DETAIL_COMMENT_ID.equals(tmpcommentid)) {

                                                            Log.i(CommonData.TAG, "MEEEEEEEEEEEEEEGVAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAN!!!!!!!!!!!!!!!!!!" + comm_user[i].getY());

                                                            ScrollBookmark = comm_user[i];

                                                        }

                                                    }



                                                    // Makes this root the parent of every following
                                                    // reply until the next root; last_id holds its id
                                                    // for the parent check.
                                                    last_root = i;
                                                    last_id[last_root] = Integer.parseInt(parser_db.getValue(c_db, "id"));
                                                    subpointer = 0;
                                                }

                                                // Sub Elem
                                                if (tmpparent_id.equals("") == false) {

                                                    // Replies use their own layout and are filed under
                                                    // the current root.
                                                    comment_item[i] = (RelativeLayout) toInflater.inflate(R.layout.comment_sub, null, false);

                                                    comm_text[i] = (TextView) comment_item[i].findViewById(R.id.comm_text);

                                                    Log.i(CommonData.TAG, String.valueOf(last_id[last_root]) + "==" + Integer.parseInt(tmpparent_id));

                                                    int tmpparent_user_id   = Integer.parseInt(parser_db.getValue(c_db, "parent_user_id"));



                                                    // A reply directly to the root shows plain text; a
                                                    // reply to another reply is prefixed with
                                                    // "parent_username, ", e.g. root id 10, parent_id 10
                                                    // gives plain text, parent_id 15 gives the prefix.
                                                    if ( last_id[last_root] == Integer.parseInt(tmpparent_id) ) {

                                                            comm_text[i].setText(parser_db.getValue(c_db, "content"));

                                                    }
                                                    else {

                                                        comm_text_string[i] = new SpannableString(  Html.fromHtml("<font color=#ffffff>"+parser_db.getValue(c_db, "parent_username")+", </font>"+"<font color=#ffffff>"+parser_db.getValue(c_db, "content")+"</font>") );

                                                        comm_text[i].setText(comm_text_string[i]);
                                                            // The movement method and highlight colour let
                                                            // clickable spans in the text respond to taps.
                                                            comm_text[i].setMovementMethod(LinkMovementMethod.getInstance());
                                                            comm_text[i].setHighlightColor(Color.parseColor("#009adc"));
                                                    }

                                                    comm_user[i] = (TextView) comment_item[i].findViewById(R.id.comm_user);
                                                    comm_user[i].setText(parser_db.getValue(c_db, "username"));

                                                    final int tmpid = Integer.parseInt(parser_db.getValue(c_db, "user_id"));
                                                    final String tmpusername   = parser_db.getValue(c_db, "username");

                                                    comm_user[i].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {

                                                            // set var
                                                            CommonData.PROFILVIEW_FROM = 1;
                                                            CommonData.PROFILVIEW_USERID = tmpid;
                                                            CommonData.PROFILVIEW_USERNAME =tmpusername;
                                                            Log.i(CommonData.TAG, "PROFILVIEW_USERNAME:" + CommonData.PROFILVIEW_USERNAME);

                                                            Intent myIntent = new Intent(Video2Activity.this, ProfilViewActivity.class);
                                                            startActivity(myIntent);

                                                        }
                                                    });

                                                    TextView comm_time = (TextView) comment_item[i].findViewById(R.id.comm_time);
                                                    comm_time.setText(parser_db.getValue(c_db, "created_at_label"));

                                                    final  String str_commented_comment = parser_db.getValue(c_db, "content");
                                                    final String comment_id = parser_db.getValue(c_db, "id");

                                                    com_addcomm[i] = (ImageView) comment_item[i].findViewById(R.id.com_addcomm);
                                                    com_addcomm[i].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {

                                                            Log.i(CommonData.TAG, "CommentID:" + comment_id);

                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Video2Activity.this);

                                                            final View view = LayoutInflater.from(Video2Activity.this).inflate(R.layout.dialog_comment, null);

                                                            builder.setView(view);

                                                            final TextView commented_item = (TextView) view.findViewById(R.id.commented_comment);
                                                            commented_item.setText(str_commented_comment);

                                                            final TextView commented_user = (TextView) view.findViewById(R.id.commented_user);
                                                            commented_user.setText(tmpusername);

                                                            builder.setPositiveButton(getResources().getText(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    if (CommonFunctions.CheckInternet(Video2Activity.this)) {

                                                                        final String strComment = ((EditText) view.findViewById(R.id.edit1)).getText().toString();

                                                                        AsyncTask<Void, Void, Void> mTask1 = new AsyncTask<Void, Void, Void>() {
                                                                            @Override
                                                                            protected Void doInBackground(Void... aVoid) {

                                                                                CommonFunctions.sendComment("addVideoComment",Integer.parseInt(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]),Integer.parseInt(comment_id),strComment);

                                                                                return null;
                                                                            }

                                                                            @Override
                                                                            protected void onPostExecute(Void aVoid) {

                                                                                super.onPostExecute(aVoid);

                                                                                AsyncTask<Void, Void, Void> mTask2 = new AsyncTask<Void, Void, Void>() {
                                                                                    @Override
                                                                                    protected Void doInBackground(Void... aVoid) {
                                                                                        get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                                                                                        return null;
                                                                                    }

                                                                                    @Override
                                                                                    protected void onPostExecute(Void aVoid) {
                                                                                        super.onPostExecute(aVoid);

                                                                                    }
                                                                                };
                                                                                mTask2.execute();

                                                                            }
                                                                        };
                                                                        mTask1.execute();

                                                                    }
                                                                }
                                                            });

                                                            builder.setNegativeButton(getResources().getText(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                }
                                                            });

                                                            AlertDialog dialog = builder.create();

                                                            // If the user is logged in
                                                            if (CommonData.USER_ID > 0)
                                                            {

                                                                dialog.show();

                                                            }
                                                            else // ask for login
                                                            {
                                                                new AlertDialog.Builder(Video2Activity.this)
                                                                        .setTitle(getResources().getString(R.string.app_name))
                                                                        .setMessage(getResources().getString(R.string.alert_text2))
                                                                        .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int whichButton) {


                                                                                Intent myIntent = new Intent(Video2Activity.this, LoginActivity.class);
                                                                                startActivity(myIntent);

                                                                            }
                                                                        }).setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                                    }
                                                                }).show();
                                                            }

                                                        }
                                                    });


                                                    // Replies start hidden until the root's arrow is
                                                    // tapped.
                                                    comment_item[i].setVisibility(View.GONE);

                                                    // Stores the reply in its root's row and moves the
                                                    // row cursor on.
                                                    parentIdArray[last_root][subpointer]=comment_item[i];
                                                    subpointer++;

                                                    final int last_root_2 = last_root;

                                                    // The root's arrow is shown and its listener is set
                                                    // again for every reply; each time it closes over
                                                    // the same root index, so behaviour is the same.
                                                    arrow[last_root_2] = (ImageView) comment_item[last_root_2].findViewById(R.id.com_arrow);
                                                    arrow[last_root_2].setVisibility(View.VISIBLE);
                                                    arrow[last_root_2].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {

                                                            // toggle the replies of this root comment
                                                            for (int i3 = 0; i3 < 1000; i3++) {

                                                                if ( parentIdArray[last_root_2][i3] != null ) {


                                                                    if (parentIdArray[last_root_2][i3].getVisibility() == View.VISIBLE) {

                                                                        arrow[last_root_2].setImageDrawable(getResources().getDrawable(R.drawable.arrow_bottom));

                                                                        parentIdArray[last_root_2][i3].setVisibility(View.GONE);

                                                                    } else {

                                                                        arrow[last_root_2].setImageDrawable(getResources().getDrawable(R.drawable.arrow_top));

                                                                        parentIdArray[last_root_2][i3].setVisibility(View.VISIBLE);

                                                                        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                                                                        scroll.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {

                                                                                // When replies open, the scroll view moves 300
                                                                                // pixels down over 500 ms, e.g. from scrollY 1200 to
                                                                                // 1500.
                                                                                ObjectAnimator anim = ObjectAnimator.ofInt(scroll, "scrollY", scroll.getScrollY()+300);
                                                                                anim.setDuration(500).start();

                                                                            }
                                                                        });

                                                                    }
                                                                }

                                                            }

                                                        }
                                                    });

                                                    // A bookmarked reply expands the replies of its root
                                                    // stored so far, then becomes the scroll bookmark.
                                                    if (CommonData.DETAIL_COMMENT_ID!=null) {
                                                        String tmpcommentid = parser_db.getValue(c_db, "id");

                                                        Log.i(CommonData.TAG, "CommonData.DETAIL_COMMENT_ID:" + CommonData.DETAIL_COMMENT_ID);
                                                        Log.i(CommonData.TAG, "tmpcommentid:" + tmpcommentid);

                                                        if (CommonData.DETAIL_COMMENT_ID.equals(tmpcommentid)) {

                                                            for (int i4 = 0; i4 < 1000; i4++) {


                                                                if ( parentIdArray[last_root_2][i4] != null ) {

                                                                    arrow[last_root_2].setImageDrawable(getResources().getDrawable(R.drawable.arrow_top));
                                                                    parentIdArray[last_root_2][i4].setVisibility(View.VISIBLE);

                                                                }
                                                            }

                                                            Log.i(CommonData.TAG, "MEEEEEEEEEEEEEEGVAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAN!!!!!!!!!!!!!!!!!!");

                                                            ScrollBookmark = comm_user[i];

                                                        }

                                                    }

                                                }

                                                // Roots and replies are added in response order, so
                                                // each reply appears below its root.
                                                linear.addView(comment_item[i]);

                                        }

                                        }
                                    });

                                }
                            }
                            );

                }

                if (status.equals("fail")) {

                    error_text = parser_db.getValue(c_db_status, "message");

                }

                    }
                    else {

                            // An empty ok list clears the container and shows the empty message.
                            if (status.equals("ok")) {

                                Log.i(CommonData.TAG, "No comment!");

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        LinearLayout linear = (LinearLayout) findViewById(R.id.comment_containrer);
                                        linear.removeAllViews();

                                        // NO COMMENT
                                        TextView txt_nocomment = (TextView) findViewById(R.id.txt_nocomment);
                                        txt_nocomment.setVisibility(View.VISIBLE);

                                    }
                                });


                            }

                            if (status.equals("fail")) {

                                error_text = parser_db.getValue(c_db_status, "message");

                            }

                    }


            } catch (Exception e) {
                // Parse errors and failed number conversions end up here and leave the list as far
                // as it was built.
                Log.e("Error x", String.valueOf(e.getMessage()));
            }
            // PARSE XML ---------------------------------------------------------------------------------------------------------------------------------
        }
        else {

            runOnUiThread(new Runnable() {
                public void run() {

                    // The check is posted to the main thread because it shows UI.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            CommonFunctions.CheckXMLInternet(Video2Activity.this);
                        }
                    });

                }
            });

        }

    }

    /**
     * Toggles the like for the current video: shows a toast, sends the request and updates the
     * count and icon at once, without waiting for the server.
     */
    void like_button() {

        if (CommonData.USER_ID > 0) {

            ImageView likeicon = (ImageView) findViewById(R.id.like_icon);

            if (liked == true) {

                // show toast
                Toast.makeText(getApplication(), getResources().getText(R.string.image_unlike), Toast.LENGTH_SHORT).show();

                // send unlike
                send_unlike();

                TextView count = (TextView) findViewById(R.id.info_like_count);
                // The shown count drops by one, e.g. "5" becomes "4"; text that is not a number
                // makes parseInt throw.
                count.setText(Integer.toString(Integer.parseInt( count.getText().toString()) - 1) );

                // set var
                liked = false;

                // update icon
                likeicon.setImageResource(R.drawable.like_white);

            } else {

                // show toast
                Toast.makeText(getApplication(), getResources().getText(R.string.image_like), Toast.LENGTH_SHORT).show();

                // send like
                send_like();

                TextView count = (TextView) findViewById(R.id.info_like_count);
                // The shown count rises by one, e.g. "5" becomes "6".
                count.setText(Integer.toString(Integer.parseInt( count.getText().toString()) + 1 ) );

                // set var
                liked = true;

                // update icon
                likeicon.setImageResource(R.drawable.like);
            }
        }
        else // ask for login
        {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.alert_text2))
                    .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            Intent myIntent = new Intent(Video2Activity.this, LoginActivity.class);
                            startActivity(myIntent);

                        }
                    }).setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Stores the section number in the fragment's arguments, where onCreateView reads it
            // back.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            Log.d(CommonData.TAG, "onCreateView PlaceholderFragment");

            View rootView = inflater.inflate(R.layout.fragment_video2, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Formats the section number into the label with the section_format string.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }


    /**
     * Starts the platform fade_out animation on the view and returns it so the caller can attach
     * listeners or check its state.
     */
    public static Animation runFadeOutAnimationOn (Activity activity, View targetView) {

        Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);

        targetView.startAnimation(animation);

        return animation;
    }

    /**
     * Two seconds after onCreate, scrolls to the bookmarked comment and flashes its container from
     * white to black; if nothing was bookmarked by then, the exception is caught and printed.
     */
    void init_go2Comment () {

        // Scroll to and highlight the bookmarked comment

        try {

            new Handler().postDelayed(new Runnable() {
                public void run() {

                    try {

                        final DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        int[] location = new int[2];
                        // Screen position of the bookmark; location[1] is its y coordinate on
                        // screen.
                        ScrollBookmark.getLocationOnScreen(location);

                        int y = location[1];

                        int pixelsHeight = displayMetrics.heightPixels;

                        // Pixels between the bookmark and the bottom of the screen, negative when
                        // it lies below the screen.
                        final int distance = pixelsHeight-y;


                        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {

                                // Target scroll is -distance + getY + 300; e.g. screen height
                                // 1920, on-screen y 2500 (distance -580) and getY 400 give 580 +
                                // 400 + 300 = 1280.
                                ObjectAnimator anim = ObjectAnimator.ofInt(scroll, "scrollY", distance * -1 + (int) ScrollBookmark.getY()+300);
                                anim.setDuration(500).start();

                            }
                        });


                        // highlight animation

                        final RelativeLayout ScrollBookmarkParent = (RelativeLayout) ScrollBookmark.getParent();
                        int colorFrom = getResources().getColor(R.color.white);
                        int colorTo = getResources().getColor(R.color.black);

                        // ArgbEvaluator blends each colour channel between the two colours over
                        // 750 ms.
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                        colorAnimation.setDuration(750); // milliseconds
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                ScrollBookmarkParent.setBackgroundColor((Integer) animator.getAnimatedValue());

                            }

                        });
                        colorAnimation.start();


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }, 2000);


        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Shows the current comment order in the title and lets a tap switch it and reload the
     * comments.
     */
    void init_sort() {

        final TextView strCommentarTitle = (TextView) findViewById(R.id.strCommentarTitle);

        // Value 1 means newest first, matching the sort parameter in get_comments.
        if (CommonData.DETAIL_COMMENT_SORT == 1) {
            strCommentarTitle.setText(getResources().getText(R.string.comments_sortByNew));
        } else {
            strCommentarTitle.setText(getResources().getText(R.string.comments_sortByBest));
        }

        strCommentarTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps before the pager exists are ignored, since the current item would be
                // unknown.
                if (mViewPager == null) {
                    return;
                }
                // Switches from newest to best; the title ends on the best label.
                if (CommonData.DETAIL_COMMENT_SORT == 1) {
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByNew));
                    CommonData.DETAIL_COMMENT_SORT = 0;
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByBest));

                    AsyncTask<Void, Void, Void> mTask2 = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... aVoid) {
                            // get_comments does network I/O, so it runs in a background task.
                            get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                            return null;
                        }
                    };
                    mTask2.execute();
                } else {
                    // Switches from best to newest; the title ends on the new label.
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByBest));
                    CommonData.DETAIL_COMMENT_SORT = 1;
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByNew));

                    AsyncTask<Void, Void, Void> mTask2 = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... aVoid) {
                            get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                            return null;
                        }
                    };
                    mTask2.execute();

                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar shows no options menu entries.
        return true;
    }

}
