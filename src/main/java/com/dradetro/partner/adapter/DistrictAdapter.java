/*
 * Shows districts by name with a tick mark for checked entries, using the same row layout as the
 * area list but without upper-casing. The list passed to the constructor is used directly until
 * setFilter replaces it with a copy. After that, notifyDataSetChanged redraws all rows.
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
import com.dradetro.partner.object.DistrictsObject;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class DistrictAdapter extends RecyclerView.Adapter<DistrictAdapter.MyViewHolder> {

    /**
     * Package-private, so other classes in the adapter package can read or replace the list; such
     * changes appear only once the adapter is notified.
     */
    ArrayList<DistrictsObject> arrayList = new ArrayList<>();
    private Context context;
    private MyDatabaseManager myDB;


    public DistrictAdapter(Context context, ArrayList<DistrictsObject> arrayList) {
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

        holder.tvDistrictName.setText(arrayList.get(position).getName());

        // Both visibility states are set on each bind so a recycled holder does not keep an
        // earlier row's tick.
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
     * Copies the elements into a new list, so later edits to the argument do not reach the
     * adapter.
     */
    public void setFilter(ArrayList<DistrictsObject> arrayList) {
        this.arrayList = new ArrayList<>();
        this.arrayList.addAll(arrayList);
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvDistrictName;
        public ImageView ivCheckMark;

        public MyViewHolder(View view) {
            super(view);
            tvDistrictName = view.findViewById(R.id.tv_item_name);
            ivCheckMark = view.findViewById(R.id.tick_mark);
        }
    }
}
