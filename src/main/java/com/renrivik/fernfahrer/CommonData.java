/*
 * Static, process-wide fields that act as the app's shared memory. AnalyticsApplication fills the
 * USER_* fields from preferences at start-up, CommonFunctions builds requests from API_URL and
 * IMAGE_ROOT_URL and writes MISSION_INNER_*, and a screen hands values such as CONTENT_* or
 * taken_photo to the next screen by setting them before starting it. Nothing here is synchronized
 * or saved, so values last only as long as the process, and a reader sees whatever the last writer
 * left.
 */
package com.renrivik.fernfahrer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * Global state shared by all screens: the server addresses, the logged-in user and the values
 * that one screen hands to the next.
 */
public class CommonData {

    //region CONSTANTS
    // The app's server; the stand-in server (stubs/server) listens here on this machine.
    public static String API_URL = "http://localhost:8080/api/";
    /**
     * The root has no trailing slash, so callers add "/" before a path, as
     * getMissionDeatil2DirectLink does for a mission's lead_image.
     */
    public static String IMAGE_ROOT_URL = "http://localhost:8080/media";
    public static final String TAG = "Fernfahrer";
    // XML tag names of the big image and of the thumbnail in the image lists
    public static final String getPicTAG = "image_url_hd";
    public static final String getThumb = "thumb_url";
    public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    public static final int LOGIN_WITH_BLANK_PASSWORD = 0;
    //endregion

    public static SharedPreferences sharedPref;

    //region USER
    public static int USER_ID = 0;
    /**
     * These defaults match the ones AnalyticsApplication.onCreate uses when the "sp_user_*"
     * preferences are missing.
     */
    public static String USER_NAME = "";
    public static String USER_FNAME = "";
    public static String USER_LNAME = "";
    /**
     * Likes are a string here, unlike PROFILVIEW_USERLIKE, which is an int.
     */
    public static String USER_LIKES = "0";
    //endregion

    //region PROFILVIEW
    public static int PROFILVIEW_USERID = 0;
    public static String PROFILVIEW_USERNAME = "";
    public static int PROFILVIEW_USERLIKE = 0;
    public static int PROFILVIEW_FROM = 0;
    public static int PROFILVIEW_USERID_temp = 0;
    public static String PROFILVIEW_USERNAME_temp = "";
    public static int PROFILVIEW_USERLIKE_temp = 0;
    //endregion

    //region DETAIL
    public static String[] DETAIL_IDS;
    public static String[] DETAIL_URLS;
    public static int DETAIL_START_POSITION = 0;
    public static String DETAIL_COMMENT_ID;
    public static int DETAIL_COMMENT_SORT = 1;
    //endregion

    //region DESCRIPTION MOD
    public static int MOD_MEDIA_ID = 0;
    public static String MOD_MEDIA_TYPE = "photo";
    public static String MOD_TEXT = "";
    public static String MOD_URL = "";
    //endregion

    //region CATEGORY / MISSION INNER
    public static int CATEGORY_INNER_ID = 1;
    public static String CATEGORY_INNER_NAME = "";
    public static String CATEGORY_INNER_IMAGE = "";
    public static int MISSION_INNER_ID = 1;
    public static String MISSION_INNER_NAME = "";
    public static String MISSION_INNER_IMAGE = "";
    public static String MISSION_INNER_TEXT = "";
    public static String MISSION_INNER_ENDTEXT = "";
    /**
     * Holds the server's "ended" value as text, as written by getMissionDeatil2DirectLink, with
     * "0" as the default.
     */
    public static String MISSION_INNER_ENDED = "0";
    //endregion

    //region CONTENT
    public static String CONTENT_TITLE = "";
    /**
     * ContentActivity renders this as HTML with tappable links.
     */
    public static String CONTENT_HTML = "";
    /**
     * ContentActivity reads this flag to show or hide its closing button.
     */
    public static boolean CONTENT_BUTTON_VISIBLE = false;
    //endregion

    //region CAPTURE / UPLOAD
    public static Bitmap taken_photo;
    /**
     * ContentSelectorActivity shows this bitmap as its background. Because the field is static,
     * the bitmap stays in memory until the field is replaced.
     */
    public static Float taken_photo_lat;
    public static Float taken_photo_long;
    public static int CAPTURE_TYPE = 0;
    public static String VideoURI;
    public static int CAPTURE_SUCC = 0;
    /**
     * The selector list adapters replace this array through enableSelection and toggleSelection,
     * where 1 marks a selected row. It starts empty.
     */
    public static int[] LISTVIEW_ITEM_HELPER = new int[0];
    public static String LISTVIEW_SELECTED_CATEGORIES = "";
    public static String LISTVIEW_SELECTED_MISSION = "";
    public static File global_file;
    public static String global_filename;
    public static Uri global_imageUri;
    //endregion

    public static Bitmap ZOOMED_IMAGE;
    public static String VIDEOSTREAM_URL;
    public static String ACTIVE_FRAGMENT = "";

    //region RELOAD FLAGS
    public static int DELETE_RESUME_NEW = 0;
    public static int DELETE_RESUME_TRENDS = 0;
    public static int DELETE_RESUME_BEST = 0;
    public static int DELETE_RESUME_BOUGHT = 0;
    public static int DELETE_RESUME_VIDEO = 0;
    public static int DELETE_RESUME_CATEGORY = 0;
    public static int DELETE_RESUME_MISSSION = 0;
    public static int DELETE_RESUME_USER_FAV = 0;
    public static int DELETE_RESUME_USER_PIC = 0;
    public static int DELETE_RESUME_USER_VID = 0;
    //endregion

    //region GRID IMAGE SIZES
    public static int[] WIDTH_HELPER_NEW;
    /**
     * These size arrays stay null until a screen assigns them.
     */
    public static int[] HEIGH_HELPER_NEW;
    public static int[] WIDTH_HELPER_TRENDS;
    public static int[] HEIGH_HELPER_TRENDS;
    public static int[] WIDTH_HELPER_BEST;
    public static int[] HEIGH_HELPER_BEST;
    public static int[] WIDTH_HELPER_BOUGHT;
    public static int[] HEIGH_HELPER_BOUGHT;
    public static int[] WIDTH_HELPER_VIDEO;
    public static int[] HEIGH_HELPER_VIDEO;
    public static int[] WIDTH_HELPER_CATEGORY;
    public static int[] HEIGH_HELPER_CATEGORY;
    public static int[] WIDTH_HELPER_MISSION;
    public static int[] HEIGH_HELPER_MISSION;
    public static int[] WIDTH_HELPER_USER_FAV;
    public static int[] HEIGH_HELPER_USER_FAV;
    public static int[] WIDTH_HELPER_USER_PIC;
    public static int[] HEIGH_HELPER_USER_PIC;
    //endregion
}
