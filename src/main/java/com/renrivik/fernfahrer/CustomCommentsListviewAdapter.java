package com.renrivik.fernfahrer;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the user's comments: thumbnail "lv_url" of the commented media, the comment "lv_text"
 * and its date "lv_date". ("lv_id" is read by the caller's click handler.)
 */
public class CustomCommentsListviewAdapter extends CustomListviewAdapter {

    public CustomCommentsListviewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.row_comment;
    }

    @Override
    protected void bindRow(View row, HashMap<String, String> item, int position) {
        displayImage(row, R.id.row_image, item.get("lv_url"));
        setText(row, R.id.row_text, item.get("lv_text"));
        setText(row, R.id.row_date, item.get("lv_date"));
    }
}
