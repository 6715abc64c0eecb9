/*
 * Lists registration types as rows, each showing a type name and a tick mark on checked entries.
 * The constructor keeps the caller's list by reference, so changes to it, such as moving the
 * checked flag, appear once the caller notifies the adapter. Binding reads each item's name and
 * checked flag afresh.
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
import com.dradetro.partner.object.RegisterTypeObject;

import java.util.ArrayList;

public class SignUpAdapter extends RecyclerView.Adapter<SignUpAdapter.ViewHolder> {

    private ArrayList<RegisterTypeObject> arrayList = new ArrayList<>();
    private Context context;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvRegisterFor;
        ImageView ivCheckMark;

        ViewHolder(View view) {
            super(view);

            tvRegisterFor = view.findViewById(R.id.tv_item_name);
            ivCheckMark = view.findViewById(R.id.tick_mark);
        }
    }

    public SignUpAdapter(Context ctx, ArrayList<RegisterTypeObject> arrayList) {

        this.arrayList = arrayList;
        this.context = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_register, parent, false);

        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tvRegisterFor.setText(arrayList.get(position).getRegister_type());
        // Setting visibility in both branches clears any tick an earlier item left on a recycled
        // holder.
        if (arrayList.get(position).getChecked()) {
            holder.ivCheckMark.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheckMark.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {

        return arrayList.size();
    }
}
