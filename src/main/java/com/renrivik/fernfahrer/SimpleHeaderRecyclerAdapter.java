/*
 * Adapts a list of strings for a RecyclerView with one extra row at position 0 that shows a view
 * the caller supplies. getItemCount adds one for that row and getItemViewType tells it apart from
 * the rest. onCreateViewHolder either wraps the given view or inflates an item_simple row.
 * onBindViewHolder shifts each position down by one to index the strings.
 */
package com.renrivik.fernfahrer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Like SimpleRecyclerAdapter, but item 0 is the given header view and the strings follow it.
 */
public class SimpleHeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region CONSTANTS
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    //endregion

    private final LayoutInflater mInflater;
    /**
     * The list is held by reference, not copied; a null list becomes an empty one, so the adapter
     * shows the header alone.
     */
    private final ArrayList<String> mItems;
    /**
     * Shown as given: the adapter never inflates, binds or changes this view.
     */
    private final View mHeaderView;

    public SimpleHeaderRecyclerAdapter(Context context, ArrayList<String> items, View headerView) {
        mInflater = LayoutInflater.from(context);
        mItems = items != null ? items : new ArrayList<String>();
        mHeaderView = headerView;
    }

    @Override
    public int getItemCount() {
        // One more than the strings: position 0 is the header.
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With items {"a", "b"} there are 3 positions: 0 is the header, and 1 and 2 are item rows.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(mHeaderView);
        }
        return new ItemViewHolder(mInflater.inflate(R.layout.item_simple, parent, false));
    }

    /**
     * Position p shows mItems.get(p - 1), so position 2 shows the second string.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header is shown as it was passed in; only the string rows are bound.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).textView.setText(mItems.get(position - 1));
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View view) {
            super(view);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.simple_text);
        }
    }
}
