package com.renrivik.fernfahrer;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notification rows: like the comment rows, plus the author "lv_username"; unread notifications
 * ("lv_read" = "0") have a tinted background and bold text.
 */
public class CustomNotificationListviewAdapter extends CustomCommentsListviewAdapter {

    public CustomNotificationListviewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data);
    }

    @Override
    protected void bindRow(View row, HashMap<String, String> item, int position) {
        super.bindRow(row, item, position);
        boolean unread = "0".equals(item.get("lv_read"));
        setText(row, R.id.row_username, item.get("lv_username")).setVisibility(View.VISIBLE);
        // Rows are recycled, so both states are set every time.
        TextView text = (TextView) row.findViewById(R.id.row_text);
        text.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(ContextCompat.getColor(activity,
                unread ? R.color.adapter_row_unread : R.color.adapter_row_background));
    }
}
