/*
 * Lists spot rates as text rows, with a tick mark on checked items. The constructor keeps the
 * caller's list by reference and gets the shared database manager. Binding reads each item's rate
 * text and checked flag. setFilter replaces the list with a copy of the new items and redraws all
 * rows, so a filter can narrow the list while the caller keeps its full one.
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
import com.dradetro.partner.object.SpotRatesObject;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class RateAdapter extends RecyclerView.Adapter<RateAdapter.MyViewHolder> {

    ArrayList<SpotRatesObject> arrayList = new ArrayList<>();
    private Context context;
    private MyDatabaseManager myDB;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvRate;
        public ImageView ivCheckMark;

        public MyViewHolder(View v) {
            super(v);
            tvRate = v.findViewById(R.id.tv_item_name);
            ivCheckMark= v.findViewById(R.id.tick_mark);
        }
    }

    public RateAdapter(Context ctx, ArrayList<SpotRatesObject> arrayList) {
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

        holder.tvRate.setText(arrayList.get(position).getRate());

        // Visibility is set in both branches so that a recycled holder does not keep the tick from
        // an earlier item.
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
     * After this call the adapter no longer shares the constructor's list, so edits to that list
     * stop affecting what is shown.
     */
    public void setFilter(ArrayList<SpotRatesObject> spotRatesObjects) {
        arrayList = new ArrayList<>();
        arrayList.addAll(spotRatesObjects);
        notifyDataSetChanged();
    }

}
