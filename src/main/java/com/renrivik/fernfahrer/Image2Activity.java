/*
 * Shows a swipeable pager of images taken from the shared CommonData.DETAIL_URLS and DETAIL_IDS
 * arrays, and for the selected image loads its details, like state and threaded comments from the
 * server API. onResume builds the pager, wires the share and comment buttons, sizes the toolbar
 * and then calls set_data for CommonData.DETAIL_START_POSITION; each later page change calls
 * set_data again. set_data fetches getImage on a background task, fills the info views on the UI
 * thread, installs the flag or delete menu and the like toggle, then calls get_comments on that
 * same background thread to rebuild the comment list. Liking, flagging, deleting and posting
 * comments each send a GET request; comment posts are followed by a fresh get_comments, and a
 * delete shortens the shared arrays and restarts the activity. State is shared through static
 * CommonData fields and through instance fields such as liked, share_id, containerVALAMI and
 * ScrollBookmark, which background tasks write and UI callbacks read.
 */
package com.renrivik.fernfahrer;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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

public class Image2Activity extends AppCompatActivity {
    /**
     * Screen density, refreshed from the resources each time init runs in onResume; being public
     * static, other classes can read it without holding this activity.
     */
    public static float scale;
    /**
     * Raw XML text of the most recent getImage response, assigned on set_data's background thread
     * just before it is parsed.
     */
    private String data_db = "";
    /**
     * Receives the server's "message" value whenever a getImage or getImageComments response
     * reports status "fail"; both set_data and get_comments write it from background threads.
     */
    private String error_text = "";
    /**
     * Id of the image whose details set_data last requested; the share button builds its link from
     * it, so until the first set_data task runs it is still null.
     */
    private String share_id;
    /**
     * Default display captured in init; init_toolbar reads its width, so init has to run before
     * init_toolbar, which is the order onResume uses.
     */
    Display display;
    /**
     * The ViewGroup most recently passed to TouchImageAdapter.instantiateItem; both the adapter
     * and the page-change listener resize it so its height matches the current image scaled to the
     * screen width.
     */
    ViewGroup containerVALAMI;
    /**
     * Cursor used while get_comments builds the thread: the index in the datum list of the most
     * recent top-level comment, to which following replies are attached.
     */
    int last_root=0;
    /**
     * Number of replies stored so far under the comment at last_root; it selects the next free
     * column of parentIdArray and is reset to 0 whenever a new top-level comment appears.
     */
    int subpointer=0;
    /**
     * Whether the current user likes the shown image, taken from liked_by_me in set_data; the UI
     * runnable assigns it before it installs the click listeners that call like_button, so
     * like_button never reads it unset.
     */
    private Boolean liked;
    /**
     * Username view of the comment whose id equals CommonData.DETAIL_COMMENT_ID, found while
     * get_comments builds the list; init_go2Comment scrolls to it and flashes its row.
     */
    TextView ScrollBookmark;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Assigned in init_pager; the comment, like, delete and sort handlers all index DETAIL_IDS
     * with its current item, so they depend on init_pager having run first.
     */
    public ExtendedViewPager mViewPager;

    static public SlidingUpPanelLayout slider_upanel;
    public static String SliderUpstate="";
    public static String SliderUpstatePrevious="";
    /**
     * Static handle to the running instance, assigned in onCreate only when a connection is
     * available.
     */
    public static Activity fa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init_sort and the click listeners below look up their
        // views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image2);

        // Runs before the pager exists so the comment header shows the active sort order at once;
        // its click handler therefore guards against a null mViewPager.
        init_sort();

        // Without a connection the toolbar is not installed and the username stays unclickable;
        // onResume applies the same check and then skips all data loading.
        if (CommonFunctions.CheckInternet(this) == true) {
            fa = this;
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            findViewById(R.id.info_username).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The _temp profile fields are filled by set_data from the image's uploader;
                    // they are copied into the PROFILVIEW fields only on tap, so the profile
                    // opened is the uploader of the most recently loaded image.
                    CommonData.PROFILVIEW_FROM =0;
                    CommonData.PROFILVIEW_USERID = CommonData.PROFILVIEW_USERID_temp;
                    CommonData.PROFILVIEW_USERNAME = CommonData.PROFILVIEW_USERNAME_temp;
                    CommonData.PROFILVIEW_USERLIKE = CommonData.PROFILVIEW_USERLIKE_temp;
                    Intent otherActivity = new Intent(Image2Activity.this, ProfilViewActivity.class);
                    startActivity(otherActivity);
                }
            });
        }



        // Schedules the jump to a linked comment two seconds ahead, by which time get_comments may
        // have found ScrollBookmark.
        init_go2Comment();
        findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the banner's fixed web address through an ACTION_VIEW intent, leaving the
                // choice of app to the system.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.banner-shop.example/shop"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from every onResume, so the listeners set here are replaced each time instead of
     * accumulating.
     */
    void init() {
        display = getWindowManager().getDefaultDisplay();
        scale = getResources().getDisplayMetrics().density;

        findViewById(R.id.info_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses share_id as last written by set_data, so pressing share before the current
                // page's details have loaded shares the previously loaded image id.
                CommonFunctions.share(Image2Activity.this, "picshare.example/bild/" + share_id);
            }
        });

        // The comment icon opens the compose dialog for a top-level comment, which is why the
        // quoted comment and quoted user views of the shared dialog layout are hidden.
        final ImageView comicon = (ImageView) findViewById(R.id.comicon);
        comicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Image2Activity.this);
                LayoutInflater factory = LayoutInflater.from(Image2Activity.this);
                final View view = factory.inflate(R.layout.dialog_comment, null);
                builder.setView(view);
                view.findViewById(R.id.commented_comment).setVisibility(View.GONE);
                view.findViewById(R.id.commented_user).setVisibility(View.GONE);

                builder.setPositiveButton(getResources().getText(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Connectivity is checked again when OK is pressed, as it may have changed
                        // while the dialog was open; without a connection the typed text is
                        // dropped.
                        if (CommonFunctions.CheckInternet(Image2Activity.this) == true) {
                            final String strComment = ((EditText) view.findViewById(R.id.edit1)).getText().toString();
                            new AsyncTask<Void, Void, Void>() {
                                protected Void doInBackground(Void... params) {
                                    // A parent id of 0 marks a top-level comment; the image id is
                                    // read from the pager position when the background task runs,
                                    // not when the dialog was opened, and is parsed with
                                    // Integer.parseInt.
                                    CommonFunctions.sendComment("addImageComment",Integer.parseInt((CommonData.DETAIL_IDS[mViewPager.getCurrentItem()])),0,strComment);
                                    return null;
                                }
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // The reload is started from onPostExecute so it begins only
                                    // after sendComment has returned, letting the refreshed list
                                    // include the new comment; get_comments does its own network
                                    // work, hence another background task.
                                    new AsyncTask<Void, Void, Void>() {
                                        protected Void doInBackground(Void... params) {
                                            get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                                            return null;
                                        }
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);

                                        }
                                    }.execute();
                                }
                            }.execute();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getText(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                final AlertDialog dialog = builder.create();
                // The dialog is built for every tap but shown only to logged-in users (USER_ID
                // above 0); others get a prompt offering LoginActivity.
                if (CommonData.USER_ID > 0) {
                    dialog.show();
                } else {
                    new AlertDialog.Builder(Image2Activity.this)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(getResources().getString(R.string.alert_text2))
                            .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent otherActivity = new Intent(Image2Activity.this, LoginActivity.class);
                                    startActivity(otherActivity);
                                }
                            })
                            .setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogq, int id) {
                                }
                            })
                            .show();
                }
            }
        });
        // Tapping the label beside the icon runs the icon's own handler through performClick, so
        // both share one code path.
        findViewById(R.id.comicon_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comicon.performClick();
            }
        });
    }

    /**
     * Turns the shared toolbar into a back bar: logo and search icon hidden, menu icon replaced by
     * a back arrow that finishes the activity.
     */
    void init_toolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView logo = ((ImageView)findViewById(R.id.toolbar_logo));
        logo.setVisibility(View.GONE);

        ImageView search = (ImageView) findViewById(R.id.toolbar_serach);
        // The toolbar_serach view is later reused as the flag or delete button; set_data makes it
        // visible again for logged-in users.
        search.setVisibility(View.GONE);

        ImageView menu = (ImageView)findViewById(R.id.toolbar_menu);
        menu.setImageResource(R.drawable.icon_back);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText("");
        title.setVisibility(View.VISIBLE);

        // Needs display from init. The height keeps the toolbar at an 88:640 aspect: on a 1080 px
        // wide screen 88*1080 = 95040, divided by 640 gives 148 px; multiplying first keeps the
        // integer division from rounding 1080/640 down to 1.
        title.getLayoutParams().width = display.getWidth();
        title.getLayoutParams().height = (88*display.getWidth())/640;
    }

    /**
     * Sends the unlike request and only logs the reply; like_button has already updated the count
     * and icon, so a failed request leaves the screen out of step with the server.
     */
    void send_unlike() {
        if (CommonData.USER_ID >0) {
            // The image id is read on the UI thread before the task starts, so swiping to another
            // page during the request does not change which image is unliked.
            String pic_id = CommonData.DETAIL_IDS[mViewPager.getCurrentItem()];
            new AsyncTask<String, String, String>() {
                protected String doInBackground(String... params) {
                    BufferedReader in = null;
                    String line, data = "";
                    try {
                        URL url = new URL(CommonData.API_URL + "unlikeImage/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);
                        Log.i(CommonData.TAG, "URL: " + url.toString());
                        URLConnection cc = url.openConnection();
                        in = new BufferedReader(new InputStreamReader(cc.getInputStream()));
                        // The first response line is read and discarded and the rest concatenated
                        // without line breaks; on an empty body readLine returns null, toString
                        // throws, and the generic catch leaves data empty.
                        in.readLine().toString();
                        while ((line = in.readLine()) != null) {
                            data += line;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The reader is closed in finally so the connection stream is released
                        // whether or not reading succeeded.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.i(CommonData.TAG, "Result: " + data);

                    return null;
                }

                protected void onPostExecute(String result) {

                }
            }.execute();
        }
        else {
            // Logged-out users are asked to log in instead; the neutral button just dismisses the
            // dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.alert_text2))
                    .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent otherActivity = new Intent(Image2Activity.this, LoginActivity.class);
                            startActivity(otherActivity);
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogq, int id) {
                        }
                    })
                    .show();
        }

    }

    /**
     * Same request pattern as send_unlike against likeImage; the reply is only logged and the UI
     * change comes from like_button.
     */
    void send_like() {
        if (CommonData.USER_ID >0) {
            String pic_id = CommonData.DETAIL_IDS[mViewPager.getCurrentItem()];
            new AsyncTask<String, String, String>() {
                protected String doInBackground(String... params) {
                    BufferedReader in = null;
                    String line, data = "";
                    try {
                        // The id and user id are appended unencoded to the query string.
                        URL url = new URL(CommonData.API_URL + "likeImage/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);
                        Log.i(CommonData.TAG, "URL: " + url.toString());
                        URLConnection cc = url.openConnection();
                        in = new BufferedReader(new InputStreamReader(cc.getInputStream()));
                        in.readLine().toString();
                        while ((line = in.readLine()) != null) {
                            data += line;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.i(CommonData.TAG, "Result: " + data);

                    return null;
                }

                protected void onPostExecute(String result) {

                }
            }.execute();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.alert_text2))
                    .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent otherActivity = new Intent(Image2Activity.this, LoginActivity.class);
                            startActivity(otherActivity);
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogq, int id) {
                        }
                    })
                    .show();
        }

    }

    /**
     * type "DELETE" installs the owner's menu (delete and edit), "FLAG" installs the report menu;
     * any other value leaves the button's listener unchanged.
     */
    void init_flagORdelete(String type) {
        // Id and URL are captured at call time; set_data calls this after each page's details
        // load, so the menu acts on the image shown when it was installed.
        final String pic_id = CommonData.DETAIL_IDS[mViewPager.getCurrentItem()];
        final String pic_url = CommonData.DETAIL_URLS[mViewPager.getCurrentItem()];
        final ImageView flag = (ImageView) findViewById(R.id.toolbar_serach);

        Log.d(CommonData.TAG, "pic_id: " + pic_id);
        Log.d(CommonData.TAG, "init_flagORdelete type:" + type);
        // This icon replaces the delete or flag icon that set_data assigns just before calling
        // here.
        flag.setImageResource(R.drawable.options_menu);


        if (type.equals("DELETE")) {
            flag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(Image2Activity.this, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.activity_options_my, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId()==R.id.action_delete) {
                                Log.i(CommonData.TAG, "DELETE!");

                                new AlertDialog.Builder(Image2Activity.this)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(getResources().getText(R.string.delete_alert))

                                        .setPositiveButton(getResources().getText(R.string.delete_alert_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                new AsyncTask<String, String, String>() {
                                                    protected String doInBackground(String... params) {
                                                        BufferedReader in = null;
                                                        String line, data = "";
                                                        try {
                                                            // Every DELETE_RESUME flag is raised before the
                                                            // request is sent, so they are set even if the
                                                            // delete later fails.
                                                            CommonData.DELETE_RESUME_NEW = 1;
                                                            CommonData.DELETE_RESUME_TRENDS = 1;
                                                            CommonData.DELETE_RESUME_BEST = 1;
                                                            CommonData.DELETE_RESUME_BOUGHT = 1;
                                                            CommonData.DELETE_RESUME_VIDEO = 1;
                                                            CommonData.DELETE_RESUME_CATEGORY = 1;
                                                            CommonData.DELETE_RESUME_MISSSION = 1;
                                                            CommonData.DELETE_RESUME_USER_FAV = 1;
                                                            CommonData.DELETE_RESUME_USER_PIC = 1;
                                                            CommonData.DELETE_RESUME_USER_VID = 1;
                                                            URL url = new URL(CommonData.API_URL + "deleteImage/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);
                                                            Log.i(CommonData.TAG, "URL: " + url.toString());
                                                            URLConnection cc = url.openConnection();
                                                            in = new BufferedReader(new InputStreamReader(cc.getInputStream()));
                                                            // Same read pattern as the like request; here the
                                                            // collected text is returned so onPostExecute can
                                                            // check the status.
                                                            in.readLine().toString();
                                                            while ((line = in.readLine()) != null) {
                                                                data += line;
                                                            }
                                                        } catch (MalformedURLException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (in != null) {
                                                                try {
                                                                    in.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        Log.i(CommonData.TAG, "Result: " + data);

                                                        return data;
                                                    }

                                                    protected void onPostExecute(String result) {
                                                        // Success is recognised only by the literal
                                                        // substring status ok inside status tags; an empty
                                                        // result from a failed request falls into
                                                        // CheckXMLInternet and nothing is removed locally.
                                                        if (!result.contains("<status>ok</status>")) {
                                                            CommonFunctions.CheckXMLInternet(Image2Activity.this);
                                                            return;
                                                        }
                                                        Toast.makeText(Image2Activity.this,getResources().getText(R.string.delete_succes),Toast.LENGTH_SHORT).show();
                                                        // Rebuild the id and url lists without the deleted image
                                                        final String[] IDS = new String[CommonData.DETAIL_IDS.length-1];
                                                        final String[] URLS = new String[CommonData.DETAIL_URLS.length-1];
                                                        int k = 0;
                                                        for (int i=0;i<CommonData.DETAIL_IDS.length;i++) {
                                                            if (i!=mViewPager.getCurrentItem()) {
                                                                IDS[k] = CommonData.DETAIL_IDS[i];
                                                                URLS[k] = CommonData.DETAIL_URLS[i];
                                                                k++;
                                                            }
                                                        }
                                                        CommonData.DETAIL_IDS = new String[k+1];
                                                        CommonData.DETAIL_URLS = new String[k+1];
                                                        // These assignments replace the arrays created just
                                                        // above, so the shared arrays end up with length - 1
                                                        // entries.
                                                        CommonData.DETAIL_IDS = IDS;
                                                        CommonData.DETAIL_URLS = URLS;
                                                        // Reopens one page before the deleted one, clamped
                                                        // at 0: deleting page 2 reopens page 1, deleting
                                                        // page 0 gives -1 and reopens page 0.
                                                        CommonData.DETAIL_START_POSITION = mViewPager.getCurrentItem() -1;
                                                        if (CommonData.DETAIL_START_POSITION <0) {
                                                            CommonData.DETAIL_START_POSITION =0;
                                                        }
                                                        // Restarting the activity makes a new pager adapter
                                                        // read the shortened arrays; if no image remains,
                                                        // set_data finds an empty array in the new instance
                                                        // and finishes it.
                                                        Intent otherActivity = new Intent(Image2Activity.this, Image2Activity.class);
                                                        startActivity(otherActivity);
                                                        finish();
                                                    }
                                                }.execute();

                                            }
                                        })
                                        .setNegativeButton(getResources().getText(R.string.delete_alert_no), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogq, int id) {
                                            }
                                        })
                                        .show();

                            }
                            if (item.getItemId()==R.id.action_edit) {
                                // pic_id is parsed with Integer.parseInt; together with MOD_TEXT,
                                // filled by set_data from the description, these fields hand the
                                // image to DescriptionModActivity.
                                CommonData.MOD_MEDIA_ID                 = Integer.parseInt(pic_id);
                                CommonData.MOD_URL                      = pic_url;
                                CommonData.MOD_MEDIA_TYPE               = "photo";

                                Intent otherActivity = new Intent(Image2Activity.this, DescriptionModActivity.class);
                                startActivity(otherActivity);
                            }
                            return false;
                        }
                    });

                    popup.show();
                }
            });
        }

        // Non-owners get a single report action; the flag request mirrors the delete flow but
        // changes no local data and only shows a toast on success.
        if (type.equals("FLAG")) {
            flag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(Image2Activity.this, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.activity_options, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId()==R.id.action_flagit) {
                                new AlertDialog.Builder(Image2Activity.this)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(getResources().getText(R.string.flagged_alert))

                                        .setPositiveButton(getResources().getText(R.string.delete_alert_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                new AsyncTask<String, String, String>() {
                                                    protected String doInBackground(String... params) {
                                                        BufferedReader in = null;
                                                        String line, data = "";
                                                        try {
                                                            URL url = new URL(CommonData.API_URL + "flagImage/?id=" + pic_id + "&user_id=" + CommonData.USER_ID);
                                                            Log.i(CommonData.TAG, "URL: " + url.toString());
                                                            URLConnection cc = url.openConnection();
                                                            in = new BufferedReader(new InputStreamReader(cc.getInputStream()));
                                                            in.readLine().toString();
                                                            while ((line = in.readLine()) != null) {
                                                                data += line;
                                                            }
                                                        } catch (MalformedURLException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (in != null) {
                                                                try {
                                                                    in.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        Log.i(CommonData.TAG, "Result: " + data);

                                                        return data;
                                                    }

                                                    protected void onPostExecute(String result) {
                                                        // As with delete, only a response containing the ok
                                                        // status counts as success.
                                                        if (!result.contains("<status>ok</status>")) {
                                                            CommonFunctions.CheckXMLInternet(Image2Activity.this);
                                                            return;
                                                        }
                                                        Toast.makeText(Image2Activity.this,getResources().getText(R.string.flagged_succes),Toast.LENGTH_SHORT).show();

                                                    }
                                                }.execute();


                                            }
                                        })
                                        .setNegativeButton(getResources().getText(R.string.delete_alert_no), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogq, int id) {
                                            }
                                        })
                                        .show();
                            }
                            return false;
                        }
                    });

                    popup.show();
                }
            });
        }


    }

    /**
     * Clamps negative positions to 0; there is no upper bound check, so pointer must be below
     * DETAIL_IDS.length.
     */
    void set_data(final int pointer) {
        int p = pointer;
        if (p<0) {
            p=0;
        }

        // With an empty id list there is nothing to show: the user-pictures list is marked for
        // reload and the activity closes.
        if (CommonData.DETAIL_IDS.length >0) {
            final int position = p;
            final String[] imagesID = CommonData.DETAIL_IDS;
            // A new task per call, since an AsyncTask can execute only once; it fetches details,
            // updates the UI through runOnUiThread, then loads comments on the same background
            // thread.
            final AsyncTask<String, String, String> mTask2 = new AsyncTask<String, String, String>() {
                protected String doInBackground(String... params){
                    // Written from the background thread before the request, so the share button
                    // switches to the new image as soon as the task starts.
                    share_id = imagesID[position];
                    BufferedReader in=null;
                    String line,data="";
                    try {
                        URL url = new URL(CommonData.API_URL+"getImage/?id="+imagesID[position]+"&user_id="+ CommonData.USER_ID);
                        Log.i(CommonData.TAG, "URL: " + url.toString());
                        URLConnection cc = url.openConnection();
                        in = new BufferedReader(new InputStreamReader(cc.getInputStream()));
                        in.readLine().toString();
                        while((line=in.readLine())!=null)
                        {
                            data+=line;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.i(CommonData.TAG, "Result: " + data);

                    data_db = data;
                    try {

                        XMLParser parser_db = new XMLParser();
                        Document doc_db = parser_db.getDomElement(data_db);
                        // The first dict element carries status and message; the first data
                        // element carries the image fields.
                        Element dict_db = (Element)doc_db.getElementsByTagName("dict").item(0);
                        final String status = parser_db.getValue(dict_db, "status");
                        NodeList nl_db = doc_db.getElementsByTagName("data");

                        if (status.equals("ok")) {
                            Element e_db = (Element) nl_db.item(0);
                            final String desc = parser_db.getValue(e_db, "description");
                            CommonData.MOD_TEXT = desc;

                            Log.d(CommonData.TAG,  "desc:" + desc);
                            String info_txt            = parser_db.getValue(e_db, "info_text");

                            // An empty info_text is replaced by a fixed fallback text before
                            // display.
                            if (info_txt.equals("") || info_txt==null) {
                                info_txt = "seit 5 Tagen";
                            }

                            final String username      = parser_db.getValue(e_db, "username");
                            final String numberOfLikes = parser_db.getValue(e_db, "numberOfLikes");
                            final String liked_by_me   = parser_db.getValue(e_db, "liked_by_me");
                            final String user_id = parser_db.getValue(e_db, "user_id");
                            final String info_text = info_txt;
                            // A user_id that is not numeric throws here, and the catch below skips
                            // the whole UI update for this image while comments are still loaded.
                            CommonData.PROFILVIEW_USERID_temp = Integer.parseInt(user_id);
                            CommonData.PROFILVIEW_USERNAME_temp = username;
                            // Prefixing "0" lets an empty user_likes value parse as 0; "12"
                            // becomes "012" and still parses as 12.
                            CommonData.PROFILVIEW_USERLIKE_temp = Integer.parseInt("0" + parser_db.getValue(e_db, "user_likes"));

                            // The view updates have to run on the UI thread because this code
                            // executes in doInBackground.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    TextView info_username = (TextView) findViewById(R.id.info_username);
                                    info_username.setText(username);

                                    final TextView info_like_count = (TextView) findViewById(R.id.info_like_count);
                                    info_like_count.setText(numberOfLikes);

                                    TextView txt = (TextView) findViewById(R.id.info_desc);
                                    txt.setText(desc);

                                    TextView txts = (TextView) findViewById(R.id.info_text);
                                    txts.setText(info_text);


                                    // Only logged-in users get the options button: the owner's
                                    // variant when the uploader id equals USER_ID, the report
                                    // variant otherwise.
                                    if (CommonData.USER_ID > 0) {
                                        ImageView flag = (ImageView) findViewById(R.id.toolbar_serach);
                                        if (CommonData.USER_ID == Integer.parseInt(user_id)) {
                                            flag.setImageResource(R.drawable.icon_delete);
                                            init_flagORdelete("DELETE");
                                        } else {
                                            flag.setImageResource(R.drawable.icon_flag);
                                            init_flagORdelete("FLAG");
                                        }
                                        flag.setVisibility(View.VISIBLE);


                                    }

                                    ImageView like_icon = (ImageView) findViewById(R.id.like_icon);
                                    // Only the exact string "1" counts as liked; any other value,
                                    // including empty, shows the unliked icon.
                                    if (liked_by_me.equals("1")) {
                                        like_icon.setImageResource(R.drawable.like);
                                        liked = true;
                                    }
                                    else {
                                        like_icon.setImageResource(R.drawable.like_white);
                                        liked = false;
                                    }
                                    // Icon and count both toggle the like, and they are attached
                                    // after liked is set, which like_button relies on.
                                    like_icon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            like_button();
                                        }
                                    });

                                    info_like_count.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            like_button();
                                        }
                                    });

                                }


                            });
                        }
                        // On failure no views are changed; only the message is stored.
                        if (status.equals("fail")) {
                            error_text = parser_db.getValue(dict_db, "message");
                        }
                    } catch (Exception e_db) {
                        Log.e("Error x", String.valueOf(e_db.getMessage()));
                    }

                    // Comments are fetched on this background thread after the details, whatever
                    // the status; DETAIL_START_POSITION is then updated so a later onResume
                    // reopens this page.
                    get_comments(imagesID[position]);
                    CommonData.DETAIL_START_POSITION=position;

                    return null;
                }
                protected void onPostExecute(String feed) {

                }
            };


                // Waits 200 ms, hides the options button so the previous image's menu is not
                // available while loading, then starts the task; set_data shows it again for
                // logged-in users.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageView flag = (ImageView) findViewById(R.id.toolbar_serach);
                        flag.setVisibility(View.GONE);
                        mTask2.execute();
                    }
                }, 200);

        }
        else {
            CommonData.DELETE_RESUME_USER_PIC = 1;
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Logs each touch action and then passes the event on unchanged.
        Log.d(CommonData.TAG, "MEGVAN:" + event.getAction());
        return super.dispatchTouchEvent(event);
    }

    void init_pager() {
        // A new TouchImageAdapter is attached on every resume, so it reads the shared arrays as
        // they are at that moment.
        mViewPager = (ExtendedViewPager) findViewById(R.id.container);

        mViewPager.setAdapter(new TouchImageAdapter());
        // The page-change listener is attached after this call, so the starting page gets its data
        // from set_data in onResume, not from onPageSelected.
        mViewPager.setCurrentItem(CommonData.DETAIL_START_POSITION);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(final int position) {
                // Downloads the selected image only to learn its size, then resizes the pager
                // container on the UI thread.
                new AsyncTask<String, String, String>() {
                    protected String doInBackground(String... params) {

                        final Bitmap tmpCurrentPic = CommonFunctions.getBitmapFromURL(CommonData.DETAIL_URLS[position]);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                Display display = getWindowManager().getDefaultDisplay();
                                int width       = display.getWidth();
                                int height      = display.getHeight();
                                DisplayMetrics dm = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(dm);
                                // Scales the bitmap to the screen width. Example: a 1080 px screen
                                // and a 720x960 bitmap give a factor 1.5 and picHeight 1440.
                                double szoroz = (double)width / (double)tmpCurrentPic.getWidth();
                                double szoroz2 = (double)width / (double)tmpCurrentPic.getWidth();
                                double picHeight = (double)tmpCurrentPic.getHeight() * szoroz;
                                Log.i(CommonData.TAG, "Display -------------------------------------");
                                Log.i(CommonData.TAG, "Display Width: " + String.valueOf(width));
                                Log.i(CommonData.TAG, "Display Height: " + String.valueOf(height));
                                Log.i(CommonData.TAG, "Display Bitmap Width: " + String.valueOf(tmpCurrentPic.getWidth()));
                                Log.i(CommonData.TAG, "Display Bitmap Height: " + String.valueOf(tmpCurrentPic.getHeight()));
                                Log.i(CommonData.TAG, "Display szoroz: " + String.valueOf(szoroz));
                                Log.i(CommonData.TAG, "Display szoroz2: " + String.valueOf(szoroz2));
                                Log.i(CommonData.TAG, "Display picHeight: " + String.valueOf(picHeight));
                                Log.i(CommonData.TAG, "Display //-----------------------------------");

                                Animation slide1 = AnimationUtils.loadAnimation(Image2Activity.this, R.anim.activity_fadeout_2);
                                Animation slide2 = AnimationUtils.loadAnimation(Image2Activity.this, R.anim.activity_fadein_fast);
                                int overscroll =0;
                                // When the container already has the target size no animation
                                // runs; otherwise it fades out, is resized and fades back in.
                                if (containerVALAMI.getWidth()==width && containerVALAMI.getHeight()==(int) picHeight) {

                                }
                                else {
                                    containerVALAMI.startAnimation(slide1);
                                    overscroll =1;
                                }
                                containerVALAMI.setLayoutParams(new RelativeLayout.LayoutParams(width,(int)picHeight));
                                if (overscroll ==1) {
                                    containerVALAMI.startAnimation(slide2);
                                }

                            }
                        });

                        return null;
                    }
                    protected void onPostExecute(String feed) {

                    }
                }.execute();



                // Runs immediately on the UI thread, in parallel with the resize download;
                // set_data's own network task starts 200 ms later.
                set_data(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll state changes are only logged.
                Log.d(CommonData.TAG, "onPageScrollStateChanged:" + state);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup runs on every resume, so returning from login, edit or zoom reloads the page.
        // Order matters: init_pager creates mViewPager, init sets display before init_toolbar
        // reads it, and set_data needs both.
        if (CommonFunctions.CheckInternet(Image2Activity.this) == true) {
            init_pager();
            init();
            init_toolbar();
            set_data(CommonData.DETAIL_START_POSITION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mViewPager != null) {
            // Drawing cache is dropped and garbage collection requested on both pause and destroy
            // to release bitmap memory held by the pager.
            mViewPager.destroyDrawingCache();
        }
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (mViewPager != null) {
            mViewPager.destroyDrawingCache();
        }
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Performs network work directly, so it must be called from a background thread; every caller
     * here runs it inside doInBackground. UI changes go through runOnUiThread.
     */
    void get_comments(String pic_id) {
        try {
            Log.i(CommonData.TAG, "get_comments:" + pic_id);

            BufferedReader in=null;
            String line,data="";
            try {
                URL url;
                // Sort mode 1 requests newest first; any other value requests best first.
                if (CommonData.DETAIL_COMMENT_SORT==1) {
                    url = new URL(CommonData.API_URL+"getImageComments/?id="+pic_id+"&sort=new");
                }
                else {
                    url = new URL(CommonData.API_URL+"getImageComments/?id="+pic_id+"&sort=best");
                }

                Log.i(CommonData.TAG, "URL: " + url.toString());
                URLConnection cc = url.openConnection();
                in = new BufferedReader(new InputStreamReader(cc.getInputStream()));
                // Same read pattern as the other requests: the first line is dropped and the rest
                // concatenated.
                in.readLine().toString();
                while((line=in.readLine())!=null)
                {
                    data+=line;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(CommonData.TAG, "Result: " + data);

            // A response lacking the closing xml tag is treated as incomplete or failed, and
            // CheckXMLInternet is shown instead of changing the list.
            if (data.contains("</xml>")) {


                try {
                    XMLParser parser_db = new XMLParser();
                    Document doc_db = parser_db.getDomElement(data);
                    Element dict_db = (Element) doc_db.getElementsByTagName("dict").item(0);
                    final String status = parser_db.getValue(dict_db, "status");
                    // Each datum element is one comment; replies are attached to the most recent
                    // top-level comment before them, so the server order decides the threading.
                    final NodeList nl_db = doc_db.getElementsByTagName("datum");

                    // Clears the list and hides the empty-state text before building, even when
                    // the status later turns out to be fail.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout linear = (LinearLayout) (findViewById(R.id.comment_containrer));
                            linear.removeAllViews();
                            TextView txt_nocomment = (TextView)findViewById(R.id.txt_nocomment);
                            txt_nocomment.setVisibility(View.GONE);
                        }
                    });


                    if (nl_db.getLength() >0) {

                        if (status.equals("ok")) {
                            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Per-comment arrays indexed by the comment's position i in the datum
                            // list; ids is only filled at root positions.
                            final RelativeLayout[] comment_item = new RelativeLayout[nl_db.getLength()];
                            final int[] ids = new int[nl_db.getLength()];
                            final ImageView[] arrow = new ImageView[nl_db.getLength()];
                            final ImageView[] com_addcomm = new ImageView[nl_db.getLength()];
                            final TextView[] comm_user = new TextView[nl_db.getLength()];
                            final TextView[] comm_text = new TextView[nl_db.getLength()];
                            final SpannableString[] comm_text_string = new SpannableString[nl_db.getLength()];

                            final LinearLayout linear = (LinearLayout) (findViewById(R.id.comment_containrer));
                            // One row per comment position, used only at root positions, holding
                            // at most 1000 reply views per root.
                            final RelativeLayout[][] parentIdArray = new RelativeLayout[nl_db.getLength()][1000];


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The whole list is built in one UI runnable, since the views
                                    // are created and added there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            linear.removeAllViews();
                                            // Thread cursors are reset for each rebuild so a
                                            // previous load's root does not capture the first
                                            // replies.
                                            last_root=0;
                                            subpointer=0;


                                            for (int i = 0; i < nl_db.getLength(); i++) {
                                                Element e = (Element) nl_db.item(i);

                                                final String parent_id = parser_db.getValue(e, "parent_id");
                                                // An empty parent_id marks a top-level comment,
                                                // which uses the comment layout; anything else uses
                                                // comment_sub.
                                                if (parent_id.equals("")) {
                                                    comment_item[i] = (RelativeLayout) inflater.inflate(R.layout.comment, null, false);
                                                    ((TextView) comment_item[i].findViewById(R.id.comm_text)).setText(parser_db.getValue(e, "content"));
                                                    comm_user[i] = (TextView) comment_item[i].findViewById(R.id.comm_user);
                                                    comm_user[i].setText(parser_db.getValue(e, "username"));

                                                    final int tmpid = Integer.parseInt(parser_db.getValue(e, "user_id"));
                                                    final String tmpusername = parser_db.getValue(e, "username");
                                                    comm_user[i].setOnClickListener(new View.OnClickListener() {

                                                        public void onClick(View v) {
                                                            CommonData.PROFILVIEW_FROM =0;
                                                            CommonData.PROFILVIEW_USERID = tmpid;
                                                            CommonData.PROFILVIEW_USERNAME = tmpusername;
                                                            Log.i(CommonData.TAG, "PROFILVIEW_USERNAME:" + CommonData.PROFILVIEW_USERNAME);
                                                            Intent otherActivity = new Intent(Image2Activity.this, ProfilViewActivity.class);
                                                            startActivity(otherActivity);
                                                        }
                                                    });

                                                    ((TextView) comment_item[i].findViewById(R.id.comm_time)).setText(parser_db.getValue(e, "created_at_label"));


                                                    // Each reply button captures this comment's id and
                                                    // text, so the dialog quotes it and the new comment
                                                    // is sent with it as parent.
                                                    final String comment_id = parser_db.getValue(e,"id");
                                                    final String str_commented_comment = parser_db.getValue(e,"content");
                                                    com_addcomm[i] = (ImageView)comment_item[i].findViewById(R.id.com_addcomm);
                                                    com_addcomm[i].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            Log.i(CommonData.TAG, "CommentID:" + comment_id);
                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Image2Activity.this);
                                                            LayoutInflater factory = LayoutInflater.from(Image2Activity.this);
                                                            final View view = factory.inflate(R.layout.dialog_comment, null);
                                                            builder.setView(view);
                                                            ((TextView)view.findViewById(R.id.commented_comment)).setText(str_commented_comment);
                                                            ((TextView)view.findViewById(R.id.commented_user)).setText(tmpusername);

                                                            builder.setPositiveButton(getResources().getText(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    if (CommonFunctions.CheckInternet(Image2Activity.this) == true) {
                                                                        final String strComment = ((EditText) view.findViewById(R.id.edit1)).getText().toString();
                                                                        new AsyncTask<Void, Void, Void>() {
                                                                            protected Void doInBackground(Void... params) {
                                                                                // Unlike the top-level dialog, the parent id is the
                                                                                // quoted comment's id; the list is reloaded after
                                                                                // the post finishes.
                                                                                CommonFunctions.sendComment("addImageComment",Integer.parseInt((CommonData.DETAIL_IDS[mViewPager.getCurrentItem()])),Integer.parseInt(comment_id),strComment);
                                                                                return null;
                                                                            }
                                                                            protected void onPostExecute(Void result) {
                                                                                super.onPostExecute(result);

                                                                                new AsyncTask<Void, Void, Void>() {
                                                                                    protected Void doInBackground(Void... params) {

                                                                                        get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                                                                                        return null;
                                                                                    }
                                                                                    protected void onPostExecute(Void result) {
                                                                                        super.onPostExecute(result);

                                                                                    }
                                                                                }.execute();

                                                                            }
                                                                        }.execute();
                                                                    }
                                                                }
                                                            });
                                                            builder.setNegativeButton(getResources().getText(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                }
                                                            });

                                                            AlertDialog dialog = builder.create();
                                                            if (CommonData.USER_ID > 0) {
                                                                dialog.show();
                                                            } else {
                                                                new AlertDialog.Builder(Image2Activity.this)
                                                                        .setTitle(getResources().getString(R.string.app_name))
                                                                        .setMessage(getResources().getString(R.string.alert_text2))
                                                                        .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                                Intent otherActivity = new Intent(Image2Activity.this, LoginActivity.class);
                                                                                startActivity(otherActivity);
                                                                            }
                                                                        })
                                                                        .setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialogq, int id) {
                                                                            }
                                                                        })
                                                                        .show();
                                                            }
                                                        }
                                                    });


                                                    // When the screen was opened for a specific comment,
                                                    // its username view becomes the scroll target for
                                                    // init_go2Comment.
                                                    if (CommonData.DETAIL_COMMENT_ID!=null) {
                                                        final String tmpcommentid = parser_db.getValue(e, "id");
                                                        Log.i(CommonData.TAG, "CommonData.DETAIL_COMMENT_ID:" + CommonData.DETAIL_COMMENT_ID);
                                                        Log.i(CommonData.TAG, "tmpcommentid:" + tmpcommentid);
                                                        if (CommonData.DETAIL_COMMENT_ID.equals(tmpcommentid)) {
                                                            Log.i(CommonData.TAG,"MEEEEEEEEEEEEEEGVAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAN!!!!!!!!!!!!!!!!!!" + comm_user[i].getY());
                                                            ScrollBookmark = comm_user[i];
                                                        }
                                                    }

                                                    // Records this root so following replies attach to
                                                    // it; its numeric id is kept to tell direct replies
                                                    // from replies to replies.
                                                    last_root = i;
                                                    ids[last_root]=Integer.parseInt(parser_db.getValue(e, "id"));
                                                    subpointer=0;
                                                }

                                                if (parent_id.equals("") == false) {
                                                    comment_item[i] = (RelativeLayout) inflater.inflate(R.layout.comment_sub, null, false);
                                                    comm_text[i] = (TextView) comment_item[i].findViewById(R.id.comm_text);

                                                    Log.i(CommonData.TAG,ids[last_root] + "==" + Integer.parseInt(parent_id));
                                                    Integer.parseInt(parser_db.getValue(e, "parent_user_id"));
                                                    // A reply whose parent is the root shows its text
                                                    // plainly; otherwise it is a reply to another reply
                                                    // and is prefixed with that parent's username.
                                                    if (ids[last_root] == Integer.parseInt(parent_id)) {
                                                        comm_text[i].setText(parser_db.getValue(e, "content"));
                                                    }
                                                    else {
                                                        // Both parts are HTML-escaped before Html.fromHtml
                                                        // so markup in user text is shown literally.
                                                        // Example: parent_username anna and content hi
                                                        // display as "anna, hi" in white.
                                                        comm_text_string[i] = new SpannableString(Html.fromHtml("<font color=#ffffff>" + TextUtils.htmlEncode(parser_db.getValue(e,"parent_username")) + ", </font><font color=#ffffff>" + TextUtils.htmlEncode(parser_db.getValue(e, "content")) + "</font>"));

                                                        comm_text[i].setText(comm_text_string[i]);

                                                        comm_text[i].setMovementMethod(LinkMovementMethod.getInstance());
                                                        comm_text[i].setHighlightColor(Color.parseColor("#009adc"));
                                                    }

                                                    comm_user[i] = (TextView) comment_item[i].findViewById(R.id.comm_user);
                                                    comm_user[i].setText(parser_db.getValue(e, "username"));


                                                    final int tmpid = Integer.parseInt(parser_db.getValue(e, "user_id"));
                                                    final String tmpusername = parser_db.getValue(e, "username");
                                                    comm_user[i].setOnClickListener(new View.OnClickListener() {

                                                        public void onClick(View v) {
                                                            CommonData.PROFILVIEW_FROM =0;
                                                            CommonData.PROFILVIEW_USERID = tmpid;
                                                            CommonData.PROFILVIEW_USERNAME = tmpusername;
                                                            Log.i(CommonData.TAG, "PROFILVIEW_USERNAME:" + CommonData.PROFILVIEW_USERNAME);
                                                            Intent otherActivity = new Intent(Image2Activity.this, ProfilViewActivity.class);
                                                            startActivity(otherActivity);
                                                        }
                                                    });
                                                    ((TextView) comment_item[i].findViewById(R.id.comm_time)).setText(parser_db.getValue(e, "created_at_label"));

                                                    final String comment_id = parser_db.getValue(e, "id");
                                                    final String str_commented_comment = parser_db.getValue(e, "content");
                                                    com_addcomm[i] = (ImageView) comment_item[i].findViewById(R.id.com_addcomm);
                                                    com_addcomm[i].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            Log.i(CommonData.TAG, "CommentID:" + comment_id);
                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(Image2Activity.this);
                                                            LayoutInflater factory = LayoutInflater.from(Image2Activity.this);
                                                            final View view = factory.inflate(R.layout.dialog_comment, null);
                                                            builder.setView(view);
                                                            ((TextView)view.findViewById(R.id.commented_comment)).setText(str_commented_comment);
                                                            ((TextView)view.findViewById(R.id.commented_user)).setText(tmpusername);

                                                            builder.setPositiveButton(getResources().getText(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    if (CommonFunctions.CheckInternet(Image2Activity.this) == true) {
                                                                        final String strComment = ((EditText) view.findViewById(R.id.edit1)).getText().toString();
                                                                        new AsyncTask<Void, Void, Void>() {
                                                                            protected Void doInBackground(Void... params) {
                                                                                CommonFunctions.sendComment("addImageComment",Integer.parseInt((CommonData.DETAIL_IDS[mViewPager.getCurrentItem()])),Integer.parseInt(comment_id),strComment);
                                                                                return null;
                                                                            }
                                                                            protected void onPostExecute(Void result) {
                                                                                super.onPostExecute(result);

                                                                                new AsyncTask<Void, Void, Void>() {
                                                                                    protected Void doInBackground(Void... params) {

                                                                                        get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                                                                                        return null;
                                                                                    }
                                                                                    protected void onPostExecute(Void result) {
                                                                                        super.onPostExecute(result);

                                                                                    }
                                                                                }.execute();

                                                                            }
                                                                        }.execute();
                                                                    }
                                                                }
                                                            });
                                                            builder.setNegativeButton(getResources().getText(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                }
                                                            });

                                                            AlertDialog dialog = builder.create();
                                                            if (CommonData.USER_ID > 0) {
                                                                dialog.show();
                                                            } else {
                                                                new AlertDialog.Builder(Image2Activity.this)
                                                                        .setTitle(getResources().getString(R.string.app_name))
                                                                        .setMessage(getResources().getString(R.string.alert_text2))
                                                                        .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                                Intent otherActivity = new Intent(Image2Activity.this, LoginActivity.class);
                                                                                startActivity(otherActivity);
                                                                            }
                                                                        })
                                                                        .setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialogq, int id) {
                                                                            }
                                                                        })
                                                                        .show();
                                                            }

                                                        }
                                                    });

                                                    // Replies start hidden and are stored in the row of
                                                    // their root at the next free column.
                                                    comment_item[i].setVisibility(View.GONE);
                                                    parentIdArray[last_root][subpointer]=comment_item[i];
                                                    subpointer++;
                                                    // The arrow belongs to the root view; it is shown as
                                                    // soon as the root has at least one reply.
                                                    final int j = last_root;
                                                    arrow[j] = (ImageView)comment_item[j].findViewById(R.id.com_arrow);
                                                    arrow[j].setVisibility(View.VISIBLE);


                                                    // The listener is reassigned for each reply of the
                                                    // same root, which is harmless because every copy
                                                    // uses the same j; a tap flips each stored reply
                                                    // individually.
                                                    arrow[j].setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            for (int i =0;i<1000;i++) {
                                                                if (parentIdArray[j][i]!=null) {

                                                                    if (parentIdArray[j][i].getVisibility()==View.VISIBLE) {
                                                                        // The arrow image follows the last reply flipped;
                                                                        // expanding also scrolls the list 300 px further
                                                                        // over 500 ms so the opened replies come into view.
                                                                        arrow[j].setImageDrawable(getResources().getDrawable(R.drawable.arrow_bottom));
                                                                        parentIdArray[j][i].setVisibility(View.GONE);
                                                                    }
                                                                    else {
                                                                        arrow[j].setImageDrawable(getResources().getDrawable(R.drawable.arrow_top));

                                                                        parentIdArray[j][i].setVisibility(View.VISIBLE);
                                                                        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                                                                        scroll.post(new Runnable() {
                                                                            public void run() {
                                                                                ObjectAnimator objectAnimator= ObjectAnimator.ofInt(scroll, "scrollY", scroll.getScrollY() + 300);
                                                                                objectAnimator.setDuration(500);
                                                                                objectAnimator.start();
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });

                                                    // If the linked comment is a reply, all replies of
                                                    // its root are expanded so the bookmark is visible
                                                    // when init_go2Comment scrolls to it.
                                                    if (CommonData.DETAIL_COMMENT_ID!=null) {
                                                        final String tmpcommentid = parser_db.getValue(e, "id");
                                                        Log.i(CommonData.TAG, "CommonData.DETAIL_COMMENT_ID:" + CommonData.DETAIL_COMMENT_ID);
                                                        Log.i(CommonData.TAG, "tmpcommentid:" + tmpcommentid);
                                                        if (CommonData.DETAIL_COMMENT_ID.equals(tmpcommentid)) {


                                                            for (int i2=0; i2<1000;i2++) {
                                                                if (parentIdArray[j][i2]!=null) {
                                                                    arrow[j].setImageDrawable(getResources().getDrawable(R.drawable.arrow_top));
                                                                    parentIdArray[j][i2].setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                            Log.i(CommonData.TAG,"MEEEEEEEEEEEEEEGVAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAN!!!!!!!!!!!!!!!!!!");
                                                            ScrollBookmark = comm_user[i];
                                                        }
                                                    }
                                                }

                                                // Every comment, root or reply, is added to the one
                                                // linear container in response order; threading is
                                                // visual only.
                                                linear.addView(comment_item[i]);
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        if (status.equals("fail")) {
                            error_text = parser_db.getValue(dict_db, "message");
                        }
                    }
                    else {
                        // An empty list with status ok shows the no-comment text; with fail only
                        // the message is stored.
                        if (status.equals("ok")) {
                            Log.i(CommonData.TAG,"No comment!");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout linear = (LinearLayout) (findViewById(R.id.comment_containrer));
                                    linear.removeAllViews();
                                    TextView txt_nocomment = (TextView)findViewById(R.id.txt_nocomment);
                                    txt_nocomment.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (status.equals("fail")) {
                            error_text = parser_db.getValue(dict_db, "message");
                        }
                    }
                } catch (Exception e_db) {
                    Log.e("Error x", String.valueOf(e_db.getMessage()));
                }

            }
            else {
                // The inner runOnUiThread posts the connection check once more from the UI thread
                // before showing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonFunctions.CheckXMLInternet(Image2Activity.this);
                            }
                        });


                    }
                });
            }
        } finally {
        }
    }

    /**
     * Updates the screen optimistically before the request returns: a toast, the request, the
     * count adjusted by one, liked flipped and the icon swapped.
     */
    void like_button() {
        if (CommonData.USER_ID > 0) {
            final ImageView like_icon = (ImageView) findViewById(R.id.like_icon);

            if (liked == true) {
                Toast.makeText(getApplication(), getResources().getText(R.string.image_unlike), Toast.LENGTH_SHORT).show();
                send_unlike();

                final TextView info_like_count = (TextView) findViewById(R.id.info_like_count);
                // The count label must hold a plain integer as set from numberOfLikes; example "7"
                // becomes "6" on unlike and "8" on like.
                info_like_count.setText(Integer.toString(Integer.parseInt(info_like_count.getText().toString()) - 1));
                liked = false;
                like_icon.setImageResource(R.drawable.like_white);
            } else {
                Toast.makeText(getApplication(), getResources().getText(R.string.image_like), Toast.LENGTH_SHORT).show();
                send_like();

                final TextView info_like_count = (TextView) findViewById(R.id.info_like_count);
                info_like_count.setText(Integer.toString(Integer.parseInt(info_like_count.getText().toString()) + 1));
                liked = true;
                like_icon.setImageResource(R.drawable.like);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.alert_text2))
                    .setPositiveButton(getResources().getText(R.string.alert_login), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent otherActivity = new Intent(Image2Activity.this, LoginActivity.class);
                            startActivity(otherActivity);
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.alert_cancle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogq, int id) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts the platform fade-out on the view and returns the animation so a caller can attach a
     * listener or wait for it.
     */
    public static Animation runFadeOutAnimationOn(Activity activity, View view) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        view.startAnimation(fadeOutAnimation);
        return fadeOutAnimation;
    }


    /**
     * DETAIL_COMMENT_SORT value 1 means newest first and is shown as such; any other value is
     * shown as best first.
     */
    void init_sort() {
        final TextView strCommentarTitle = (TextView)findViewById(R.id.strCommentarTitle);

        if (CommonData.DETAIL_COMMENT_SORT==1) {
            strCommentarTitle.setText(getResources().getText(R.string.comments_sortByNew));
        }
        else {
            strCommentarTitle.setText(getResources().getText(R.string.comments_sortByBest));
        }

        strCommentarTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Called from onCreate before onResume builds the pager, so taps before that are
                // ignored.
                if (mViewPager == null) {
                    return;
                }
                if (CommonData.DETAIL_COMMENT_SORT==1) {
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByNew));
                    // Each title is set twice; the second call decides the text, which is always
                    // the newly chosen order.
                    CommonData.DETAIL_COMMENT_SORT=0;
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByBest));

                    new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {

                            // The reload runs in a background task because get_comments does
                            // network work; it reloads comments of the image currently shown.
                            get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                            return null;
                        }
                    }.execute();
                }
                else {
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByBest));
                    CommonData.DETAIL_COMMENT_SORT=1;
                    strCommentarTitle.setText(getResources().getText(R.string.comments_sortByNew));

                    new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {

                            get_comments(CommonData.DETAIL_IDS[mViewPager.getCurrentItem()]);
                            return null;
                        }
                    }.execute();
                }
            }
        });
    }
    /**
     * Runs once per onCreate: after two seconds it scrolls to ScrollBookmark and flashes its row;
     * if no comment matched or comments had not loaded, the null access is caught and nothing
     * happens.
     */
    void init_go2Comment() {



        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        int[] lw = new int[2];
                        ScrollBookmark.getLocationOnScreen(lw);

                        // distance is the screen height minus the bookmark's on-screen y. Example:
                        // height 1920 and on-screen y 2500 give -580; with getY 2200 the scroll
                        // target is 580 + 2200 + 300 = 3080.
                        final int distance = dm.heightPixels - lw[1];
                        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                        scroll.post(new Runnable() {
                            public void run() {
                                ObjectAnimator objectAnimator= ObjectAnimator.ofInt(scroll, "scrollY", (distance*-1) + (int)ScrollBookmark.getY() + 300);
                                objectAnimator.setDuration(500);
                                objectAnimator.start();
                            }
                        });

                        // The row holding the username view is the one whose background is
                        // animated from white to black over 750 ms.
                        RelativeLayout l = (RelativeLayout)ScrollBookmark.getParent();

                        int colorFrom = getResources().getColor(R.color.white);
                        int colorTo = getResources().getColor(R.color.black);
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                        colorAnimation.setDuration(750); // milliseconds
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                l.setBackgroundColor((int) animator.getAnimatedValue());
                            }

                        });
                        colorAnimation.start();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }





                }
            }, 2000);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true while adding no items, so the activity has no options menu entries.
        return true;
    }



    /**
     * Serves one ImageView per image; its arrays hold the same array objects as CommonData at
     * construction time, so writes through them reach the shared arrays.
     */
    class TouchImageAdapter extends PagerAdapter {
        private String[] imagesURI = CommonData.DETAIL_URLS;
        private String[] imagesID  = CommonData.DETAIL_IDS;
        @Override
        public int getCount() {
            return imagesURI.length;
        }
        @Override
        public View instantiateItem(final ViewGroup container, final int position) {


            Log.i(CommonData.TAG,"Display - Current:" + String.valueOf(mViewPager.getCurrentItem()));
            Log.i(CommonData.TAG,"Display - position:" + String.valueOf(position));

            // Records the container so the resizing code below and in onPageSelected can reach it.
            containerVALAMI = container;

            // The encoded URL is written back into the shared DETAIL_URLS array, so later readers
            // such as onPageSelected use the encoded form.
            imagesURI[position] = Uri.encode(imagesURI[position], CommonData.ALLOWED_URI_CHARS);
            final ImageView img = new ImageView(container.getContext());


            new AsyncTask<String, String, String>() {
                protected String doInBackground(String... params) {
                    Log.i(CommonData.TAG,"iamgeURL:" + imagesURI[position]);

                    // Downloads this page's bitmap for display and the current page's bitmap for
                    // sizing, since the container height must match the page being shown, not a
                    // neighbour being preloaded.
                    final Bitmap tmpPic = CommonFunctions.getBitmapFromURL(imagesURI[position]);
                    final Bitmap tmpCurrentPic = CommonFunctions.getBitmapFromURL(imagesURI[mViewPager.getCurrentItem()]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img.setImageBitmap(tmpPic);
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // The bitmap is handed over through CommonData.ZOOMED_IMAGE
                                    // before Image2ZoomActivity starts.
                                    CommonData.ZOOMED_IMAGE = tmpPic;
                                    Intent otherActivity = new Intent(Image2Activity.this, Image2ZoomActivity.class);
                                    startActivity(otherActivity);
                                }
                            });


                            Display display = getWindowManager().getDefaultDisplay();
                            int width       = display.getWidth();
                            int height      = display.getHeight();
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            double szoroz = (double)width / (double)tmpCurrentPic.getWidth();
                            double szoroz2 = (double)width / (double)tmpCurrentPic.getWidth();
                            double picHeight = (double)tmpCurrentPic.getHeight() * szoroz;
                            Log.i(CommonData.TAG, "Display -------------------------------------");
                            Log.i(CommonData.TAG, "Display Width: " + String.valueOf(width));
                            Log.i(CommonData.TAG, "Display Height: " + String.valueOf(height));
                            Log.i(CommonData.TAG, "Display Bitmap Width: " + String.valueOf(tmpCurrentPic.getWidth()));
                            Log.i(CommonData.TAG, "Display Bitmap Height: " + String.valueOf(tmpCurrentPic.getHeight()));
                            Log.i(CommonData.TAG, "Display szoroz: " + String.valueOf(szoroz));
                            Log.i(CommonData.TAG, "Display szoroz2: " + String.valueOf(szoroz2));
                            Log.i(CommonData.TAG, "Display picHeight: " + String.valueOf(picHeight));
                            Log.i(CommonData.TAG, "Display //-----------------------------------");
                            // destroyItem tags the view, so an image whose download finishes after
                            // its page was destroyed is not added back; otherwise it is added at
                            // full display size.
                            if (img.getTag() == null) {
                                container.addView(img,width,height);
                            }
                            Animation slide1 = AnimationUtils.loadAnimation(Image2Activity.this, R.anim.activity_fadeout_2);
                            Animation slide2 = AnimationUtils.loadAnimation(Image2Activity.this, R.anim.activity_fadein_fast);
                            int overscroll =0;
                            if (containerVALAMI.getWidth()==width && containerVALAMI.getHeight()==(int)picHeight) {

                            }
                            else {
                                containerVALAMI.startAnimation(slide1);
                                overscroll =1;
                            }
                            // The container height follows the current page's bitmap scaled to the
                            // screen width, as in onPageSelected.
                            containerVALAMI.setLayoutParams(new RelativeLayout.LayoutParams(width,(int)picHeight));
                            if (overscroll ==1) {
                                containerVALAMI.startAnimation(slide2);
                            }
                        }
                    });
                    return null;

                }

                protected void onPostExecute(String feed) {

                }
            }.execute();

            // Returns the empty ImageView at once; the bitmap is set later when the download
            // finishes.
            return img;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view and tagging it destroyed tells a still-running download not to add
            // it again.
            container.removeView((View) object);
            ((View) object).setTag("destroyed");
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity comparison matches a page to its key.
            return view ==  object;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for positions 0 to 2, matching getCount; any other position is
            // logged and gets null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            Log.d(CommonData.TAG, "getPageTitle position:" + position);
            return null;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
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

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_image2, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);

            // Reads the section number set by newInstance; a fragment created through the empty
            // constructor alone has no arguments here.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }
}
