package com.dradetro.partner.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradetro.partner.AddEditSpotActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.util.AppGlobal;

/**
 * Home of a spot owner who has no spot yet: it says so and offers adding the first one. After a
 * save AddEditSpotActivity opens MainActivity on the spot list.
 */
public class DashboardFragment extends Fragment {
    public static final String TAG = "DashboardFragment";
    private View mView;
    private Context context;
    private Button btnAddSpot;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        btnAddSpot = mView.findViewById(R.id.btn_add_spot);
        btnAddSpot.setOnClickListener(v -> {
            Intent intent = new Intent(context, AddEditSpotActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("flag", AppGlobal.ADD_SPOT);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        return mView;
    }
}
