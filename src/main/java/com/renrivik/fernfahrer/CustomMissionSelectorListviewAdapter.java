package com.renrivik.fernfahrer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mission rows of MissionSelectorActivity, where a tap selects or deselects a row. The selection
 * goes to CommonData.LISTVIEW_ITEM_HELPER, index-aligned with MissionSelectorActivity.item_id,
 * which also counts the ended missions that are not listed; the slots past the rows stay 0.
 */
public class CustomMissionSelectorListviewAdapter extends CustomMissionListviewAdapter {

    public CustomMissionSelectorListviewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data);
        String[] itemIds = MissionSelectorActivity.item_id;
        enableSelection(itemIds != null ? itemIds.length : 0);
    }
}
