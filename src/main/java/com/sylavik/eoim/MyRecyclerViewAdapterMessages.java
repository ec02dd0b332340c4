package com.sylavik.eoim;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of the messages with the tutor: bound as MyRecyclerViewAdapter binds the notices, with
 * no favourites.
 */
public class MyRecyclerViewAdapterMessages extends MyRecyclerViewAdapter {

    MyRecyclerViewAdapterMessages(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data);
        // Els missatges no tenen preferits, però la fila necessita el valor
        for (HashMap<String, String> row : data) {
            row.put("favorit", "0");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        viewHolder.favorit.setVisibility(View.GONE);
        return viewHolder;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener extends MyRecyclerViewAdapter.ItemClickListener {
    }
}
