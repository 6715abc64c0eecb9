/*
 * Shows complaint messages as a chat thread, drawing each row either as the user's own bubble or
 * as another party's bubble according to isMyMessage. The creation time is read as a UTC
 * "yyyy-MM-dd HH:mm:ss" string and reformatted in the device's time zone as month name, day, year
 * and 12-hour time. A progress bar stays visible on a row until the message reports it was sent.
 */
package com.dradetro.partner.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetro.partner.R;
import com.dradetro.partner.object.ComplainObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.viewHolder> {
    private ArrayList<ComplainObject> chatMessageArrayList = new ArrayList<>();
    private Context context;

    public ChatMessageAdapter(Context context, ArrayList<ComplainObject> chatMessageArrayList) {
        this.chatMessageArrayList = chatMessageArrayList;
        this.context = context;
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_chat, parent, false);
        return new viewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(viewHolder holder, int position) {
        ComplainObject complainObject = chatMessageArrayList.get(position);

        // Fallback shown when created_at cannot be parsed, whether it is null or in another
        // format; the catch resets it to the same text.
        String createdTime = "00-00-0000 00:00";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parsing in UTC and formatting in TimeZone.getDefault() moves the clock to local
            // time: on a device six hours ahead of UTC, 14:30:00 shows as 08:30 PM.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));


            Date myDate = sdf.parse(complainObject.getCreated_at());
            SimpleDateFormat sdfOut = new SimpleDateFormat("MMMM dd, yyyy, hh:mm a");
            sdfOut.setTimeZone(TimeZone.getDefault());

            createdTime = sdfOut.format(myDate);
            showLog("time" + createdTime);

        } catch (Exception e) {
            createdTime = "00-00-0000 00:00";
        }

        // Exactly one of the two layouts is made visible, and only its title, details and time are
        // written; the hidden layout keeps whatever an earlier row left in it.
        if (complainObject.isMyMessage()) {
            holder.layoutMyMessage.setVisibility(View.VISIBLE);
            holder.layoutOthersMessage.setVisibility(View.GONE);
            holder.tvMyMessageTitle.setText(chatMessageArrayList.get(position).getTitle());
            holder.tvMyMessage.setText(chatMessageArrayList.get(position).getDetails());
            holder.tvMyTime.setText("On " + createdTime);
        } else {
            holder.layoutMyMessage.setVisibility(View.GONE);
            holder.layoutOthersMessage.setVisibility(View.VISIBLE);
            holder.tvOthersMessageTitle.setText(chatMessageArrayList.get(position).getTitle());
            holder.tvOthersMessage.setText(chatMessageArrayList.get(position).getDetails());
            holder.tvOthersTime.setText("On " + createdTime);
        }

        // Both visibility states are set because holders are reused, so the spinner of an unsent
        // message must not carry over to a sent one.
        if (complainObject.isSent()) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return chatMessageArrayList.size();
    }

    /**
     * Holds the views of both bubble styles from a single layout; onBindViewHolder hides the style
     * the current row does not use.
     */
    public class viewHolder extends RecyclerView.ViewHolder {
        private TextView tvOthersMessage;
        private TextView tvOthersMessageTitle;
        private TextView tvMyMessage;
        private TextView tvMyMessageTitle;
        private TextView tvOthersTime;
        private TextView tvMyTime;
        private RelativeLayout layoutOthersMessage;
        private LinearLayout layoutMyMessage;
        private ProgressBar progressBar;


        public viewHolder(View itemView) {
            super(itemView);

            tvOthersMessage = itemView.findViewById(R.id.tv_others_message);
            tvOthersMessageTitle = itemView.findViewById(R.id.tv_others_message_title);
            tvMyMessage = itemView.findViewById(R.id.tv_my_message);
            tvMyMessageTitle = itemView.findViewById(R.id.tv_my_message_title);
            tvOthersTime = itemView.findViewById(R.id.tv_others_time);
            tvMyTime = itemView.findViewById(R.id.tv_my_time);
            layoutOthersMessage = itemView.findViewById(R.id.layout_others_message);
            layoutMyMessage = itemView.findViewById(R.id.layout_my_message);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Has an empty body, so the formatted time passed to it is not recorded.
     */
    private void showLog(String message) {
    }

}
