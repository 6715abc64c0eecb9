// Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (the swipe library is not served here).
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout. Rows bound through mItemManger keep their
 * open or closed state with their adapter position when views are recycled.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final ItemManager mItemManger = new ItemManager();

    public RecyclerSwipeAdapter() {
        // Positions no longer match their rows after a structural change, so every row is
        // recorded as closed again.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mItemManger.openPositions.clear();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mItemManger.openPositions.clear();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mItemManger.openPositions.clear();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                mItemManger.openPositions.clear();
            }
        });
    }

    /** The id of the SwipeLayout inside the row view for this position. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Tracks which adapter positions are open. */
    public class ItemManager {

        private final Set<Integer> openPositions = new HashSet<>();
        private final Map<SwipeLayout, PositionListener> listeners = new WeakHashMap<>();

        /**
         * Ties the row's SwipeLayout to position and shows it open or closed as that position was
         * last left. Rows without a SwipeLayout of the given id are ignored.
         */
        public void bind(View itemView, int position) {
            int id = getSwipeLayoutResourceId(position);
            View view = id == 0 ? null : itemView.findViewById(id);
            if (!(view instanceof SwipeLayout)) {
                return;
            }
            SwipeLayout swipeLayout = (SwipeLayout) view;
            PositionListener listener = listeners.get(swipeLayout);
            if (listener == null) {
                listener = new PositionListener();
                listeners.put(swipeLayout, listener);
                swipeLayout.addSwipeListener(listener);
            }
            listener.position = position;
            if (openPositions.contains(position)) {
                swipeLayout.open();
            } else {
                swipeLayout.close();
            }
        }

        private class PositionListener extends SimpleSwipeListener {
            int position = RecyclerView.NO_POSITION;

            @Override
            public void onOpen(SwipeLayout layout) {
                openPositions.add(position);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                openPositions.remove(position);
            }
        }
    }
}
