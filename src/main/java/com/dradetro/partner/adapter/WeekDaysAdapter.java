/*
 * Shows week-day items as rows with a label and a tick mark that is visible only for checked
 * items. The list starts as the caller's own object, and setFilter swaps in a copy of another list
 * and redraws every row.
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
import com.dradetro.partner.object.WeekDaysObject;

import java.util.ArrayList;

public class WeekDaysAdapter extends RecyclerView.Adapter<WeekDaysAdapter.ViewHolder> {

    private Context context;
    private ArrayList<WeekDaysObject> arrayList = new ArrayList<>();

    public WeekDaysAdapter(Context context, ArrayList<WeekDaysObject> arrayList) {
        // The caller's list object itself is kept until setFilter replaces it.
        this.arrayList = arrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public WeekDaysAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull WeekDaysAdapter.ViewHolder viewHolder, int position) {
        viewHolder.tvTitle.setText(arrayList.get(position).getLabel());
        // Both outcomes set the visibility, so a recycled row never shows a stale tick.
        if(arrayList.get(position).isChecked()){
            viewHolder.ivCheckMark.setVisibility(View.VISIBLE);
        }else if(!arrayList.get(position).isChecked()){
            viewHolder.ivCheckMark.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivCheckMark;

        ViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_title);
            ivCheckMark = itemView.findViewById(R.id.tick_mark);
        }
    }

    /**
     * The rows get a new list holding the same item objects. Later adds or removals in
     * mAdapterList do not change what is shown, but changes made to the shared items do after the
     * next notify.
     */
    public void setFilter(ArrayList<WeekDaysObject> mAdapterList){
        arrayList = new ArrayList<>();
        arrayList.addAll(mAdapterList);
        notifyDataSetChanged();
    }
}
