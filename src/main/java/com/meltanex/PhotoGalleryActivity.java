/*
 * Shows local photo files in a grid, each tagged with a status taken from its file-name prefix and
 * linked by correlation key to a PHOTO or PHOTO_DRAFT transfer event. While the activity is
 * resumed, a main-thread handler rebuilds the list every second. allRows holds every file, rows
 * holds the subset whose event location contains the search text, and PhotoAdapter renders rows.
 * Tapping a tile opens a fullscreen dialog with a caption, a page badge, and resend and share
 * actions. Resending runs ResendPhotoCommand on a worker thread, then reports back and rebuilds on
 * the UI thread, so the row lists are only touched on the UI thread.
 */
package com.meltanex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.meltanex.commands.ResendPhotoCommand;
import com.meltanex.entities.CommandEntity;
import com.meltanex.entities.TransferEvent;
import com.meltanex.tools.ZASToolkit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class PhotoGalleryActivity extends AppCompatActivity {

    /**
     * Every photo file found by the last buildList, before filtering.
     */
    private ArrayList<PhotoRow> allRows = new ArrayList<PhotoRow>();
    /**
     * The filtered view that PhotoAdapter and the grid's click positions index into; it is rebuilt
     * by applyFilter.
     */
    private ArrayList<PhotoRow> rows = new ArrayList<PhotoRow>();
    private PhotoAdapter adapter;
    /**
     * Lower-cased, trimmed search text; the empty string means no filtering.
     */
    private String currentFilter = "";

    /**
     * Created during activity construction on the main thread, so posted tasks run on the UI
     * thread.
     */
    private android.os.Handler timer = new android.os.Handler();
    /**
     * Re-posts itself every 1000 ms, so the loop continues until onPause removes it.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            buildList();
            timer.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ZASToolkit.applyColorTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photogallery);
        setTitle(R.string.title_photo_gallery);

        adapter = new PhotoAdapter();
        final GridView grid = (GridView)findViewById(R.id.galleryGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered rows list, not allRows.
                showFullscreenPhoto(rows.get(position));
            }
        });

        EditText filterTextField = (EditText)findViewById(R.id.searchTextField);
        filterTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Normalised the same way locations are compared in applyFilter, so matching
                // ignores case.
                currentFilter = s.toString().trim().toLowerCase(Locale.getDefault());
                applyFilter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first ensures repeated resumes never leave two refresh loops running.
        timer.removeCallbacks(timerTask);
        timer.post(timerTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.removeCallbacks(timerTask);
    }

    public void clearButtonClicked(View view) {
        EditText filterTextField = (EditText)findViewById(R.id.searchTextField);
        // Setting empty text fires afterTextChanged, which resets currentFilter and reapplies the
        // filter.
        filterTextField.setText("");
    }

    /**
     * Indexes transfer events by correlation key, then builds one row per file and attaches the
     * matching event. A later event with the same key replaces an earlier one in the index.
     */
    private void buildList() {
        File[] files = ZASToolkit.listActivePhotoFiles(this);
        Vector<TransferEvent> events = ZASToolkit.getTransferEvents(this);
        HashMap<String, TransferEvent> eventIndex = new HashMap<String, TransferEvent>();
        for (int i = 0; i < events.size(); i++) {
            TransferEvent event = events.get(i);
            if ("PHOTO".equals(event.getType()) || "PHOTO_DRAFT".equals(event.getType())) {
                eventIndex.put(event.getCorrelationKey(), event);
            }
        }

        allRows.clear();
        for (File file : files) {
            PhotoRow row = new PhotoRow();
            row.file = file;

            String name = file.getName();
            if (name.startsWith("SENTZASPIC")) {
                row.status = "SENT";
                // Drops "SENT", so "SENTZASPIC_12_a.jpg" gets the key "ZASPIC_12_a.jpg", matching
                // the draft and pending forms.
                row.correlationKey = name.substring(4);
            } else if (name.startsWith("JATMPZASPIC")) {
                row.status = "DRAFT";
                // Drops "JATMP", so "JATMPZASPIC_12_a.jpg" also gets the key "ZASPIC_12_a.jpg".
                row.correlationKey = name.substring(5);
            } else {
                // Treated as PENDING for display purposes.
                row.status = "PENDING";
                // Any other file keeps its whole name as the correlation key.
                row.correlationKey = name;
            }

            row.event = eventIndex.get(row.correlationKey);
            allRows.add(row);
        }

        applyFilter();
    }

    /**
     * Rows without an event or location count as having an empty location, so they are hidden
     * whenever the filter is non-empty. For example, filter "hal" keeps a row at location "Hala 3"
     * but hides a row with no event.
     */
    private void applyFilter() {
        rows.clear();
        for (PhotoRow row : allRows) {
            String location = row.event != null && row.event.getLocation() != null
                    ? row.event.getLocation() : "";
            if (!currentFilter.equals("")) {
                if (!location.toLowerCase(Locale.getDefault()).contains(currentFilter)) {
                    continue;
                }
            }
            rows.add(row);
        }

        TextView countTitle = (TextView)findViewById(R.id.galleryTitle);
        // The title shows both the visible count and the total, for example 3 of 10 when the
        // filter hides seven photos.
        countTitle.setText(getString(R.string.gallery_count, rows.size(), allRows.size()));

        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the event location when present, otherwise a job or repair label parsed from the key,
     * followed by the file's last-modified time on a new line.
     */
    private String buildCaption(PhotoRow row) {
        String dateStr = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(new Date(row.file.lastModified()));
        String locationLabel;
        if (row.event != null && row.event.getLocation() != null && !row.event.getLocation().equals("")) {
            locationLabel = row.event.getLocation();
        } else {
            locationLabel = parseFallbackLabel(row.correlationKey);
        }
        return locationLabel + "\n" + dateStr;
    }

    private String resolvePageLabel(PhotoRow row) {
        if (row.event != null && row.event.getPage() != null && !row.event.getPage().equals("")) {
            return getString(R.string.gallery_page_prefix) + row.event.getPage();
        }
        // Null tells callers to hide the page badge.
        return null;
    }

    /**
     * "ZASPIC_123_a.jpg" splits into ["123","a.jpg"] and yields the job prefix plus "123".
     * "ZASPIC_R_77_a.jpg" yields the repair prefix plus "77". Keys without the ZASPIC_ prefix or
     * with fewer than two parts get the no-job text.
     */
    private String parseFallbackLabel(String correlationKey) {
        if (!correlationKey.startsWith("ZASPIC_")) {
            return getString(R.string.gallery_no_job);
        }

        // Format: ZASPIC_<job>_... or ZASPIC_R_<repair>_...
        String tail = correlationKey.substring("ZASPIC_".length());
        String[] parts = tail.split("_");
        if (parts.length < 2) {
            return getString(R.string.gallery_no_job);
        }
        if (parts[0].equals("R") && parts.length >= 3) {
            return getString(R.string.gallery_repair_prefix) + parts[1];
        }
        return getString(R.string.gallery_job_prefix) + parts[0];
    }

    /**
     * Any status other than SENT or DRAFT is shown as pending.
     */
    private int statusLabelRes(String status) {
        if ("SENT".equals(status)) return R.string.gallery_status_sent;
        if ("DRAFT".equals(status)) return R.string.gallery_status_draft;
        return R.string.gallery_status_pending;
    }

    private int statusColorRes(String status) {
        if ("SENT".equals(status)) return R.color.color_row_status_ok;
        if ("DRAFT".equals(status)) return R.color.color_row_status_info;
        return R.color.color_row_status_pending;
    }

    private void showFullscreenPhoto(final PhotoRow row) {
        View dialogView = getLayoutInflater().inflate(R.layout.photofullscreen, null);
        ImageView fullscreenImageView = (ImageView)dialogView.findViewById(R.id.fullscreenImage);
        TextView fullscreenCaption = (TextView)dialogView.findViewById(R.id.fullscreenCaption);

        // Decoded at a 1600 px bound for fullscreen; if decoding returns null, the image view is
        // left empty.
        Bitmap bitmap = ZASToolkit.loadScaledBitmap(row.file, 1600, 1600);
        if (bitmap != null) {
            fullscreenImageView.setImageBitmap(bitmap);
        }

        fullscreenCaption.setText(buildCaption(row));

        TextView fullscreenPageBadge = (TextView)dialogView.findViewById(R.id.fullscreenPageBadge);
        String pageLabel = resolvePageLabel(row);
        if (pageLabel != null) {
            fullscreenPageBadge.setText(pageLabel);
            fullscreenPageBadge.setVisibility(View.VISIBLE);
        } else {
            fullscreenPageBadge.setVisibility(View.GONE);
        }

        // A full-screen dialog; tapping the image dismisses it, while resend and share leave it
        // open.
        final android.app.Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(dialogView);

        fullscreenImageView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.fullscreenResendButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                resendPhotoClicked(row);
            }
        });

        dialogView.findViewById(R.id.fullscreenShareButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                sharePhoto(row);
            }
        });

        dialog.show();
    }

    private void resendPhotoClicked(final PhotoRow row) {
        // Confirmation is asked only when the linked event is already done; otherwise the resend
        // starts at once.
        if (row.event != null && row.event.isDone()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gallery_resend_confirm_sent).setCancelable(true).
                    setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doResend(row);
                        }
                    }).
                    setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dlg = builder.create();
            dlg.show();
        } else {
            doResend(row);
        }
    }

    private void doResend(final PhotoRow row) {
        // The correlation key, without the SENT or JATMP prefix, is the parameter
        // ResendPhotoCommand receives.
        final String bareName = row.correlationKey;
        final Context ctx = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommandEntity cmd = new CommandEntity();
                cmd.setName(ResendPhotoCommand.COMMAND_NAME);
                cmd.setParams(bareName);
                // Runs synchronously on this worker thread; the toast and rebuild are posted to
                // the UI thread only after it returns.
                new ResendPhotoCommand().process(ctx, cmd);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PhotoGalleryActivity.this, R.string.gallery_resend_queued, Toast.LENGTH_SHORT).show();
                        buildList();
                    }
                });
            }
        }).start();
    }

    private void sharePhoto(PhotoRow row) {
        // The content URI carries a read grant so the receiving app can open the file.
        Uri uri = ZASToolkit.getUriForFile(this, row.file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, null));
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() { return rows.size(); }
        @Override
        public Object getItem(int position) { return rows.get(position); }
        @Override
        public long getItemId(int position) { return position; }

        /**
         * Tiles are recycled through convertView, so every view field is set on each call to
         * overwrite the previous row's data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoGalleryActivity.this)
                        .inflate(R.layout.phototile, parent, false);
            }

            PhotoRow row = rows.get(position);

            ImageView thumbnail = (ImageView)convertView.findViewById(R.id.tileThumbnail);
            Bitmap bitmap = ZASToolkit.loadScaledBitmap(row.file, 150, 150);
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            } else {
                // Clearing the image keeps a recycled tile from showing the previous photo when
                // decoding fails.
                thumbnail.setImageDrawable(null);
            }

            TextView statusBadge = (TextView)convertView.findViewById(R.id.tileStatusBadge);
            statusBadge.setText(statusLabelRes(row.status));
            statusBadge.setBackgroundColor(ContextCompat.getColor(PhotoGalleryActivity.this, statusColorRes(row.status)));

            TextView pageBadge = (TextView)convertView.findViewById(R.id.tilePageBadge);
            String pageLabel = resolvePageLabel(row);
            if (pageLabel != null) {
                pageBadge.setText(pageLabel);
                pageBadge.setVisibility(View.VISIBLE);
            } else {
                pageBadge.setVisibility(View.GONE);
            }

            TextView caption = (TextView)convertView.findViewById(R.id.tileCaption);
            caption.setText(buildCaption(row));

            return convertView;
        }
    }

    /**
     * One gallery entry, which links a file to its derived status, correlation key and optional
     * transfer event.
     */
    private static class PhotoRow {
        File file;
        String status;              // SENT / PENDING / DRAFT
        String correlationKey;
        TransferEvent event;        // matching TransferEvent, may be null
    }
}
