/*
 * Feeds a list of MesajeList rows into a ListView. It inflates mesaje_row only when no view is
 * recycled and caches its two TextViews in a ViewHolder stored as the view tag.
 */
package com.belbezo.drivernewromnicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MesajeListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Refers to the row layout of the most recently inflated view, and each new inflation
     * overwrites it.
     */
    RelativeLayout layout;

    private Context context;
    private ArrayList listMessages;

    static class ViewHolder {
        TextView mesaj;
        TextView timestamp;
    }

    /**
     * Cuts text to width characters and appends "..."; for example, "abcdefg" with width 5 becomes
     * "abcde...". Null or short text is returned unchanged.
     */
    public static String truncate(String str, int width) {
        if (str == null || str.length() <= width)
            return str;
        return str.substring(0, width) + "...";
    }

    MesajeListAdapter(Context context, ArrayList data) {
        this.context = context;
        this.listMessages = data;
    }

    @Override
    public int getCount() {
        return listMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return listMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            ViewHolder holder;

            // A recycled view already holds its ViewHolder in the tag, so the view lookups happen
            // only on first inflation.
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.mesaje_row, null);

                layout = view.findViewById(R.id.layoutRow);
                holder = new ViewHolder();

                holder.mesaj = view.findViewById(R.id.mesaj);
                holder.timestamp = view.findViewById(R.id.timestamp);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.mesaj.setText(((MesajeList) listMessages.get(position)).mesaj);
            holder.timestamp.setText(((MesajeList) listMessages.get(position)).timestamp);
        } catch (Exception ignored) {
        }

        return view;
    }

    /**
     * Expects the clicked view's tag to hold the list object to remove. The object is dropped by
     * equality, and then the list redraws.
     */
    @Override
    public void onClick(View vv) {
        PromotiiList myPassengerList = (PromotiiList) vv.getTag();
        listMessages.remove(myPassengerList);
        notifyDataSetChanged();
    }
}
