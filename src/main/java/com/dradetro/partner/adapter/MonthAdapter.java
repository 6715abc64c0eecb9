/*
 * Lists month items as title rows, with a tick mark on items whose checked flag is set. Binding
 * reads each item's title and checked flag. setFilter swaps in a new list and redraws every row,
 * so a caller can narrow what is shown without changing its own list.
 */
package com.dradetro.partner.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetro.partner.R;
import com.dradetro.partner.object.MonthObject;

import java.util.ArrayList;

public class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.ViewHolder> {

    private ArrayList<MonthObject> arrayList = new ArrayList<>();
    private Context context;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivCheckMark;

        ViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tv_title);
            ivCheckMark = view.findViewById(R.id.tick_mark);
        }
    }

    public MonthAdapter(Context ctx, ArrayList<MonthObject> arrayList) {
        this.arrayList = arrayList;
        this.context = ctx;
    }

    @NonNull
    @Override
    public MonthAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_view, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull MonthAdapter.ViewHolder holder, int position) {

        holder.tvTitle.setText(arrayList.get(position).title);
        // Both states set the tick's visibility explicitly, because a recycled holder keeps
        // whatever the previous item left on it.
        if (arrayList.get(position).getChecked()) {
            holder.ivCheckMark.setVisibility(View.VISIBLE);
        } else if (!arrayList.get(position).getChecked()) {
            holder.ivCheckMark.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    /**
     * Copies the given items into a fresh list, so later changes to the caller's list are not
     * seen. notifyDataSetChanged then rebinds all rows, and an empty list clears the view.
     */
    public void setFilter(ArrayList<MonthObject> months) {
        arrayList = new ArrayList<>();
        arrayList.addAll(months);
        notifyDataSetChanged();
    }
}
