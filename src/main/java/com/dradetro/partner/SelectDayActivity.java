/*
 * Lets the user pick one week day from the days stored in the local database and returns it to the
 * calling activity. The list is loaded once in onCreate. A tap unchecks every row, checks the
 * tapped row, records that row's id and calls attemptSelectDay. That method puts the id under
 * "selectedDayId" in a RESULT_OK result and finishes, so a single tap closes the screen.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.dradetro.partner.adapter.WeekDaysAdapter;
import com.dradetro.partner.object.WeekDaysObject;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.RecyclerTouchListener;

import java.util.ArrayList;

public class SelectDayActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;

    private Bundle bundle;

    private RecyclerView recyclerView;
    private WeekDaysAdapter adapter;
    private ArrayList<WeekDaysObject> arrayList = new ArrayList<>();

    /**
     * -1 means no day chosen; attemptSelectDay refuses to return while it holds -1.
     */
    private int selectedDayId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_day);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        bundle = getIntent().getExtras();
        recyclerView = findViewById(R.id.recycler_view);

        generateWeekDayRecyclerView();
    }

    private void generateWeekDayRecyclerView() {
        myDB.open();
        // If the database returns null, no adapter is set and the list shows nothing.
        arrayList = myDB.getAllWeekDays();
        myDB.close();

        if (arrayList != null) {
            adapter = new WeekDaysAdapter(SelectDayActivity.this, arrayList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(SelectDayActivity.this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setNestedScrollingEnabled(true);
        }

        // The touch listener is attached even when the list failed to load.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(SelectDayActivity.this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Clearing every checked row first keeps at most one day checked. Only rows that
                // change are redrawn.
                for (int i = 0; i < arrayList.size(); i++) {
                    if (arrayList.get(i).isChecked()) {
                        WeekDaysObject weekDaysObject = arrayList.get(i);
                        weekDaysObject.setChecked(false);
                        arrayList.set(i, weekDaysObject);
                        adapter.notifyItemChanged(i);
                    }
                }

                WeekDaysObject weekDaysObject = arrayList.get(position);
                weekDaysObject.setChecked(true);
                arrayList.set(position, weekDaysObject);
                adapter.notifyItemChanged(position);

                // The result is the day's database id, not its position; a row whose id is -1 is
                // treated as no choice.
                selectedDayId = arrayList.get(position).getId();
                showLog("selectedDayId " + selectedDayId);
                // Selection is returned straight away; there is no separate confirm step.
                attemptSelectDay();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    void attemptSelectDay() {
        boolean cancel = false;

        if (selectedDayId == -1) {
            // With a valid id set on every tap, this toast shows only if the tapped day's id is
            // -1.
            Toast.makeText(getApplicationContext(), "Please Select Day", Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        if (cancel) {

        } else {
            showLog("TEST " + selectedDayId);
            // The caller reads "selectedDayId" from the result extras.
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("selectedDayId", selectedDayId);
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    private void showLog(String message) {
    }
}
