/*
 * Fills the list_item row layout from a list of string maps, one map per row, using the keys desc,
 * data, id, img, llegit, remitent, demanaresposta, resposta, vist and favorit. Each ViewHolder
 * caches its row's views and forwards taps to the ItemClickListener set by the owning screen,
 * which can then map the position back to the row's id through getItem. During binding the values
 * are copied into TextViews. The envelope icon is chosen by reading remitent, llegit,
 * demanaresposta and resposta back from those views, so a missing value there behaves like an
 * empty one.
 */
package com.sylavik.eoim;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

// Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView desc;
        TextView descripcio;
        TextView data;
        /**
         * com_PK through resposta receive raw values from the row map; the reply-state rules in
         * onBindViewHolder read several of them back.
         */
        TextView com_PK;
        TextView llegit;
        TextView txt_imatgeadjunta;
        TextView url_img;
        TextView remitent;
        TextView demanaresposta;
        TextView resposta;
        ImageView favorit;
        ImageView sobre;
        LinearLayout pastilla;

        /**
         * Looks up each view once per holder, so binding needs no lookups except for the vist and
         * favorit text views; the holder itself becomes the row's click listener.
         */
        ViewHolder(View itemView) {
            super(itemView);
            favorit=itemView.findViewById(R.id.ico_miss);
            data = itemView.findViewById(R.id.datainici);
            desc = itemView.findViewById(R.id.desc);
            descripcio = itemView.findViewById(R.id.descripcio);
            com_PK = itemView.findViewById(R.id.com_PK);
            llegit = itemView.findViewById(R.id.llegit);
            txt_imatgeadjunta = itemView.findViewById(R.id.txt_imatgeadjunta);
            url_img = itemView.findViewById(R.id.url_img);
            sobre = itemView.findViewById(R.id.imatge_sobre);
            pastilla = itemView.findViewById(R.id.pastilla);
            remitent = itemView.findViewById(R.id.remitent);
            demanaresposta = itemView.findViewById(R.id.demanaresposta);
            resposta = itemView.findViewById(R.id.resposta);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // laid out; taps with no listener set are ignored.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // data is passed into the constructor
    MyRecyclerViewAdapter(Context context, ArrayList <HashMap<String, String>> data){
        this.mInflater = LayoutInflater.from(context);
        // The caller's list object itself is held, so later changes the caller makes to it are
        // what the adapter binds and counts.
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
            String title = mData.get(position).get("desc");
            holder.desc.setText(title);

            // The same desc text is shown raw in desc and rendered from HTML in descripcio; null
            // is swapped for "" only for the rendering.
            final Spanned spanned = HtmlCompat.fromHtml(title != null ? title : "", HtmlCompat.FROM_HTML_MODE_COMPACT);
            holder.descripcio.setText(spanned);

            title = mData.get(position).get("data");
            holder.data.setText(title);
            title= mData.get(position).get("id");
            holder.com_PK.setText(title);
            title= mData.get(position).get("img");
            // Both branches set the two views because holders are reused: without the else branch,
            // a row with no image would keep the previous row's image note and address.
            if(title!=null) {
                holder.url_img.setText(title);
                holder.txt_imatgeadjunta.setText(R.string.imatge_adjunta);
            }else{
                holder.url_img.setText("");
                holder.txt_imatgeadjunta.setText("");
            }
            title = mData.get(position).get("llegit");
            holder.llegit.setText(title);

            title = mData.get(position).get("remitent");
            holder.remitent.setText(title);
        title = mData.get(position).get("demanaresposta");
        holder.demanaresposta.setText(title);
        title = mData.get(position).get("resposta");
        holder.resposta.setText(title);

            //Alternem el fons depenent si s'ha fet click o no
            title = mData.get(position).get("vist");
            ((TextView) holder.itemView.findViewById(R.id.vist)).setText(title);
            ((TextView) holder.itemView.findViewById(R.id.favorit)).setText(mData.get(position).get("favorit"));
        // The default background is reset first for the same reason; only an unseen row (vist "0")
        // switches to customshape3 and the closed envelope.
        holder.pastilla.setBackgroundResource(R.drawable.customshape);

            if (title.equals("0")) {
                holder.sobre.setImageResource(R.drawable.ico_sobre);
                holder.pastilla.setBackgroundResource(R.drawable.customshape3);
            } else if (title.equals("1")) {

            // The order of tests matters. Example: remitent "x", llegit "1" and an empty resposta
            // give ico_sobre_on, while the same row with resposta "ok" fails the first test and
            // gets ico_resposta. A row with no remitent, demanaresposta "1" and an empty resposta
            // also gets ico_sobre_on, and anything else falls through to ico_doblecheck.
            if (!holder.remitent.getText().toString().isEmpty() &&  holder.llegit.getText().toString().equals("1") && holder.resposta.getText().toString().isEmpty()) {
                holder.sobre.setImageResource(R.drawable.ico_sobre_on);
            } else if (!holder.remitent.getText().toString().isEmpty() && !holder.resposta.getText().toString().isEmpty()) {
                holder.sobre.setImageResource(R.drawable.ico_resposta);
            } else if (holder.demanaresposta.getText().toString().equals("1") && holder.resposta.getText().toString().isEmpty()) {
                holder.sobre.setImageResource(R.drawable.ico_sobre_on);
            } else if (holder.demanaresposta.getText().toString().equals("1") && !holder.resposta.getText().toString().isEmpty()) {
                holder.sobre.setImageResource(R.drawable.ico_resposta);
            } else {
                holder.sobre.setImageResource(R.drawable.ico_doblecheck);
            }

            }

            // Only the exact string "1" marks a favourite; any other value shows ico_miss.
            if (mData.get(position).get("favorit").equals("1")) {
                holder.favorit.setImageResource(R.drawable.fav_ok);
            }else{
                holder.favorit.setImageResource(R.drawable.ico_miss);
            }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The count comes straight from the map list, one row per map.
        return mData.size();
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        // Returns the row's "id" value, the same text that is bound into com_PK.
        return mData.get(id).get("id");
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Replaces any earlier listener; setting null stops click forwarding.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private ArrayList <HashMap<String, String>> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;


}
