/*
 * Lets the user record a received poster count in one of three modes chosen by the "mode" intent
 * extra: an existing poster found by scan, a scanned motif with no matching poster, or a poster
 * added by hand. onCreate fills the report-type spinner, then prepareWithMode prefills and locks
 * fields from intent extras and keeps ids in fields for later. The apply button runs validate,
 * which checks the count and calls the apply method for the current mode. Each apply method
 * updates the shared sync entity from ZASState, serializes it, writes an XML payload file and
 * records a queued POSTER transfer for that file. It then starts SynchronizeService with
 * forceNetwork and closes the activity.
 */
package com.meltanex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meltanex.entities.PosterEntity;
import com.meltanex.entities.ReportTypeEntity;
import com.meltanex.services.SynchronizeService;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.util.Vector;

public class PosterActivity extends AppCompatActivity {
    /**
     * Values of the "mode" extra. Any other value leaves the form without prefilled text and makes
     * validate do nothing.
     */
    public static final int MODE_FOUND_SCANNED = 0;
    public static final int MODE_NOT_FOUND_SCANNED = 1;
    public static final int MODE_ADD_NEW = 2;

    /**
     * These fields are filled from intent extras in prepareWithMode and read later by the apply
     * methods and the image button; getStringExtra leaves a field null when its extra is absent.
     */
    private String nowyMotyw = "";
    private String mobileID = "";
    private String typSprID = "";
    private String motywID = "";
    private String zdjecie = "";
    private String pUwagi = "";

    private int currentMode = MODE_ADD_NEW;

    public void onCreate(Bundle savedInstanceState) {
        ZASToolkit.applyColorTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posteractivity);
        // The spinner must hold the report types before prepareWithMode runs, because that method
        // selects an entry by index.
        this.fillSpinner();
        Intent i = this.getIntent();
        // A missing extra defaults to MODE_ADD_NEW.
        this.currentMode = i.getIntExtra("mode", MODE_ADD_NEW);
        this.prepareWithMode(this.currentMode, i);
    }

    private void fillSpinner() {
        // prepareWithMode reads the same report-type vector again, so the index found there
        // matches the spinner position. The raw ArrayAdapter labels each entry with its toString.
        Vector list = ZASState.getInstance(this).getCurrentSyncEntity().getReportTypes();
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner)this.findViewById(R.id.et_type);
        spinner.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
    }

    private void prepareWithMode(int mode, Intent i) {
        // Resets the ids and re-enables the two fields that found mode locks, so each mode starts
        // from the same form state.
        this.nowyMotyw = "";
        this.mobileID = "";
        this.typSprID = "";
        this.motywID = "";
        this.pUwagi = "";
        this.findViewById(R.id.et_description).setEnabled(true);
        this.findViewById(R.id.et_type).setEnabled(true);

        if (mode == MODE_FOUND_SCANNED) {
            this.motywID = i.getStringExtra("motyw_id");
            this.nowyMotyw = i.getStringExtra("nowy_motyw");
            this.mobileID = i.getStringExtra("mobile_id");
            this.typSprID = i.getStringExtra("typ_spr_id");
            this.zdjecie = i.getStringExtra("zdjecie");
            this.pUwagi = i.getStringExtra("uwagi");

            // Only the photo URL is normalised from null; the other extras are used as they
            // arrive.
            if (this.zdjecie == null) {
                this.zdjecie = "";
            }

            // The poster's count strings must parse as integers, or Integer.parseInt throws here.
            PosterEntity pe = ZASState.getInstance(this).getCurrentSyncEntity().getPosterById(this.mobileID);
            int ilosc = Integer.parseInt(pe.getIlosc());
            int rezerwa = Integer.parseInt(pe.getRezerwa());
            int odebrane = Integer.parseInt(pe.getIlosc_odeb());
            // The count is prefilled only when nothing was received yet. For example, ilosc 10 and
            // rezerwa 2 put 12 in the count field, while a poster with odebrane 3 keeps the field
            // as the layout left it.
            int dostepne = ilosc + rezerwa;

            if (odebrane == 0 && dostepne > 0) {
                TextView et_count = (TextView)this.findViewById(R.id.et_count);
                et_count.setText("" + dostepne);
            }

            TextView tv_d = (TextView)this.findViewById(R.id.tv_description);
            tv_d.setText("Plakat (motyw id): " + this.motywID);
            EditText et_d = (EditText)this.findViewById(R.id.et_description);
            et_d.setText(i.getStringExtra("opis"));
            EditText et_uwagi = (EditText)this.findViewById(R.id.et_uwagi);
            et_uwagi.setText(i.getStringExtra("uwagi"));

            Vector<ReportTypeEntity> rtlist = ZASState.getInstance(this).getCurrentSyncEntity().getReportTypes();
            // Linear search by id; with no match the spinner keeps its current selection.
            for (int t = 0; t < rtlist.size(); ++t) {
                if (rtlist.get(t).getId().equals(this.typSprID)) {
                    Spinner spinner = (Spinner)this.findViewById(R.id.et_type);
                    spinner.setSelection(t);
                    break;
                }
            }

            // In found mode only the count and notes stay editable; the description and type come
            // from the existing poster.
            this.findViewById(R.id.et_description).setEnabled(false);
            this.findViewById(R.id.et_type).setEnabled(false);
        } else if (mode == MODE_NOT_FOUND_SCANNED) {
            this.motywID = i.getStringExtra("motyw_id");
            EditText et_d = (EditText)this.findViewById(R.id.et_description);
            et_d.setText(i.getStringExtra("opis"));
            TextView tv = (TextView)this.findViewById(R.id.tv_description);
            tv.setText("Plakat (motyw id): " + this.motywID);
            // Not-found mode locks the scanned description but leaves the report type selectable.
            this.findViewById(R.id.et_description).setEnabled(false);
        } else if (mode == MODE_ADD_NEW) {
            TextView tv = (TextView)this.findViewById(R.id.tv_description);
            tv.setText("Dodaj plakat:");
        }
    }

    public void onImageButtonClick(View view) {
        // Blank URLs only show a toast. Otherwise the URL goes through forceHttps and is handed to
        // WebActivity in the "url" extra.
        if (ZASToolkit.isBlankUrl(this.zdjecie)) {
            Toast.makeText(this, "Brak zdjęcia", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = ZASToolkit.forceHttps(this.zdjecie);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        this.startActivity(intent);
    }

    public void onApplyButtonClick(View view) {
        this.validate();
    }

    private void validate() {
        // Every mode needs a count that parses and is at least 1. For example, "abc" fails the
        // parse, and "0" passes it but fails the range check. A failed check shows a toast and
        // breaks, which leaves the form open for correction.
        switch (this.currentMode) {
            case MODE_ADD_NEW: {
                String i_count = ((EditText)this.findViewById(R.id.et_count)).getText().toString();
                String i_description = ((EditText)this.findViewById(R.id.et_description)).getText().toString();

                try {
                    Integer.parseInt(i_count);
                } catch (Exception e) {
                    Toast.makeText(this, "Błędna wartość pola: Ilość", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (Integer.parseInt(i_count) < 1) {
                    Toast.makeText(this, "Błędna wartość pola: Ilość", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Only add-new requires a description, because the other modes prefill it from the
                // intent.
                if (i_description.trim().equals("")) {
                    Toast.makeText(this, "Wypełnij pole: Opis", Toast.LENGTH_SHORT).show();
                    break;
                }
                this.applyAddNew(Integer.parseInt(i_count), i_description);
                break;
            }
            case MODE_NOT_FOUND_SCANNED: {
                String i_count = ((EditText)this.findViewById(R.id.et_count)).getText().toString();
                String i_description = ((EditText)this.findViewById(R.id.et_description)).getText().toString();

                try {
                    Integer.parseInt(i_count);
                } catch (Exception e) {
                    Toast.makeText(this, "Błędna wartość pola: Ilość", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (Integer.parseInt(i_count) < 1) {
                    Toast.makeText(this, "Błędna wartość pola: Ilość", Toast.LENGTH_SHORT).show();
                    break;
                }
                this.applyModeNotFoundScanned(Integer.parseInt(i_count), i_description);
                break;
            }
            case MODE_FOUND_SCANNED: {
                String i_count = ((EditText)this.findViewById(R.id.et_count)).getText().toString();

                try {
                    Integer.parseInt(i_count);
                } catch (Exception e) {
                    Toast.makeText(this, "Błędna wartość pola: Ilość", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (Integer.parseInt(i_count) < 1) {
                    Toast.makeText(this, "Błędna wartość pola: Ilość", Toast.LENGTH_SHORT).show();
                    break;
                }
                this.applyModeFoundScanned(Integer.parseInt(i_count));
                break;
            }
        }
    }

    private void applyModeFoundScanned(int ilosc_odeb) {
        // Updates the existing poster in memory and persists the whole sync entity before writing
        // the upload payload under a new unique file name.
        PosterEntity pe = ZASState.getInstance(this).getCurrentSyncEntity().getPosterById(this.mobileID);
        String uwagi = ((EditText)this.findViewById(R.id.et_uwagi)).getText().toString();
        String x_data = ZASToolkit.createUPosterXMLString(this, ilosc_odeb, this.mobileID, "", uwagi);
        String filename = ZASToolkit.getUniqueFileName(this, "ZASRATE", this.mobileID, "SO", true);
        pe.setIlosc_odeb("" + ilosc_odeb);
        pe.setUwagi(uwagi);
        ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
        ZASToolkit.serializeObject(x_data, ZASToolkit.getActiveAccountFile(this, filename));
        ZASToolkit.recordTransferQueued(this, "POSTER", "Plakat #" + this.mobileID, filename);
        // The service is started only after the payload file and the transfer record exist.
        Intent i = new Intent(this, SynchronizeService.class);
        i.putExtra("forceNetwork", true);
        ZASLogger.log(this, "JobActivity", "Forcing network sync...");
        this.startService(i);
        this.finish();
    }

    private void applyModeNotFoundScanned(int ilosc_odeb, String description) {
        Spinner spinner = (Spinner)this.findViewById(R.id.et_type);
        ReportTypeEntity selectedItem = (ReportTypeEntity)spinner.getSelectedItem();
        String uwagi = ((EditText)this.findViewById(R.id.et_uwagi)).getText().toString();
        // The new poster gets mobile id and reserve "0" and the entered count as both ordered and
        // received quantity; the scanned description fills both nowy_motyw and opis.
        PosterEntity pe = new PosterEntity();
        pe.setTyp_spr_id(selectedItem.getId());
        pe.setNowy_motyw(description);
        pe.setOpis(description);
        pe.setMotyw_id(this.motywID);
        pe.setMobile_id("0");
        pe.setRezerwa("0");
        pe.setIlosc("" + ilosc_odeb);
        pe.setIlosc_odeb("" + ilosc_odeb);
        // Added to the shared poster list and saved before the payload is built.
        ZASState.getInstance(this).getCurrentSyncEntity().getPosters().add(pe);
        ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
        String x_data = ZASToolkit.createNPosterXMLString(this, ilosc_odeb, this.motywID, "", description, selectedItem.getId(), description, uwagi);
        String filename = ZASToolkit.getUniqueFileName(this, "ZASRATE", this.mobileID, "SO", true);
        ZASToolkit.serializeObject(x_data, ZASToolkit.getActiveAccountFile(this, filename));
        ZASToolkit.recordTransferQueued(this, "POSTER", "Plakat #" + this.mobileID, filename);
        Intent i = new Intent(this, SynchronizeService.class);
        i.putExtra("forceNetwork", true);
        ZASLogger.log(this, "JobActivity", "Forcing network sync...");
        this.startService(i);
        this.finish();
    }

    private void applyAddNew(int ilosc_odeb, String description) {
        String uwagi = ((EditText)this.findViewById(R.id.et_uwagi)).getText().toString();
        Spinner spinner = (Spinner)this.findViewById(R.id.et_type);
        ReportTypeEntity selected_type = (ReportTypeEntity)spinner.getSelectedItem();
        PosterEntity pe = new PosterEntity();
        pe.setTyp_spr_id(selected_type.getId());
        // Hand-added posters carry this fixed marker as nowy_motyw, which is also sent in the
        // payload, and motif id "0", since no scan supplied one.
        pe.setNowy_motyw("DODANY RĘCZNIE");
        pe.setOpis(description);
        pe.setMotyw_id("0");
        pe.setMobile_id("0");
        pe.setRezerwa("0");
        pe.setIlosc("" + ilosc_odeb);
        pe.setIlosc_odeb("" + ilosc_odeb);
        ZASState.getInstance(this).getCurrentSyncEntity().getPosters().add(pe);
        ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
        String x_data = ZASToolkit.createNPosterXMLString(this, ilosc_odeb, "0", "", "DODANY RĘCZNIE", selected_type.getId(), description, uwagi);
        String filename = ZASToolkit.getUniqueFileName(this, "ZASRATE", this.mobileID, "SO", true);
        ZASToolkit.serializeObject(x_data, ZASToolkit.getActiveAccountFile(this, filename));
        ZASToolkit.recordTransferQueued(this, "POSTER", "Plakat #" + this.mobileID, filename);
        Intent i = new Intent(this, SynchronizeService.class);
        i.putExtra("forceNetwork", true);
        ZASLogger.log(this, "JobActivity", "Forcing network sync...");
        this.startService(i);
        this.finish();
    }
}
