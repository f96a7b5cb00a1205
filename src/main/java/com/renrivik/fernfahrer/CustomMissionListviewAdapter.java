package com.renrivik.fernfahrer;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mission rows (missions tab and MissionActivity): image "lv_url", title "lv_name", lead text
 * "lv_text" and the end label "lv_end".
 */
public class CustomMissionListviewAdapter extends CustomListviewAdapter {

    public CustomMissionListviewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.row_mission;
    }

    @Override
    protected void bindRow(View row, HashMap<String, String> item, int position) {
        super.bindRow(row, item, position);
        setText(row, R.id.row_text, item.get("lv_text"));
        String end = item.get("lv_end");
        // No end label, no line for it.
        setText(row, R.id.row_end, end).setVisibility(end == null || end.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }
}
