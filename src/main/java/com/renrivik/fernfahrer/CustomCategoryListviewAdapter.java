package com.renrivik.fernfahrer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Category rows of CategorySelectorActivity ("lv_name", "lv_url"), where a tap selects or
 * deselects a row. The selection goes to CommonData.LISTVIEW_ITEM_HELPER, index-aligned with
 * CategorySelectorActivity.item_id.
 */
public class CustomCategoryListviewAdapter extends CustomListviewAdapter {

    public CustomCategoryListviewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data);
        String[] itemIds = CategorySelectorActivity.item_id;
        enableSelection(itemIds != null ? itemIds.length : 0);
    }
}
