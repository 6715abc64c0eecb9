/*
 * Shows area names in a RecyclerView, each in capitals, with a tick mark visible only for checked
 * areas. The constructor uses the caller's list as it is, so rows follow that list until setFilter
 * swaps in a copy of another one. getItemCount and onBindViewHolder both read whichever list is
 * current.
 */
package com.dradetro.partner.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetro.partner.R;
import com.dradetro.partner.object.AreaObject;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.MyViewHolder> {

    private ArrayList<AreaObject> arrayList = new ArrayList<>();
    private Context context;
    private MyDatabaseManager myDB;


    public AreaAdapter(Context context, ArrayList<AreaObject> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_view_array_list, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tvAreaName.setText(arrayList.get(position).getName());
        // Only the display is upper-cased; the name stored in the AreaObject keeps its own case.
        holder.tvAreaName.setAllCaps(true);

        // Both visibility states are set on every bind because holders are reused, so a holder
        // that showed a checked area must lose its tick for an unchecked one.
        if (arrayList.get(position).isChecked()) {
            holder.ivCheckMark.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheckMark.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    /**
     * Copies the given elements into a new list, so later edits to the caller's list do not reach
     * the adapter until setFilter runs again; notifyDataSetChanged then redraws all rows.
     */
    public void setFilter(ArrayList<AreaObject> arrayList) {
        this.arrayList = new ArrayList<>();
        this.arrayList.addAll(arrayList);
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvAreaName;
        public ImageView ivCheckMark;

        public MyViewHolder(View view) {
            super(view);
            tvAreaName = view.findViewById(R.id.tv_item_name);
            ivCheckMark = view.findViewById(R.id.tick_mark);
        }
    }
}
