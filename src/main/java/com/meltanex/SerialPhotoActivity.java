/*
 * Shows every job of one site as a checkable, drag-reorderable list and drives serial photo work
 * on it: setting rates, capturing or picking one photo per checked row in a chain, optional
 * review, swapping photos between rows, and queueing rates and photos for upload. onCreate
 * resolves the job from the intent and buildList turns the site's jobs into row maps sorted by the
 * side comparator. Camera and gallery launches encode the row index in the request code, and
 * onActivityResult decodes it, records the photo on the job, persists the sync entity and advances
 * to the next checked row. The rows list, the pending picture file, the capturing flag and the
 * photo counter are shared by every step of that chain. Location tracking runs from onResume to
 * onPause and feeds the coordinates that doSend writes into each rate record.
 */
package com.meltanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanex.entities.JobEntity;
import com.meltanex.entities.RateNameEntity;
import com.meltanex.services.SynchronizeService;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASCustomComparator;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;
import com.meltanex.ui.DragListener;
import com.meltanex.ui.DragNDropListView;
import com.meltanex.ui.DropListener;
import com.meltanex.ui.RemoveListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Each row is a Hashtable with keys locName, locNum, strona, rate, red, id, photoPath, a Boolean
 * under checked, and row, the row's list position as a String. After every sort, row is renumbered
 * to match the position, because listCheckBoxClicked reads the index back from the row's rowNo
 * label.
 */
public class SerialPhotoActivity extends BaseListActivity {
    public static final int ACTION_SET_RATE = 100;
    /**
     * The two photo codes are bases that have the row index added to them. For example, row 3
     * launches the camera with 1003 and the picker with 2003.
     */
    public static final int ACTION_SERIAL_PHOTO = 1000;
    public static final int ACTION_SERIAL_PHOTO_FROM_FILE = 2000;

    /**
     * Created in buildList and null until then. While it is null, refreshAdapter does nothing.
     */
    private ListAdapter adapter = null;

    private JobEntity currentJob = null;
    private ArrayList<Hashtable<String, Object>> rows = new ArrayList();

    /**
     * This is the file prepared just before the camera launches, and onActivityResult and the
     * review dialog read it. It is saved in onSaveInstanceState so that it survives if the
     * activity is recreated while the camera is open.
     */
    private File currentTakenPictureFile = null;
    /**
     * The review dialog that is currently open. Any activity result dismisses it first, because
     * Accept and Retake launch the next capture while the dialog is still showing.
     */
    private Dialog currentReviewDialog = null;
    /**
     * Set when a capture chain starts. It is cleared when the chain ends, when the review is
     * cancelled, or when takePhoto cannot launch. While it is true, the take-photos button is
     * ignored.
     */
    private boolean capturingPhoto = false;
    /**
     * Counts photos accepted in the current chain. It is reset when a chain starts and lowered on
     * retake or cancel. A value above zero when the chain ends switches the photo button's icon.
     */
    private int validPhotoCount = 0;

    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Once a gps fix has arrived, fixes from other providers no longer overwrite the stored
     * location. onResume resets it.
     */
    private boolean wasGPS = false;

    /**
     * Orders rows by their side value. onResume rebuilds it for the current site, and the drop and
     * reset handlers use it to re-sort.
     */
    private ZASCustomComparator sideComparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.serialactivity);

        // The intent must carry extras. jobEntity holds a job ID string, not the job itself.
        String jobID = getIntent().getExtras().getString("jobEntity");
        if (jobID != null) {
            // If this lookup finds nothing, currentJob stays null and buildList returns without
            // building rows.
            this.currentJob = ZASToolkit.findJobByID(this, jobID);
        } else {
            this.currentJob = null;
        }

        // This runs before onResume has created sideComparator, so buildList creates its own
        // comparator when it finds none.
        buildList();

        ListView listView = getListView();
        // Drag and drop is wired only when the layout's list is a DragNDropListView. Otherwise the
        // list works as a plain checkable list.
        if (listView instanceof DragNDropListView) {
            final DragNDropListView dndList = (DragNDropListView) listView;

            dndList.setDropListener(new DropListener() {
                public void onDrop(int from, int to) {
                    if (sideComparator == null) return;

                    // A drop does not move the row by index. The comparator is told to place the
                    // source side relative to the destination side, and the whole list is
                    // re-sorted by the resulting order.
                    String srcSide = (String) rows.get(from).get("strona");
                    String dstSide = (String) rows.get(to).get("strona");
                    sideComparator.rearrange(SerialPhotoActivity.this, srcSide, dstSide);
                    Collections.sort(rows, sideComparator);

                    // Renumbering keeps each row's row value equal to its new position, which
                    // checkbox clicks depend on.
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).put("row", "" + i);
                    }

                    ((SimpleAdapter) adapter).notifyDataSetChanged();
                    // The adapter's views can still show the old checkbox state after a re-sort,
                    // so the visible checkboxes are set again from rows.
                    validateCheckBoxes();
                }
            });

            dndList.setRemoveListener(new RemoveListener() {
                public void onRemove(int which) {
                }
            });

            dndList.setDragListener(new DragListener() {
                // An ARGB colour used to highlight the dragged item.
                int backgroundColor = 0xe0103010;
                int defaultBackgroundColor;

                public void onStartDrag(View itemView) {
                    itemView.setVisibility(View.INVISIBLE);
                    // The item's drawing-cache background colour is remembered so that onStopDrag
                    // can restore it.
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                }

                public void onStopDrag(View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                }

                public void onDrag(int x, int y, ListView listView) {
                }
            });
        }

        // Restores the pending capture file, so that a camera result arriving after recreation
        // still finds the photo it wrote.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("currentTakenPictureFile") != null) {
                this.currentTakenPictureFile = (File) savedInstanceState.getSerializable("currentTakenPictureFile");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume from the current site number, or from null when no job was
        // found.
        sideComparator = new ZASCustomComparator(this, currentJob != null ? currentJob.getNr_lokal() : null);
        ZASLogger.log(this, "SerialPhotoActivity", "Resuming/entering serial photo activity!");
        // Clearing the flag lets non-gps fixes update the location again until a fresh gps fix
        // arrives.
        wasGPS = false;
        startLocationTracking();
    }

    private void setAutoPositive(JobEntity job) {
        // Looks up the entry sequence by the job's ostat_ocena parsed as an int, so a non-numeric
        // value throws NumberFormatException. The first rate in the sequence whose getPositive is
        // "T" wins. For example, in the sequence [4, 7, 9] where 7 is the first with "T", rate 7
        // is set. If the sequence is missing or has no such rate, the job keeps its unset rate.
        Vector<Integer> rateVector = ZASState.getInstance(this).getCurrentSyncEntity().getEntrySequence().get(Integer.parseInt(job.getOstat_ocena()));
        if (rateVector != null) {
            for (int i = 0; i < rateVector.size(); i++) {
                RateNameEntity rne = ZASState.getInstance(this).getCurrentSyncEntity().findRateByID(rateVector.get(i));
                if (rne.getPositive().equals("T")) {
                    job.setRateID(rne.getId());
                    return;
                }
            }
        }
    }

    public void buildList() {
        if (currentJob == null) return;

        if (sideComparator == null) sideComparator = new ZASCustomComparator(this, currentJob.getNr_lokal());

        Vector<JobEntity> jobsFromSite = ZASState.getInstance(this).getCurrentSyncEntity().getJobsForSite(currentJob);
        this.rows.clear();
        // With the autoCPLA setting on, a row without a photo starts checked only when its
        // pla_odeb is above zero.
        boolean autoCPLA = ZASToolkit.getBooleanProperty(this, "settings_autoCPLA");

        for (int i = 0; i < jobsFromSite.size(); i++) {
            // A job with no rate yet gets the first rate in its sequence flagged "T"; a chosen rate stays.
            if (jobsFromSite.get(i).getRateID() < 0) setAutoPositive(jobsFromSite.get(i));
            Hashtable<String, Object> thisRow = new Hashtable<String, Object>();
            thisRow.put("locName", jobsFromSite.get(i).getNowy_mot());
            thisRow.put("locNum", jobsFromSite.get(i).getNr_lokal());
            thisRow.put("strona", jobsFromSite.get(i).getStrona());

            // Exactly one of the rate and red fields gets text. Both are emptied first, so the row
            // shows either the rate name or the red no-rate label.
            String rateNameString = "";
            String rateFieldKey = "";
            if (jobsFromSite.get(i).getRateID() > -1) {
                rateNameString = ZASState.getInstance(this).getCurrentSyncEntity().findRateNameByID(jobsFromSite.get(i).getRateID());
                rateFieldKey = "rate";
            } else {
                rateNameString = "Brak oceny";
                rateFieldKey = "red";
            }
            thisRow.put("rate", "");
            thisRow.put("red", "");
            thisRow.put(rateFieldKey, rateNameString);
            thisRow.put("id", jobsFromSite.get(i).getPraca_id());
            // Only the file name is stored on the job. The full path is rebuilt against the active
            // pictures directory.
            if (jobsFromSite.get(i).getPictureFileName() != null) {
                File photoFile = new File(ZASToolkit.getActivePicturesDir(this), jobsFromSite.get(i).getPictureFileName());
                thisRow.put("photoPath", photoFile.getAbsolutePath());
            } else {
                thisRow.put("photoPath", "");
            }

            // Rows that already have a photo start unchecked. For example, with autoCPLA on, a job
            // with no photo and pla_odeb 0 also starts unchecked, while the same job with pla_odeb
            // 2 starts checked.
            boolean noPhoto = jobsFromSite.get(i).getPictureFileName() == null;
            if (autoCPLA) {
                thisRow.put("checked", noPhoto && (jobsFromSite.get(i).getPla_odeb() > 0));
            } else {
                thisRow.put("checked", noPhoto);
            }
            // This is a provisional index. It is overwritten by the renumbering after the sort.
            thisRow.put("row", "" + i);

            this.rows.add(thisRow);
        }

        // Rows are built in the order the sync entity returns them and then re-sorted by side,
        // which makes the display order differ from the job order.
        Collections.sort(rows, sideComparator);

        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("row", "" + i);
        }

        // Persists rates that setAutoPositive may have set.
        ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());

        // Keys map to views position by position. checked is a Boolean, which SimpleAdapter
        // applies to the Checkable checkbox, and photoPath goes to an ImageView that the binder
        // below handles.
        this.adapter = new SimpleAdapter(this, rows, R.layout.seriallistitem,
                new String[]{"locName", "rate", "red", "row", "checked", "locNum", "strona", "photoPath"},
                new int[]{R.id.taskLabel, R.id.taskIndicatorTitle, R.id.taskLabelRed, R.id.rowNo, R.id.itemCheckBox, R.id.locNumber, R.id.pageNumber, R.id.rowPhotoPreview});

        ((SimpleAdapter) adapter).setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning false hands every other view back to SimpleAdapter's default binding.
                if (view.getId() != R.id.rowPhotoPreview) return false;

                ImageView imageView = (ImageView) view;
                String photoPath = (String) data;

                // An empty path means the row has no photo, so the preview is cleared and removed
                // from the layout rather than left blank.
                if (photoPath == null || photoPath.length() == 0) {
                    imageView.setImageDrawable(null);
                    imageView.setVisibility(View.GONE);
                    return true;
                }

                // The thumbnail is loaded scaled to fit 150 by 150. A failed load hides the
                // preview the same way as a missing photo.
                Bitmap bmp = ZASToolkit.loadScaledBitmap(new File(photoPath), 150, 150);
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageDrawable(null);
                    imageView.setVisibility(View.GONE);
                }
                return true;
            }
        });

        refreshAdapter();
        updateActionButtonsEnabled();
    }

    public void refreshAdapter() {
        if (adapter == null) return;
        // Setting the adapter again makes the list rebind every visible row from the current rows
        // data.
        setListAdapter(adapter);
    }

    public void sideOrderHeaderClicked(View v) {
        View block = findViewById(R.id.sideOrderControlsBlock);
        ImageView chevron = (ImageView) findViewById(R.id.sideOrderChevron);
        // Toggles the side-order controls. The chevron turns 90 degrees when they open and returns
        // to 0 when they close.
        boolean nowVisible = block.getVisibility() != View.VISIBLE;
        block.setVisibility(nowVisible ? View.VISIBLE : View.GONE);
        chevron.setRotation(nowVisible ? 90 : 0);
    }

    /**
     * Returns the side values in the current display order, including any duplicates. This is the
     * sequence that the save methods store.
     */
    private Vector<String> currentSideOrder() {
        Vector<String> sides = new Vector<String>();
        for (int i = 0; i < rows.size(); i++) {
            sides.add((String) rows.get(i).get("strona"));
        }
        return sides;
    }

    private void showInfobox(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Asks for confirmation first, because the saved order becomes the default for every site that
     * lacks its own saved order.
     */
    public void rememberDefaultOrderButtonClicked(View v) {
        new AlertDialog.Builder(this)
                .setMessage("Ta kolejność stanie się domyślna dla WSZYSTKICH lokalizacji, które nie mają własnego zapamiętanego ustawienia. Kontynuować?")
                .setCancelable(true)
                .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ZASToolkit.saveGlobalDefaultSideOrder(SerialPhotoActivity.this, currentSideOrder());
                        showInfobox("Kolejność domyślna zapisana");
                    }
                })
                .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The per-site order is saved at once without confirmation. With no job loaded, this does
     * nothing.
     */
    public void rememberSiteOrderButtonClicked(View v) {
        if (currentJob == null) return;
        ZASToolkit.saveSideOrderForSite(this, currentJob.getNr_lokal(), currentSideOrder());
        showInfobox("Kolejność dla lokalizacji zapisana");
    }

    public void resetSiteOrderButtonClicked(View v) {
        if (currentJob == null) return;
        // After the site's saved order is removed, the comparator is rebuilt so that the re-sort
        // uses whatever order now applies. Rows are then renumbered as after any sort.
        ZASToolkit.resetSideOrderForSite(this, currentJob.getNr_lokal());
        sideComparator = new ZASCustomComparator(this, currentJob.getNr_lokal());
        Collections.sort(rows, sideComparator);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("row", "" + i);
        }
        refreshAdapter();
    }

    /**
     * Take and browse need at least one checked row. Swap needs exactly two checked rows that have
     * photos. Send-all needs at least one checked row with a photo. Send-done needs any row with a
     * photo. For example, three checked rows with photos disable swap.
     */
    public void updateActionButtonsEnabled() {
        boolean anyChecked = false;
        boolean anyPhoto = false;
        boolean twoPhotos = false;
        boolean checkedWithPhoto = false;
        int checkedWithPhotoCount = 0;
        for (int i = 0; i < rows.size(); i++) {
            boolean checked = (Boolean) rows.get(i).get("checked");
            if (checked) anyChecked = true;
            // Photo presence comes from the job's file name, not from the row's photoPath. A row
            // whose job is not found counts as having no photo.
            JobEntity je = ZASToolkit.findJobByID(this, (String) rows.get(i).get("id"));
            boolean thisRowHasPhoto = je != null && je.getPictureFileName() != null;
            if (thisRowHasPhoto) anyPhoto = true;
            if (checked && thisRowHasPhoto) {
                checkedWithPhoto = true;
                checkedWithPhotoCount++;
            }
        }
        twoPhotos = checkedWithPhotoCount == 2;

        Button takePhotos = (Button) findViewById(R.id.photoButton);
        Button browsePhotos = (Button) findViewById(R.id.browseButton);
        Button swapPhotos = (Button) findViewById(R.id.swapPhotosButton);
        Button sendAll = (Button) findViewById(R.id.sendAllButton);
        Button sendDone = (Button) findViewById(R.id.sendDoneButton);

        takePhotos.setEnabled(anyChecked);
        browsePhotos.setEnabled(anyChecked);
        swapPhotos.setEnabled(twoPhotos);

        sendAll.setEnabled(checkedWithPhoto);
        // The left icon changes together with the enabled state, which gives a visual cue as well
        // as the disabled look.
        sendAll.setCompoundDrawablesWithIntrinsicBounds(checkedWithPhoto ? R.drawable.uploadok : R.drawable.uploadn, 0, 0, 0);
        sendDone.setEnabled(anyPhoto);
        sendDone.setCompoundDrawablesWithIntrinsicBounds(anyPhoto ? R.drawable.uploadok : R.drawable.uploadn, 0, 0, 0);
    }

    public void swapSelectedPhotosButtonClicked(View v) {
        ArrayList<Integer> selectedRows = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            boolean checked = (Boolean) rows.get(i).get("checked");
            JobEntity je = ZASToolkit.findJobByID(this, (String) rows.get(i).get("id"));
            if (checked && je != null && je.getPictureFileName() != null) {
                selectedRows.add(i);
            }
        }
        // The rows must be exactly two checked rows with photos. Any other count makes the button
        // do nothing.
        if (selectedRows.size() != 2) return;

        Hashtable<String, Object> row1 = rows.get(selectedRows.get(0));
        Hashtable<String, Object> row2 = rows.get(selectedRows.get(1));
        JobEntity je1 = ZASToolkit.findJobByID(this, (String) row1.get("id"));
        JobEntity je2 = ZASToolkit.findJobByID(this, (String) row2.get("id"));
        if (je1 == null || je2 == null) return;

        String photo1 = je1.getPictureFileName();
        String photo2 = je2.getPictureFileName();
        // Only the photo files move between the two jobs. The rows keep their positions, sides and
        // rates.
        je1.setPictureFileName(photo2);
        je2.setPictureFileName(photo1);

        File pictureDir = ZASToolkit.getActivePicturesDir(this);
        row1.put("photoPath", new File(pictureDir, photo2).getAbsolutePath());
        row2.put("photoPath", new File(pictureDir, photo1).getAbsolutePath());

        // Each photo's draft record is given the page of the row it now belongs to. photo1 moves
        // to row2's side and photo2 to row1's side.
        ZASToolkit.updatePhotoDraftPage(this, ZASToolkit.barePhotoKey(photo1), (String) row2.get("strona"));
        ZASToolkit.updatePhotoDraftPage(this, ZASToolkit.barePhotoKey(photo2), (String) row1.get("strona"));

        // Both rows are unchecked after the swap, which also turns off the swap button for the
        // next update.
        row1.put("checked", false);
        row2.put("checked", false);

        // The swapped file names are persisted before the list is redrawn.
        ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
        refreshAdapter();
        updateActionButtonsEnabled();
        Toast.makeText(this, "Zdjęcia zamienione", Toast.LENGTH_SHORT).show();
    }


    /**
     * Opens the rate list for this row's job. The chosen rate comes back in onActivityResult under
     * ACTION_SET_RATE.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String jobID = (String) rows.get(position).get("id");
        Intent rateIntent = new Intent(this, RateListActivity.class);
        rateIntent.putExtra("jobEntity", jobID);
        startActivityForResult(rateIntent, ACTION_SET_RATE);
    }

    /**
     * Copies the checked flags from rows onto the checkbox views that are on screen, since those
     * views are not rebound when a flag changes in place.
     */
    public void validateCheckBoxes() {
        ListView realList = getListView();
        int start = realList.getFirstVisiblePosition();
        int end = realList.getLastVisiblePosition();
        Log.v("SPA: ", "F: " + start + ", L:" + end);
        // The loop is inclusive of the last visible position. For example, if positions 5 to 9 are
        // visible, child views 0 to 4 are updated.
        for (int i = start; i < end + 1; i++) {
            // child views are indexed relative to the first visible position
            View listRow = realList.getChildAt(i - start);
            CheckBox checkBox = (CheckBox) listRow.findViewById(R.id.itemCheckBox);
            boolean checkStatus = (Boolean) rows.get(i).get("checked");
            checkBox.setChecked(checkStatus);
        }
    }

    public void listCheckBoxClicked(View v) {
        // The clicked view must sit directly inside the row's LinearLayout. The row index is read
        // back from the row's rowNo text.
        LinearLayout rowLayout = (LinearLayout) v.getParent();
        CheckBox rowCheckBox = (CheckBox) rowLayout.findViewById(R.id.itemCheckBox);
        int rowIDOfChecked = Integer.parseInt((String) ((TextView) rowLayout.findViewById(R.id.rowNo)).getText());

        // Toggles the stored flag. The view is then refreshed from rows rather than trusted.
        if ((Boolean) rows.get(rowIDOfChecked).get("checked")) {
            rows.get(rowIDOfChecked).put("checked", false);
        } else {
            rows.get(rowIDOfChecked).put("checked", true);
        }

        validateCheckBoxes();
        updateActionButtonsEnabled();
    }

    /**
     * Only checked rows need a rate, and rows whose job cannot be found are skipped. An empty
     * list, or one with nothing checked, returns true.
     */
    private boolean ifAllRatesSet() {
        for (int i = 0; i < rows.size(); i++) {
            Hashtable<String, Object> row = rows.get(i);
            JobEntity je = ZASToolkit.findJobByID(this, (String) row.get("id"));
            if (je != null && (Boolean) row.get("checked") && je.getRateID() < 0) {
                return false;
            }
        }
        return true;
    }

    public void takePhotosButtonClicked(View v) {
        ZASLogger.log(this, "SerialPhotoActivity", "takePhotosButtonClicked - capturingPhoto=" + capturingPhoto);
        // A second tap while a chain is running is logged and ignored, so only one capture is ever
        // pending.
        if (capturingPhoto) {
            ZASLogger.log(this, "SerialPhotoActivity", "takePhotosButtonClicked - odrzucone (poprzedni capture wciąż w toku)");
            return;
        }

        if (ifAllRatesSet()) {
            validPhotoCount = 0;
            // The flag is set before takePhoto because takePhoto clears it when it cannot launch.
            // getNextRow(-1) returns the first checked row.
            capturingPhoto = true;
            takePhoto(getNextRow(-1));
        } else {
            Toast.makeText(this, "Ustaw wszystkie oceny!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gallery picks form a chain of their own in onActivityResult. Unlike capture, this path has
     * no busy flag.
     */
    public void browsePhotosButtonClicked(View v) {
        if (ifAllRatesSet()) {
            validPhotoCount = 0;
            browsePhoto(getNextRow(-1));
        } else {
            Toast.makeText(this, "Ustaw wszystkie oceny!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first row with an equal id, or null when no row matches.
     */
    private Hashtable<String, Object> findRowByID(String ID) {
        for (int i = 0; i < this.rows.size(); i++) {
            if (rows.get(i).get("id").equals(ID)) {
                return rows.get(i);
            }
        }
        return null;
    }

    /**
     * Asks MediaStore for external images ordered by _ID descending and returns the file path of
     * the first row, which is the one with the highest ID. It returns null when there are no
     * images.
     */
    private String getLastImagePath() {
        final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        final Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
        if (imageCursor.moveToFirst()) {
            final int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            final String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            imageCursor.close();
            return fullPath;
        } else {
            return null;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a rate result, closes a review dialog left open by Accept or
        // Retake before it is handled.
        if (currentReviewDialog != null) {
            currentReviewDialog.dismiss();
            currentReviewDialog = null;
        }

        Log.v("SerialPhotoActivity", "ActResult: " + requestCode);
        if (requestCode == ACTION_SET_RATE) {
            if (resultCode == Activity.RESULT_OK) {
                // The rate screen returns rateID and jobID as strings, plus an optional comment.
                String rateID = data.getExtras().getString("rateID");
                String jobID = data.getExtras().getString("jobID");

                Log.v("SerialPhotoActivity", "Setting rate: " + rateID + ", for ID: " + jobID);

                JobEntity je = ZASToolkit.findJobByID(this, jobID);
                if (je != null) {
                    // The rate and its comment replace the red "no rate" label and are persisted
                    // right away.
                    je.setRateID(Integer.parseInt(rateID));
                    je.setComment(data.getExtras().getString("comment"));
                    Hashtable<String, Object> row = findRowByID(jobID);
                    row.put("rate", ZASState.getInstance(this).getCurrentSyncEntity().findRateNameByID(Integer.parseInt(rateID)));
                    row.put("red", "");

                    refreshAdapter();

                    ZASLogger.log(this, "SerialPhotoActivity", "Rate set for job: " + jobID + ", rate id: " + rateID);
                    ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
                }
            }
        }
        // request codes carry the row index on top of the action base
        if (requestCode >= ACTION_SERIAL_PHOTO && requestCode < ACTION_SERIAL_PHOTO_FROM_FILE) {
            // For example, request code 1004 means row 4.
            int row = requestCode - ACTION_SERIAL_PHOTO;
            Hashtable<String, Object> rowData = rows.get(row);
            Log.v("SerialPhotoActivity", resultCode + "");
            ZASLogger.log(this, "SerialPhotoActivity", "onActivityResult ACTION_SERIAL_PHOTO - row=" + row + ", resultCode=" + resultCode + ", file=" + (currentTakenPictureFile != null ? currentTakenPictureFile.getName() : "null"));
            // The toolkit decides success from both the result code and the prepared file, not
            // from the result code alone.
            if (ZASToolkit.isCaptureSuccessful(this, resultCode, currentTakenPictureFile)) {
                validPhotoCount++;

                JobEntity je = ZASToolkit.findJobByID(this, (String) rowData.get("id"));
                // A job that cannot be found means the photo is not recorded and the chain is not
                // advanced from here.
                if (je == null) {
                    ZASLogger.log(this, "SerialPhotoActivity", "Zdjecie zrobione dla zlecenia spoza listy (row=" + row + ") - pomijam zapis");
                    return;
                }
                // The job gets the new file name, and the sync entity is persisted at once so the
                // photo link survives a restart.
                je.setPictureFileName(currentTakenPictureFile.getName());
                ZASLogger.log(this, "SerialPhotoActivity", "Serial picture taken for job: " + je.getPraca_id() + ", file name: " + currentTakenPictureFile.getName());
                ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
                // The draft record uses the site's address, or the site number when the address is
                // null or empty.
                String photoAdres = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
                ZASToolkit.recordPhotoDraft(this, ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()), photoAdres, je.getStrona());

                // When the device brand string contains MOTO, the newest MediaStore image is
                // deleted by its ID. Any failure in this step is logged and ignored, so the
                // capture still counts.
                if (Build.BRAND.contains("MOTO")) {
                    try {
                        int pId = ZASToolkit.getYoungestPhotoId(this);
                        Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + pId);
                        this.getContentResolver().delete(imageUri, null, null);
                        ZASLogger.log(this, "SerialPhotoActivity", "Moto compat: usunieto kopie zdjecia z galerii, id=" + pId);
                    } catch (Exception e) {
                        ZASLogger.log(this, "SerialPhotoActivity", "Moto compat: nie udalo sie posprzatac galerii (pomijam): " + e);
                    }
                }
                // Unchecking the row means getNextRow skips it, so a finished row is never shot
                // again in the same chain.
                rowData.put("checked", false);
                rowData.put("photoPath", currentTakenPictureFile.getAbsolutePath());
                refreshAdapter();

                // The verifyPhotos setting chooses between stopping for a review and moving
                // straight on to the next checked row.
                if (ZASToolkit.getBooleanProperty(this, "settings_verifyPhotos")) {
                    ZASLogger.log(this, "SerialPhotoActivity", "onActivityResult - pokazuję dialog weryfikacji zdjęcia, row=" + row);
                    showPhotoReviewDialog(row);
                } else {
                    ZASLogger.log(this, "SerialPhotoActivity", "onActivityResult - weryfikacja wyłączona, kontynuuję łańcuch, row=" + row);
                    advanceOrFinishSerialChain(row);
                }
            } else {
                // On a failed capture, the prepared file is deleted and the row unchecked, but the
                // chain still moves on to the next checked row.
                ZASLogger.log(this, "SerialPhotoActivity", "onActivityResult - capture nieudany, row=" + row + ", resultCode=" + resultCode);
                if (currentTakenPictureFile != null) {
                    currentTakenPictureFile.delete();
                    currentTakenPictureFile = null;
                }
                rowData.put("checked", false);
                refreshAdapter();
                advanceOrFinishSerialChain(row);
            }
        } else if (requestCode >= ACTION_SERIAL_PHOTO_FROM_FILE) {
            // For example, request code 2003 means row 3.
            int row = requestCode - ACTION_SERIAL_PHOTO_FROM_FILE;
            Hashtable<String, Object> rowData = rows.get(row);
            // A cancelled or empty pick just unchecks the row, and the chain continues below.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri uri = data.getData();
                    JobEntity je = ZASToolkit.findJobByID(this, (String) rowData.get("id"));
                    if (je == null) return;
                    File pictureDirectory = ZASToolkit.getActivePicturesDir(this);
                    pictureDirectory.mkdirs();
                    // The picked content is copied into the active pictures directory under a new
                    // unique name, 8 KB at a time. The try-with-resources block closes both
                    // streams even if the copy fails.
                    File destFile = new File(pictureDirectory, ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", je.getPraca_id(), "jpg", false));
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }

                    // A copied file that is not a supported photo is handed to the toolkit's
                    // discard path. The thrown IOException then jumps to the catch, which unchecks
                    // the row.
                    if (!ZASToolkit.isSupportedPhotoFile(destFile)) {
                        String discardReason = "wybrany plik nie jest zdjeciem";
                        ZASToolkit.discardNonPhotoFromQueue(this, ZASToolkit.getActiveAccountId(this), destFile, discardReason);
                        currentTakenPictureFile = null;
                        Toast.makeText(this, "Nieobslugiwany format pliku - wybierz zdjecie", Toast.LENGTH_LONG).show();
                        throw new IOException(discardReason);
                    }

                    validPhotoCount++;
                    je.setPictureFileName(destFile.getName());
                    ZASLogger.log(this, "SerialPhotoActivity", "Serial picture chosen from file for job: " + je.getPraca_id() + ", file name: " + destFile.getName());
                    ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());

                    String photoAdres = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
                    ZASToolkit.recordPhotoDraft(this, ZASToolkit.barePhotoKey(destFile.getName()), photoAdres, je.getStrona());

                    rowData.put("checked", false);
                    rowData.put("photoPath", destFile.getAbsolutePath());
                    refreshAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                    rowData.put("checked", false);
                    refreshAdapter();
                }
            } else {
                rowData.put("checked", false);
                refreshAdapter();
            }
            // Once no checked rows remain, the title is restored and the buttons are re-evaluated.
            if (getNextRow(row) > -1) {
                browsePhoto(getNextRow(row));
            } else {
                setTitle("Zdjęcia seryjne");
                updateActionButtonsEnabled();
            }
        }
    }

    /**
     * Returns true only when a capture for a later checked row was actually launched. takePhoto
     * clears capturingPhoto when it cannot launch, so the check after it catches that case and
     * ends the chain.
     */
    private boolean advanceOrFinishSerialChain(int row) {
        if (getNextRow(row) > -1) {
            takePhoto(getNextRow(row));
            if (capturingPhoto) return true;
        }
        capturingPhoto = false;

        ZASLogger.log(this, "SerialPhotoActivity", "advanceOrFinishSerialChain - łańcuch zakończony, validPhotoCount=" + validPhotoCount);
        updateActionButtonsEnabled();

        // If at least one photo was accepted in this chain, the photo button gets a different
        // icon.
        if (validPhotoCount > 0) {
            Button serialPhotoButton = (Button) findViewById(R.id.photoButton);
            serialPhotoButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sphoton, 0, 0, 0);
        }
        return false;
    }

    /**
     * Shows a full-screen, non-cancelable review of the photo for rowID. The dialog is stored in
     * currentReviewDialog so that the next activity result can close it.
     */
    private void showPhotoReviewDialog(final int rowID) {
        Hashtable<String, Object> row = rows.get(rowID);
        String strona = (String) row.get("strona");
        String photoPath = (String) row.get("photoPath");

        final Dialog dialog = new Dialog(this, R.style.FullScreenDialogTheme);
        dialog.setContentView(R.layout.dialog_photo_review);
        dialog.setCancelable(false);
        currentReviewDialog = dialog;
        ((TextView) dialog.findViewById(R.id.reviewStrona)).setText("Strona: " + strona);

        ImageView reviewPhoto = (ImageView) dialog.findViewById(R.id.reviewPhoto);
        // The photo is loaded scaled to fit 1600 by 1600 and then fitted to the screen's aspect
        // ratio. A null bitmap leaves the image view empty.
        Bitmap bitmap = ZASToolkit.loadScaledBitmap(new File(photoPath), 1600, 1600);
        bitmap = ZASToolkit.fitBitmapToScreenAspect(bitmap);
        if (bitmap != null) reviewPhoto.setImageBitmap(bitmap);

        dialog.findViewById(R.id.reviewAcceptButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ZASLogger.log(SerialPhotoActivity.this, "SerialPhotoActivity", "showPhotoReviewDialog - Zdjęcie OK, row=" + rowID);
                // The dialog is closed here only when the chain has ended. When the next capture
                // launched, it stays open until onActivityResult dismisses it.
                if (!advanceOrFinishSerialChain(rowID)) {
                    dialog.dismiss();
                    currentReviewDialog = null;
                }
            }
        });

        // Retake undoes this row's capture: it deletes the file, clears the job's photo, lowers
        // the count, re-checks the row and persists. It then launches the camera for the same row,
        // and takePhoto replaces currentTakenPictureFile.
        dialog.findViewById(R.id.reviewRetakeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ZASLogger.log(SerialPhotoActivity.this, "SerialPhotoActivity", "showPhotoReviewDialog - Powtórz, row=" + rowID);
                if (currentTakenPictureFile != null) {
                    currentTakenPictureFile.delete();
                }
                JobEntity je = ZASToolkit.findJobByID(SerialPhotoActivity.this, (String) rows.get(rowID).get("id"));
                if (je != null) {
                    je.setPictureFileName(null);
                }
                validPhotoCount--;
                rows.get(rowID).put("checked", true);
                rows.get(rowID).put("photoPath", "");
                refreshAdapter();
                ZASToolkit.serializeList(SerialPhotoActivity.this, ZASState.getInstance(SerialPhotoActivity.this).getCurrentSyncEntity());
                takePhoto(rowID);
            }
        });

        // Cancel discards only this row's photo and ends the whole chain. Later checked rows stay
        // checked and are not shot.
        dialog.findViewById(R.id.reviewCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ZASLogger.log(SerialPhotoActivity.this, "SerialPhotoActivity", "showPhotoReviewDialog - Anuluj, przerwano cały łańcuch, row=" + rowID);
                dialog.dismiss();
                currentReviewDialog = null;
                if (currentTakenPictureFile != null) {
                    currentTakenPictureFile.delete();
                    currentTakenPictureFile = null;
                }
                JobEntity je = ZASToolkit.findJobByID(SerialPhotoActivity.this, (String) rows.get(rowID).get("id"));
                if (je != null) {
                    je.setPictureFileName(null);
                }
                validPhotoCount--;
                rows.get(rowID).put("checked", false);

                rows.get(rowID).put("photoPath", "");
                refreshAdapter();
                ZASToolkit.serializeList(SerialPhotoActivity.this, ZASState.getInstance(SerialPhotoActivity.this).getCurrentSyncEntity());
                capturingPhoto = false;
                updateActionButtonsEnabled();
            }
        });

        dialog.show();
        ZASToolkit.ensureFullscreenDialogWindow(dialog);
    }

    /**
     * Returns the first checked row with an index greater than currentRow, or -1 if there is none.
     * For example, with rows 1 and 4 checked, getNextRow(1) is 4 and getNextRow(4) is -1.
     */
    private int getNextRow(int currentRow) {
        for (int i = 0; i < rows.size(); i++) {
            Hashtable<String, Object> thisRow = rows.get(i);
            if (i > currentRow && (Boolean) thisRow.get("checked")) {
                return i;
            }
        }
        return -1;
    }

    private void takePhoto(int row) {
        if (row < 0) return;

        Hashtable<String, Object> thisRow = rows.get(row);
        String strona = (String) thisRow.get("strona");

        JobEntity targetJob = ZASToolkit.findJobByID(this, (String) thisRow.get("id"));
        // A row whose job cannot be found ends the chain instead of being skipped.
        if (targetJob == null) {
            capturingPhoto = false;
            return;
        }


        File pictureDirectory = ZASToolkit.getActivePicturesDir(this);
        // The name is built with the JATMPZASPIC prefix. doSend later keeps only the segment after
        // the first TMP as the queued name.
        File pictureFile = new File(pictureDirectory, ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", targetJob.getPraca_id(), "jpg", false));
        pictureDirectory.mkdirs();
        try {
            // If the empty file cannot be created, a toast is shown, the chain ends and nothing is
            // launched.
            pictureFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            ZASLogger.log(this, "SerialPhotoActivity", "takePhoto - createNewFile() failed: " + e);
            Toast.makeText(this, "Nie udało się przygotować pliku zdjęcia!", Toast.LENGTH_SHORT).show();
            capturingPhoto = false;
            return;
        }
        // The file is remembered before launch so that the result handler can record or delete it.
        this.currentTakenPictureFile = pictureFile;

        Log.d("JobActivity", "Picture file path: " + pictureFile.getAbsolutePath());
        Intent intentTakePicture;
        // The in-app CameraX screen receives the output path and a page label directly. The system
        // camera instead gets a content URI with read and write grants.
        if (ZASToolkit.isCameraXEngine(this)) {
            intentTakePicture = new Intent(this, CameraXActivity.class);
            intentTakePicture.putExtra("outputFilePath", pictureFile.getAbsolutePath());
            intentTakePicture.putExtra("captureLabel", "Strona: " + strona);
        } else {
            intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final Uri cameraOutputUri = ZASToolkit.getUriForFile(this, pictureFile);
            intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

            intentTakePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // With no camera app able to handle the intent, the chain stops with a toast.
            if (intentTakePicture.resolveActivity(this.getPackageManager()) == null) {
                ZASLogger.log(this, "SerialPhotoActivity", "takePhoto - brak aplikacji aparatu na urządzeniu");
                Toast.makeText(this, "Nie znaleziono aplikacji aparatu na tym urządzeniu!", Toast.LENGTH_LONG).show();
                capturingPhoto = false;
                return;
            }

            Toast.makeText(this, "Strona: " + strona, Toast.LENGTH_LONG).show();
        }

        ZASLogger.log(this, "SerialPhotoActivity", "takePhoto - startActivityForResult, row=" + row + ", engine=" + (ZASToolkit.isCameraXEngine(this) ? "CameraX" : "native") + ", file=" + pictureFile.getName());
        // The row index is added to the base so that the result handler knows which row the photo
        // belongs to.
        startActivityForResult(intentTakePicture, row + ACTION_SERIAL_PHOTO);
    }

    private void browsePhoto(int row) {
        if (row < 0) return;

        String strona = (String) rows.get(row).get("strona");
        // The title names the page being picked. It is restored only when the pick chain reaches
        // its end.
        setTitle("Wybierz zdjęcie: Strona " + strona);
        Toast.makeText(this, "Wybierz zdjęcie dla: Strona " + strona, Toast.LENGTH_LONG).show();

        final Intent pickIntent = ZASToolkit.createPhotoPickIntent(this);
        // A null pick intent stops the pick chain at this row.
        if (pickIntent == null) {
            Toast.makeText(this, "Nie znaleziono aplikacji do wyboru zdjęć na tym urządzeniu!", Toast.LENGTH_LONG).show();
            return;
        }
        startActivityForResult(pickIntent, row + ACTION_SERIAL_PHOTO_FROM_FILE);
    }

    /**
     * First check: if any row has a photo but is unchecked, the user is asked whether to send only
     * the checked rows. Yes goes on to the second check, and No aborts. Only one dialog is shown,
     * however many rows match.
     */
    public void sendAllButtonClicked(View v) {
        for (int i = 0; i < rows.size(); i++) {
            Hashtable<String, Object> row = rows.get(i);
            JobEntity job = ZASToolkit.findJobByID(this, (String) row.get("id"));
            boolean checked = (Boolean) row.get("checked");
            if (job != null) {
                boolean hasPhoto = job.getPictureFileName() != null;
                if (!checked && hasPhoto) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Niektóre zdjęcia zostały już zrobione, ale nie są obecnie zaznaczone. Wysłać tylko zaznaczone zdjęcia, a pozostałe pominąć?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    confirmMissingCheckedPhotosThenSend();
                                }
                            })
                            .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
            }
        }
        confirmMissingCheckedPhotosThenSend();
    }

    /**
     * Second check: if any checked row still has no photo, the user confirms before sending. Rows
     * whose job cannot be found are ignored in both checks.
     */
    private void confirmMissingCheckedPhotosThenSend() {
        boolean anyMissingCheckedPhoto = false;
        for (int i = 0; i < rows.size(); i++) {
            Hashtable<String, Object> row = rows.get(i);
            JobEntity job = ZASToolkit.findJobByID(this, (String) row.get("id"));
            if (job == null) continue;
            if ((Boolean) row.get("checked") && job.getPictureFileName() == null) {
                anyMissingCheckedPhoto = true;
                break;
            }
        }
        if (!anyMissingCheckedPhoto) {
            doSendAllChecked();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Część zaznaczonych pozycji nie ma jeszcze zrobionego zdjęcia. Wysłać zdjęcia mimo brakujących zaznaczonych pozycji?")
                .setCancelable(false)
                .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        doSendAllChecked();
                    }
                })
                .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends only rows that are checked and have a photo, then navigates away even if nothing was
     * sent.
     */
    private void doSendAllChecked() {
        for (int i = 0; i < rows.size(); i++) {
            Hashtable<String, Object> row = rows.get(i);
            if ((Boolean) row.get("checked")) {
                JobEntity job = ZASToolkit.findJobByID(this, (String) row.get("id"));
                if (job != null && job.getPictureFileName() != null) {
                    doSend(job);
                }
            }
        }
        finishSendAndNavigate();
    }

    /**
     * Unlike send-all, this sends every row with a photo whether it is checked or not.
     */
    public void sendDoneButtonClicked(View v) {
        for (int i = 0; i < rows.size(); i++) {
            Hashtable<String, Object> row = rows.get(i);
            JobEntity job = ZASToolkit.findJobByID(this, (String) row.get("id"));
            if (job != null && job.getPictureFileName() != null) {
                doSend(job);
            }
        }
        finishSendAndNavigate();
    }

    /**
     * Starts the upload service and a sync forced onto the network, opens the job list, returns
     * RESULT_OK and closes this screen.
     */
    private void finishSendAndNavigate() {
        startService(new Intent(this, UploadService.class));
        Intent syncIntent = new Intent(this, SynchronizeService.class);
        syncIntent.putExtra("forceNetwork", true);
        startService(syncIntent);
        ZASLogger.log(this, "JobActivity", "Forcing network sync...");

        startActivity(new Intent(this, JobListActivity.class));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes one rate record for the job, renames its photo to the final name, queues both for
     * transfer, and removes the job from the sync entity when its rate is known.
     */
    public void doSend(JobEntity source) {
        if (source == null) return;

        String gpsData = "";
        String gpsAccuracy = "";
        // The location is written as longitude then latitude. For example, 21.01 and 52.23 give
        // "21.01:52.23". Without any fix the values are "0:0" and "0".
        if (ZASState.getInstance(this).getLastKnownLocation() != null) {
            String lng = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLongitude());
            String lat = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLatitude());
            gpsData = lng + ":" + lat;
            gpsAccuracy = Float.toString(ZASState.getInstance(this).getLastKnownLocation().getAccuracy());
        } else {
            gpsData = "0:0";
            gpsAccuracy = "0";
        }

        String praca_id = source.getPraca_id();
        String rateID = Integer.toString(source.getRateID());
        // "nophoto" is the picture name used when the job has no photo. It also skips the photo
        // queue record below.
        String pictureName = "nophoto";
        if (source.getPictureFileName() != null) {
            String photoTMPName = source.getPictureFileName();

            File pictureDirectory = ZASToolkit.getActivePicturesDir(this);
            File tmpPhotoFile = new File(pictureDirectory, photoTMPName);

            // drop the temporary-name prefix before queueing the photo
            String fileNameWithoutTMP = photoTMPName.split("TMP")[1];
            File renamedFile = new File(pictureDirectory, fileNameWithoutTMP);
            tmpPhotoFile.renameTo(renamedFile);

            // The record carries the renamed file name, not the temporary one stored on the job.
            pictureName = fileNameWithoutTMP;
        }
        String comment = source.getComment();

        String rateXML = ZASToolkit.createRateXMLString(this, praca_id, rateID, gpsData, gpsAccuracy, pictureName, comment);

        // The rate XML is serialized to a unique ZASRATE file in the active account and listed in
        // the transfer queue under that file name.
        String rateFileName = ZASToolkit.getUniqueFileName(this, "ZASRATE", praca_id, "SO", true);
        ZASToolkit.serializeObject(rateXML, ZASToolkit.getActiveAccountFile(this, rateFileName));
        ZASToolkit.recordTransferQueued(this, "JOB_RATE", "Klejenie #" + praca_id, rateFileName);
        if (!pictureName.equals("nophoto")) {
            // The same address-or-site-number fallback as the draft records is used here.
            String photoAdres = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
            ZASToolkit.recordPhotoQueued(this, "Zdjęcie: " + pictureName, pictureName, photoAdres, source.getStrona());
        }

        // A job is removed only when its rate ID resolves to a known rate, so a job without one
        // stays in the list.
        if (ZASState.getInstance(this).getCurrentSyncEntity().findRateByID(Integer.parseInt(rateID)) != null) {
            ZASState.getInstance(this).getCurrentSyncEntity().getJobs().remove(source);
        }
        ZASLogger.log(this, "JobActivity", "Allocating rate for network upload during next sync, job id: " + currentJob.getPl_id() + ", rate id: " + rateID);
        // Persists the removals and any rate changes before the next job is sent.
        ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
    }

    /**
     * The manager is obtained lazily, and the listener is created and registered only once until
     * removeLocationListeners clears it.
     */
    public void startLocationTracking() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationListener == null) {
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Fixes from other providers are stored only until the first gps fix. After
                    // that, only gps fixes update the shared location.
                    if (!location.getProvider().equals("gps") && !wasGPS) {
                        ZASState.getInstance(SerialPhotoActivity.this).setLastKnownLocation(location);
                    }

                    if (location.getProvider().equals("gps")) {
                        ZASState.getInstance(SerialPhotoActivity.this).setLastKnownLocation(location);
                        wasGPS = true;
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // Without location permission the listener exists but is never registered. Because it
            // is no longer null, later calls do not retry until removeLocationListeners clears it.
            if (!ZASToolkit.hasLocationPermission(this)) return;
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                // Every provider is registered with zero minimum time and distance, so every
                // available fix is delivered.
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            }
        }
    }

    public void removeLocationListeners() {
        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
        // Both are cleared so that the next startLocationTracking builds and registers them again.
        locationManager = null;
        locationListener = null;
    }

    protected void onPause() {
        // Tracking stops whenever the screen leaves the foreground, including while the camera or
        // picker is open.
        removeLocationListeners();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        removeLocationListeners();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the pending capture file is saved. Rows are rebuilt from the job data in onCreate.
        if (currentTakenPictureFile != null) {
            out.putSerializable("currentTakenPictureFile", currentTakenPictureFile);
        }

    }
}
