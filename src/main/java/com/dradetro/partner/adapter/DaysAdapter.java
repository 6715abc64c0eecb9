/*
 * Shows days as a list of titles, with a tick mark beside each checked day. The constructor keeps
 * the caller's list, and setFilter replaces it with a copy of another list before redrawing every
 * row.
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
import com.dradetro.partner.object.DaysObject;

import java.util.ArrayList;

public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.ViewHolder> {

    private ArrayList<DaysObject> arrayList = new ArrayList<>();
    private Context context;

    public DaysAdapter(Context context, ArrayList<DaysObject> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_view, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvTitle.setText(arrayList.get(position).title);

        // Tick visibility is set for both states because a reused holder may still show the tick
        // of an earlier checked day.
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
     * Copies the elements into a new list, so the adapter no longer follows edits to the list
     * passed here; notifyDataSetChanged then redraws all rows.
     */
    public void setFilter(ArrayList<DaysObject> arrayList) {
        this.arrayList = new ArrayList<>();
        this.arrayList.addAll(arrayList);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivCheckMark;

        ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            ivCheckMark = view.findViewById(R.id.tick_mark);
        }
    }
}
