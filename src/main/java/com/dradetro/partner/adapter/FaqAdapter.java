/*
 * Shows a list of FAQ entries as rows that open and close in place. onCreateViewHolder inflates
 * each row, and the holder caches its arrow, question bar, question and answer views.
 * onBindViewHolder fills in the texts, resets the row to closed and attaches a click handler to
 * the question bar. Whether a row is open is kept only in the answer view's visibility, not per
 * item, so binding the row again closes it, for example after it scrolls away and back.
 */
package com.dradetro.partner.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetro.partner.R;
import com.dradetro.partner.object.FaqObject;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    /**
     * The list is held by reference from the constructor, so items the caller adds to it appear
     * only after the adapter is notified.
     */
    ArrayList<FaqObject> arrayList = new ArrayList<>();
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivArrow;
        LinearLayout layoutQuestion;
        TextView tvQuestion, tvAnswer;

        public ViewHolder(View v) {
            super(v);
            ivArrow = v.findViewById(R.id.iv_arrow);
            layoutQuestion = v.findViewById(R.id.layout_question);
            tvQuestion = v.findViewById(R.id.tv_question);
            tvAnswer = v.findViewById(R.id.tv_answer);
        }
    }

    public FaqAdapter(Context ctx, ArrayList<FaqObject> arrayList) {
        this.arrayList = arrayList;
        this.context = ctx;
    }

    @Override
    public FaqAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_single_item, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final FaqAdapter.ViewHolder viewHolder, final int position) {

        viewHolder.tvQuestion.setText(arrayList.get(position).question);

        viewHolder.tvAnswer.setText(arrayList.get(position).answer);
        // A holder may come back from an expanded row: each question starts collapsed.
        viewHolder.tvAnswer.setVisibility(View.GONE);
        viewHolder.ivArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_green));

        // The listener reads the holder's current visibility rather than a flag on the item. GONE
        // opens the answer and turns the arrow down; anything else hides the answer and restores
        // the right arrow. Both branches set the same text color and white background.
        viewHolder.layoutQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (viewHolder.tvAnswer.getVisibility() == View.GONE) {

                    viewHolder.tvAnswer.setVisibility(View.VISIBLE);
                    viewHolder.tvQuestion.setTextColor(ContextCompat.getColor(context, R.color.colorTxtGreen));
                    viewHolder.layoutQuestion.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    viewHolder.ivArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow));
                } else {
                    viewHolder.tvAnswer.setVisibility(View.GONE);
                    viewHolder.tvQuestion.setTextColor(ContextCompat.getColor(context, R.color.colorTxtGreen));
                    viewHolder.layoutQuestion.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    viewHolder.ivArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_green));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the backing list, so an empty list shows no rows.
        return arrayList.size();
    }

    private void showLog(String message) {
    }
}
