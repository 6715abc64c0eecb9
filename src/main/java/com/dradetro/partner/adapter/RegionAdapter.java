/*
 * Lists regions as name rows with a tick mark on checked items, using the same
 * single_item_view_array_list layout as the rate list. Binding reads each region's name and
 * checked flag. setFilter swaps in a copy of a new list and redraws every row, so a search can
 * narrow the regions without changing the caller's list.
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
import com.dradetro.partner.object.RegionsObject;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.MyViewHolder> {

    private ArrayList<RegionsObject> arrayList = new ArrayList<>();
    private Context context;
    private MyDatabaseManager myDB;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvRegionName;
        public ImageView ivCheckMark;

        public MyViewHolder(View v) {
            super(v);
            tvRegionName = v.findViewById(R.id.tv_item_name);
            ivCheckMark= v.findViewById(R.id.tick_mark);
        }
    }

    public RegionAdapter(Context ctx, ArrayList<RegionsObject> arrayList) {
        this.arrayList = arrayList;
        this.context = ctx;
        myDB = MyDatabaseManager.getInstance(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_view_array_list, parent, false);

        return new MyViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.tvRegionName.setText(arrayList.get(position).getName());
        // This affects display only: the name is shown in capitals while the stored text keeps its
        // own case.
        holder.tvRegionName.setAllCaps(true);

        // Both states are set because a recycled holder keeps the tick visibility from the
        // previous item.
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
     * Copies the given list rather than storing it, so the adapter stops sharing the constructor's
     * list; an empty list shows no rows.
     */
    public void setFilter(ArrayList<RegionsObject> regionsObjects) {
        arrayList = new ArrayList<>();
        arrayList.addAll(regionsObjects);
        notifyDataSetChanged();
    }

}
