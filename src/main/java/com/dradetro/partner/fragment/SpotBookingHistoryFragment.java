/*
 * Shows the logged-in spot owner's bookings and their total for a date range, read from the local
 * database, and keeps them in step with a server sync. onCreateView sets the range from the first
 * of the current month to today. onResume loads the list, registers this fragment as the sync's
 * listener and starts a fetch; Success and Failed then reload the data or handle the error. The
 * date pickers only change dateFrom and dateTo, and the Filter button applies them. Download draws
 * the header, every row and the total into a PDF and offers to email it.
 */
package com.dradetro.partner.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.adapter.BookingHistoryAdapter;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.GetBookingListSync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the DataSendListener of the shared GetBookingListSync, so sync results come back through
 * Success and Failed.
 */
public class SpotBookingHistoryFragment extends Fragment implements DataSendListener {
    private View mView;
    public static final String TAG = "SpotBookingHistoryFragment";
    private Context context;
    private Bundle bundle;

    private ProgressDialog progressDialog;
    public RecyclerView recyclerViewBooking;
    private LinearLayout layoutTitle, layoutTotal;
    private TextView tvTimeInterval, tvTotal;
    private LinearLayout layoutStartDate, layoutEndDate;
    private TextView tvStartDate, tvStartDateForFilter, tvEndDate, tvEndDateForFilter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnSend, btnDownload, btnFilter;

    private MyDatabaseManager myDB;
    private ArrayList<BookingObject> arrayList = new ArrayList<>();
    private BookingHistoryAdapter adapter;
    private Calendar myCalendar;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    private String serverFormatDate = "";

    /**
     * Tells the shared date picker listener which end of the range to set; the start and end click
     * handlers change it each time they open a picker.
     */
    private int datePickerFlag = 1;
    /**
     * Both range bounds are kept as yyyy-MM-dd strings and passed to both database queries, so the
     * list and the total always use the same range.
     */
    private String dateFrom = "";
    private String dateTo = "";
    private int monthId = -1;
    private int selectedStartDayId = -1;
    private int selectedEndDayId = -1;

    /**
     * Keeps the attached context for later database, preference, dialog and intent use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The list is filled from the database right away, before the server answers, and filled again
     * in Success if the fetch works.
     */
    @Override
    public void onResume() {
        super.onResume();
        generateBookingRecyclerView();
        GetBookingListSync bookingListSync = GetBookingListSync.getInstance(context);
        bookingListSync.dataSendListener = this;
        bookingListSync.parseData("parkingspot/spotowner/bookinglist");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetBookingListSync bookingListSync = GetBookingListSync.getInstance(context);
        if (bookingListSync.dataSendListener == this)
            bookingListSync.dataSendListener = null;
    }

    /**
     * Builds the views and sets the default range, but does not load bookings; that happens in
     * onResume, which runs after this method.
     */
    @SuppressLint({"CommitPrefEdits", "SetTextI18n"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_spot_booking_history, container, false);
        setHasOptionsMenu(true);

        myDB = MyDatabaseManager.getInstance(context);
        // The user id read from these preferences selects whose bookings are loaded; 0 is used
        // when none is stored.
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        progressDialog = new ProgressDialog(context);

        recyclerViewBooking = mView.findViewById(R.id.recycle_view);
        layoutTitle = mView.findViewById(R.id.rv_title);
        layoutTotal = mView.findViewById(R.id.layout_total);

        tvTimeInterval = mView.findViewById(R.id.tv_time_interval);
        tvTotal = mView.findViewById(R.id.tv_total);

        layoutStartDate = mView.findViewById(R.id.layout_start_date);
        layoutEndDate = mView.findViewById(R.id.layout_end_date);

        tvStartDate = mView.findViewById(R.id.tv_start_date);
        tvStartDateForFilter = mView.findViewById(R.id.tv_start_date_for_filter);

        tvEndDate = mView.findViewById(R.id.tv_end_date);
        tvEndDateForFilter = mView.findViewById(R.id.tv_end_date_for_filter);

        myCalendar = Calendar.getInstance();
        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh);

        btnSend = mView.findViewById(R.id.btn_send);
        btnDownload = mView.findViewById(R.id.btn_download);
        btnFilter = mView.findViewById(R.id.btnFilter);

        // These formats are used when a date is picked: dd-MM-yyyy for the shown text and
        // yyyy-MM-dd for the stored range.
        viewFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int thisYear = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH);

        showLog("Month : " + (thisMonth + 1));
        // Months before October need a leading zero
        if (thisMonth < 9) {
            tvStartDate.setText("01-0" + (thisMonth + 1) + "-" + thisYear);
            tvStartDateForFilter.setText(thisYear + "-0" + (thisMonth + 1) + "-" + "01");
            dateFrom = tvStartDateForFilter.getText().toString();
            showLog("dateFrom test " + dateFrom);
        } else {
            tvStartDate.setText("01-" + (thisMonth + 1) + "-" + thisYear);
            tvStartDateForFilter.setText(thisYear + "-" + (thisMonth + 1) + "-" + "01");
            dateFrom = tvStartDateForFilter.getText().toString();
            showLog("dateFrom test " + dateFrom);
        }

        Date now = Calendar.getInstance().getTime();
        System.out.println("Current time => " + now);

        // These formats use the default locale, while the picker formats use Locale.ENGLISH.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(now);
        String endDate = serverDate.format(now);

        tvEndDate.setText(formattedDate);
        tvEndDateForFilter.setText(endDate);

        showLog("tv end date " + tvEndDate.toString());

        // The end bound is today, taken from the hidden yyyy-MM-dd view.
        dateTo = tvEndDateForFilter.getText().toString();
        showLog("dateTo test " + tvEndDate);
        showLog("dateTo " + dateTo);


        btnSend.setOnClickListener((View view) -> {
            Toast.makeText(context, "Work in progress!", Toast.LENGTH_SHORT).show();
        });

        btnFilter.setOnClickListener((View view) -> {
            attemptFilter();
        });

        btnDownload.setOnClickListener((View view) -> {
            try {
                generatePDF(tvTimeInterval, layoutTitle, recyclerViewBooking, layoutTotal);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context, "No Booking History!", Toast.LENGTH_SHORT).show();
            }
        });

        // Shows the total for the default range before any sync has finished.
        setTotalAmount();

        // The picker opens on myCalendar's date, which is the last date picked for either end. The
        // flag is set after show(), but the dialog reports its date later, so the flag is already
        // set by then.
        layoutStartDate.setOnClickListener((View view) -> {
            new DatePickerDialog(context, datePickerListener, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            datePickerFlag = AppGlobal.FLAG_START_DATE;
        });

        layoutEndDate.setOnClickListener((View view) -> {
            new DatePickerDialog(context, datePickerListener, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            datePickerFlag = AppGlobal.FLAG_END_DATE;
        });

        // A pull to refresh starts the same fetch as onResume; Success or Failed stops the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            GetBookingListSync bookingListSync = GetBookingListSync.getInstance(context);
            bookingListSync.dataSendListener = this;
            bookingListSync.parseData("parkingspot/spotowner/bookinglist");
        });

        return mView;
    }

    SimpleDateFormat viewFormat, serverFormat;

    /**
     * Measures each part at the screen width with no height limit, lays it out and takes its
     * drawing cache as a bitmap. Every row is drawn, not just the visible ones, because each
     * position is bound into a new holder that is not attached to the RecyclerView. Exceptions
     * reach the Download handler, which shows a toast. With an empty list finalHeight stays 0, and
     * Bitmap.createBitmap throws on a zero height, which leads to that toast.
     */
    public void generatePDF(TextView timeView, LinearLayout titleView, RecyclerView viewList, LinearLayout totalView) {

        RecyclerView.Adapter adapter = viewList.getAdapter();
        if(adapter != null) {
            int itemsCount = adapter.getItemCount();
            // Get width of the screen
            int width = getScreenWidth();
            showLog("Width: " + width);
            // Initialize final bitmap height
            int finalHeight = 0;

            Paint paint = new Paint();

            // Initialize a new cache
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

            // Initialize a new cache for bitmap
            LruCache<String, Bitmap> cache = new LruCache<>(cacheSize);
            // The range text is shown in the header image, so the PDF records which dates it
            // covers.
            String timeInterval = "Booking Summary " + tvStartDate.getText().toString() + " to " + tvEndDate.getText().toString();

            tvTimeInterval.setText(timeInterval);
            timeView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            timeView.layout(0, 0, timeView.getMeasuredWidth(), timeView.getMeasuredHeight());

            timeView.setDrawingCacheEnabled(true);
            timeView.buildDrawingCache();

            Bitmap timeBitmap = timeView.getDrawingCache();
            if (timeBitmap != null) {
                // Keys set the page order: 0 for the range header, 1 for the column titles, i + 2
                // for row i, and itemsCount + 2 for the total. With 3 rows, the keys run from 0 to
                // 5.
                cache.put(String.valueOf(0), timeBitmap);
            }

            titleView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());

            titleView.setDrawingCacheEnabled(true);
            titleView.buildDrawingCache();

            Bitmap titleBitmap = titleView.getDrawingCache();
            if (titleBitmap != null) {
                cache.put(String.valueOf(1), titleBitmap);
            }

            for (int i = 0; i < itemsCount; i++) {
                int itemType = adapter.getItemViewType(i);
                // createViewHolder and onBindViewHolder are called directly, so each row is
                // inflated and filled the same way the adapter fills it on screen.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(viewList, itemType);

                adapter.onBindViewHolder(holder, i);

                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                holder.itemView.setDrawingCacheEnabled(true);
                holder.itemView.buildDrawingCache();

                Bitmap drawingCache = holder.itemView.getDrawingCache();
                if (drawingCache != null) {
                    cache.put(String.valueOf(i + 2), drawingCache);
                }
                // Only row heights are summed here.
                finalHeight += holder.itemView.getMeasuredHeight();
            }

            totalView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalView.layout(0, 0, totalView.getMeasuredWidth(), totalView.getMeasuredHeight());

            totalView.setDrawingCacheEnabled(true);
            totalView.buildDrawingCache();

            Bitmap totalBitmap = totalView.getDrawingCache();
            if (totalBitmap != null) {
                cache.put(String.valueOf(itemsCount + 2), totalBitmap);
            }

            // Initialize final bitmap object
            Bitmap bigBitmap = Bitmap.createBitmap(width, finalHeight, Bitmap.Config.ARGB_8888);
            Canvas bigCanvas = new Canvas(bigBitmap);
            bigCanvas.drawColor(Color.WHITE);

            Document document = new Document(PageSize.A4);
            // The file is named the same each time, so each export overwrites the one before. It
            // lives in the app's own external files area, under a PDF folder.
            File myFile = new File(context.getExternalFilesDir("PDF"), "BookingHistory.pdf");

            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // If the writer cannot be made, the error is only printed, and the loop below
                // still adds images to the document.
                PdfWriter.getInstance(document, new FileOutputStream(myFile));
            } catch (DocumentException | FileNotFoundException e) {
                e.printStackTrace();
            }

            // Walks keys 0 to itemsCount + 2 inclusive, which is itemsCount + 3 images. A missing
            // key gives a null bitmap, so compress throws; the catch logs it and goes on to the
            // next key.
            for (int i = 0; i < (itemsCount + 3); i++) {

                try {

                    Bitmap mBitmap = cache.get(String.valueOf(i));

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    Image imag = Image.getInstance(stream.toByteArray());
                    // Each image is scaled to 40 percent and centered. iText starts a new A4 page
                    // when the next image does not fit.
                    imag.scalePercent(40);
                    imag.setAlignment(Element.ALIGN_CENTER);

                    // The document is opened only when the first image is about to be added.
                    if (!document.isOpen()) {
                        document.open();
                    }

                    document.add(imag);

                } catch (Exception e) {
                    Log.e("TAG-ORDER PRINT ERROR", e.getMessage());
                }
            }

            showLog("SuccessfullyPDFCreated");

            // Closing finishes the PDF file; it is closed only if it was opened.
            if (document.isOpen())
                document.close();

            // The authority string must match the FileProvider declared for the app, or this call
            // throws.
            Uri path = FileProvider.getUriForFile(context, "com.dradetro.partner.provider", myFile);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Lets the app that receives the intent read the content URI of the attachment.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // set the type to 'email'
            emailIntent.setType("vnd.android.cursor.dir/email");
            // The recipient list holds one empty address, so the user fills it in the mail app.
            String to[] = {""};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            // the attachment
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
            // the mail subject
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Booking History");
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }


    /**
     * Applies the dates picked so far: it reloads the list and then the total, both from the
     * database.
     */
    private void attemptFilter() {
        generateBookingRecyclerViewFilter();
        setTotalAmount();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Home/Up item is consumed here with no action.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the shared list in place, so the adapter keeps the same list object. The adapter and
     * layout manager are set up only the first time; after that, only a data change notice is
     * sent.
     */
    private void generateBookingRecyclerView() {

        myDB.open();
        arrayList.clear();
        // Opening and closing the database around every query keeps the connection from being held
        // between calls.
        arrayList.addAll(myDB.getAllFilteredBookingHistory(sharedPreferences.getInt("user_id", 0), dateFrom, dateTo));
        myDB.close();

        if (adapter == null) {

            adapter = new BookingHistoryAdapter(context, arrayList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerViewBooking.setLayoutManager(mLayoutManager);
            recyclerViewBooking.setItemAnimator(new DefaultItemAnimator());
            recyclerViewBooking.setAdapter(adapter);
            recyclerViewBooking.setNestedScrollingEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike generateBookingRecyclerView, this needs the adapter onResume has already made. If the
     * query returns null, the current list stays on screen.
     */
    private void generateBookingRecyclerViewFilter() {
        myDB.open();
        ArrayList<BookingObject> temp = myDB.getAllFilteredBookingHistory(sharedPreferences.getInt("user_id", 0),
                dateFrom, dateTo);
        myDB.close();
        if (temp != null) {
            arrayList.clear();
            arrayList.addAll(temp);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the sync when a fetch ends. The spinner and any progress dialog are stopped either
     * way, but the data is reloaded only on success, because the fetch stores its results in the
     * database.
     */
    @Override
    public void Success(boolean result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        swipeRefreshLayout.setRefreshing(false);
        if (result) {
            generateBookingRecyclerView();
            setTotalAmount();
        }
    }

    @SuppressLint("SetTextI18n")
    private void setTotalAmount() {
        myDB.open();
        // The total uses the current dateFrom and dateTo, the same range as the list.
        float amount = myDB.getTotalBookingAmount(sharedPreferences.getInt("user_id", 0), dateFrom, dateTo);
        if (amount != 0) {
            tvTotal.setText(String.valueOf(amount) + " BDT");
        } else {
            tvTotal.setText("0.0 BDT");
        }
        myDB.close();
    }

    /**
     * Only the refresh spinner is stopped here. Codes other than 2 and 111 show nothing to the
     * user.
     */
    @Override
    public void Failed(int errorCode, String message) {
        swipeRefreshLayout.setRefreshing(false);
        // Code 2 opens the login screen in a new task and clears the old one, so Back does not
        // return here.
        if (errorCode == 2) {
            Intent loginIntent = new Intent(context, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        }
        // Code 111 shows the server's message in a dialog.
        if (errorCode == 111) {
            buildAlertInvalid(message);
        }
    }

    /**
     * Shared by both date pickers. It writes the chosen date into myCalendar, and datePickerFlag
     * decides which end changes. The list is not reloaded until Filter is pressed.
     */
    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // Any flag that is not the start flag sets the end date.
            if (datePickerFlag == AppGlobal.FLAG_START_DATE) {
                tvStartDate.setText(viewFormat.format(myCalendar.getTime()));
                dateFrom = serverFormat.format(myCalendar.getTime());
                showLog("date " + dateFrom);
            } else {
                tvEndDate.setText(viewFormat.format(myCalendar.getTime()));
                dateTo = serverFormat.format(myCalendar.getTime());
                showLog("date " + dateTo);
            }
        }
    };

    /**
     * Uses getContext() rather than the stored context; the dialog only shows the message and
     * closes on Ok.
     */
    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }


    private void showLog(String str) {
    }

    /**
     * Uses the system display metrics, so the width is the full screen width in pixels, not the
     * fragment's own width.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
