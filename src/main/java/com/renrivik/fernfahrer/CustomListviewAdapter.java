package com.renrivik.fernfahrer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Category rows (R.id.list_view2 of the category screens): the image "lv_url" and the title
 * "lv_name" of each map. Base of the other Custom*ListviewAdapters, which change the row layout
 * and what is bound, and of the two selector adapters, which switch on selection.
 */
public class CustomListviewAdapter extends BaseAdapter {

    protected final Activity activity;
    protected final ArrayList<HashMap<String, String>> data;
    protected final LayoutInflater inflater;
    protected final ImageLoader imageLoader;
    protected final DisplayImageOptions options;

    // Selection (selector screens only): 1 = row selected. The array is the one published as
    // CommonData.LISTVIEW_ITEM_HELPER, where the selector screens read it.
    private boolean selectable;
    private int[] selection;

    public CustomListviewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data != null ? data : new ArrayList<HashMap<String, String>>();
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = ImageLoader.getInstance();
        // The list screens do not initialise the loader themselves; it is set up here the way the
        // grid screens do it, unless one of them has done so already.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(ContextCompat.getColor(activity, R.color.adapter_image_placeholder)))
                .showImageForEmptyUri(new ColorDrawable(ContextCompat.getColor(activity, R.color.adapter_image_placeholder)))
                .showImageOnFail(new ColorDrawable(ContextCompat.getColor(activity, R.color.adapter_image_placeholder)))
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(getRowLayout(), parent, false);
        }
        bindRow(row, getItem(position), position);
        if (selectable) {
            bindSelection(row, position);
        }
        return row;
    }

    //region ROWS
    /**
     * Layout of one row; it has the ids that bindRow fills (and row_check for selection).
     */
    protected int getRowLayout() {
        return R.layout.row_category;
    }

    protected void bindRow(View row, HashMap<String, String> item, int position) {
        setText(row, R.id.row_name, item.get("lv_name"));
        displayImage(row, R.id.row_image, item.get("lv_url"));
    }

    /**
     * Text of the TextView id in row; a missing value shows as empty.
     */
    protected static TextView setText(View row, int id, String text) {
        TextView textView = (TextView) row.findViewById(id);
        textView.setText(text != null ? text : "");
        return textView;
    }

    /**
     * Loads url into the ImageView id in row; the URLs come complete from the callers.
     */
    protected void displayImage(View row, int id, String url) {
        ImageView imageView = (ImageView) row.findViewById(id);
        imageLoader.displayImage(url, imageView, options);
    }
    //endregion

    //region SELECTION
    /**
     * Makes a tap on a row select or deselect it. Called by the selector adapters' constructors
     * for each new list: CommonData.LISTVIEW_ITEM_HELPER gets a new, all-zero array at least
     * minLength long, because the screens read it up to their item_id.length, which can exceed
     * the number of rows.
     */
    protected void enableSelection(int minLength) {
        selectable = true;
        selection = new int[Math.max(getCount(), minLength)];
        CommonData.LISTVIEW_ITEM_HELPER = selection;
    }

    private boolean isRowSelected(int position) {
        return selection[position] == 1;
    }

    private void toggleSelection(int position) {
        selection[position] = selection[position] == 1 ? 0 : 1;
        // The other selector screen may have published its own array since; the screen in use
        // owns the helper.
        CommonData.LISTVIEW_ITEM_HELPER = selection;
        notifyDataSetChanged();
    }

    private void bindSelection(View row, final int position) {
        boolean selected = isRowSelected(position);
        CheckBox check = (CheckBox) row.findViewById(R.id.row_check);
        check.setVisibility(View.VISIBLE);
        check.setChecked(selected);
        row.setBackgroundColor(ContextCompat.getColor(activity,
                selected ? R.color.adapter_row_selected : R.color.adapter_row_background));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(position);
            }
        });
    }
    //endregion
}
