/*
 * Shows a live list of queued and completed transfers. The list is rebuilt from
 * ZASToolkit.getTransferEvents every second by a Handler task that reposts itself, started in
 * onCreate, and once more on each onResume. buildList filters and sorts the events into a flat
 * list of Row objects: pending events first, then done ones, each group led by a header row. It
 * then swaps that list into the rows field. TransferAdapter reads that field for every count and
 * view, so rows must be replaced before notifyDataSetChanged is called. onDestroy removes the task
 * so the repost loop stops with the activity.
 */
package com.meltanex;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meltanex.entities.TransferEvent;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class PhotoListActivity extends BaseListActivity {
    /**
     * Created lazily by the first buildList call; later calls only notify it.
     */
    private TransferAdapter adapter = null;

    /**
     * Built with the activity, so the refresh task runs on the thread that created the activity,
     * the same thread that touches the adapter.
     */
    private Handler timer = new Handler();
    private Runnable timerTask = null;

    /**
     * Flat list mixing header rows and event rows; buildList replaces it wholesale and never edits
     * it in place.
     */
    private ArrayList<Row> rows = new ArrayList<Row>();

    /**
     * 30 × 60 × 1000 = 1,800,000 ms; a pending event queued at least this long ago is shown as
     * OVERDUE.
     */
    private static final long OVERDUE_THRESHOLD_MS = 30L * 60L * 1000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.main);
        // Each run rebuilds the list and then reposts itself, giving a one-second refresh that
        // lasts until onDestroy removes it.
        this.timerTask = new Runnable() {
            public void run() {
                PhotoListActivity.this.buildList();
                PhotoListActivity.this.timer.postDelayed(this, 1000L);
            }
        };
        this.timer.postDelayed(this.timerTask, 1000L);
    }

    public void buildList() {
        long now = System.currentTimeMillis();

        Vector<TransferEvent> all = ZASToolkit.getTransferEvents(this);
        ArrayList<TransferEvent> pending = new ArrayList<TransferEvent>();
        ArrayList<TransferEvent> done = new ArrayList<TransferEvent>();

        for (int i = 0; i < all.size(); i++) {
            TransferEvent e = all.get(i);

            // Photo drafts are not listed here.
            if ("PHOTO_DRAFT".equals(e.getType())) {
                continue;
            }

            if (e.isDone()) {
                // completed transfers are kept for one day
                if ((now - e.getCompletedAt()) <= DateUtils.DAY_IN_MILLIS) {
                    done.add(e);
                }
            } else {
                pending.add(e);
            }
        }

        // Oldest queued first, so the longest-waiting transfers lead the pending section.
        Collections.sort(pending, new Comparator<TransferEvent>() {
            public int compare(TransferEvent a, TransferEvent b) {
                return Long.compare(a.getQueuedAt(), b.getQueuedAt());
            }
        });

        Collections.sort(done, new Comparator<TransferEvent>() {
            public int compare(TransferEvent a, TransferEvent b) {
                // newest first
                return Long.compare(b.getCompletedAt(), a.getCompletedAt());
            }
        });

        // Each section gets a header row only when it has events, so an empty section leaves no
        // title behind.
        ArrayList<Row> newRows = new ArrayList<Row>();

        if (!pending.isEmpty()) {
            Row h = new Row();
            h.isHeader = true;
            h.headerTitle = "Oczekujące";
            newRows.add(h);
            for (int i = 0; i < pending.size(); i++) {
                Row r = new Row();
                r.event = pending.get(i);
                // Worked case: queued 31 minutes ago gives 1,860,000 ms, which reaches the
                // threshold, so the row is OVERDUE; 29 minutes gives PENDING. The status is fixed
                // here and only changes on the next rebuild.
                long ageMs = now - r.event.getQueuedAt();
                r.status = (ageMs >= OVERDUE_THRESHOLD_MS) ? "OVERDUE" : "PENDING";
                newRows.add(r);
            }
        }

        if (!done.isEmpty()) {
            Row h = new Row();
            h.isHeader = true;
            h.headerTitle = "Zrealizowane";
            newRows.add(h);
            for (int i = 0; i < done.size(); i++) {
                Row r = new Row();
                r.event = done.get(i);
                r.status = "DONE";
                newRows.add(r);
            }
        }

        // The field is swapped before the adapter is notified, so getCount and getView already see
        // the new rows.
        this.rows = newRows;

        if (this.adapter == null) {
            this.adapter = new TransferAdapter();
            this.setListAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        // Rebuilds at once, so a returning user sees current data without waiting for the next
        // timer tick.
        this.buildList();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        this.timer.removeCallbacks(this.timerTask);
        super.onDestroy();
    }

    /**
     * Serves rows from the outer rows field by position; the position also serves as the item id.
     */
    private class TransferAdapter extends BaseAdapter {
        public int getCount() {
            return PhotoListActivity.this.rows.size();
        }

        public Object getItem(int position) {
            return PhotoListActivity.this.rows.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view may come from a header or an event row, so both branches below set
            // visibility for the header and content parts every time.
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(PhotoListActivity.this);
                rowView = inflater.inflate(R.layout.transferitem, parent, false);
            }

            Row row = PhotoListActivity.this.rows.get(position);

            TextView sectionHeader = rowView.findViewById(R.id.transferSectionHeader);
            View contentRow = rowView.findViewById(R.id.transferContentRow);

            if (row.isHeader) {
                sectionHeader.setText(row.headerTitle);
                sectionHeader.setVisibility(View.VISIBLE);
                contentRow.setVisibility(View.GONE);
            } else {
                sectionHeader.setVisibility(View.GONE);
                contentRow.setVisibility(View.VISIBLE);

                ImageView icon = rowView.findViewById(R.id.transferIcon);
                TextView label = rowView.findViewById(R.id.transferLabel);
                TextView date = rowView.findViewById(R.id.transferDate);

                bindIcon(icon, row.event.getType(), row.status);
                label.setText(row.event.getLabel());

                // Completed events show their completion time and pending ones the time they were
                // queued, both as hour:minute day.month.
                SimpleDateFormat fmt = new SimpleDateFormat("HH:mm dd.MM", Locale.getDefault());
                if (row.event.isDone()) {
                    date.setText("Wysłano " + fmt.format(new java.util.Date(row.event.getCompletedAt())));
                } else {
                    date.setText("Oczekuje od " + fmt.format(new java.util.Date(row.event.getQueuedAt())));
                }

                rowView.setBackgroundColor(ContextCompat.getColor(PhotoListActivity.this, statusColorRes(row.status)));
            }

            return rowView;
        }
    }

    /**
     * Any status other than DONE or OVERDUE, including PENDING and null, maps to the pending
     * colour.
     */
    private int statusColorRes(String status) {
        if ("DONE".equals(status)) {
            return R.color.color_transfer_bg_done;
        }
        if ("OVERDUE".equals(status)) {
            return R.color.color_transfer_bg_overdue;
        }
        return R.color.color_transfer_bg_pending;
    }

    private int statusIconColorRes(String status) {
        if ("DONE".equals(status)) {
            return R.color.color_row_status_ok;
        }
        if ("OVERDUE".equals(status)) {
            return R.color.color_row_status_alert;
        }
        return R.color.color_row_status_pending;
    }

    /**
     * Types other than POSTER and PHOTO get the generic task drawable. SRC_IN tints the image's
     * drawn pixels with the status colour and keeps their shape. The chip background set first is
     * not touched by the image's colour filter.
     */
    private void bindIcon(ImageView icon, String type, String status) {
        int drawableRes;
        if ("POSTER".equals(type)) {
            drawableRes = R.drawable.poster;
        } else if ("PHOTO".equals(type)) {
            drawableRes = R.drawable.ic_camera;
        } else {
            drawableRes = R.drawable.task;
        }
        icon.setBackgroundResource(R.drawable.bg_icon_chip);
        icon.setImageResource(drawableRes);
        icon.setColorFilter(ContextCompat.getColor(this, statusIconColorRes(status)), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Header rows use only headerTitle; event rows use event and status.
     */
    private static class Row {
        boolean isHeader;
        String headerTitle;
        TransferEvent event;
        String status;
    }
}
