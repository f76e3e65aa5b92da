/*
 * Lets the user pick one repair rate for a job and add a comment, then returns the choice to the
 * calling activity. onResume reads the job ID from the "jobEntity" extra, looks up the repair and
 * calls buildList. buildList turns the rates of the current sync entity into string maps in rows,
 * marking the repair's stored rate as checked. Taps in onListItemClick edit rows in place and
 * refresh the adapter, and commitButtonClicked sends the checked rate ID, the job ID and the
 * comment back as the result. rows is filled only by buildList, so clicks and commits depend on it
 * having run.
 */
package com.meltanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.meltanex.entities.RepairEntity;
import com.meltanex.entities.RepairRateNameEntity;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class RepairRateListActivity extends BaseListActivity {

    private ListAdapter adapter = null;
    /**
     * One map per rate row, holding the display keys bound by the adapter plus "id", "positive"
     * and "checked". Selection state is kept only here.
     */
    private ArrayList<Hashtable<String,String>> rows = new ArrayList<>();

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.ratesactivity);
    }

    /**
     * Clears and refills rows on every call, so each resume resets the selection to the rate
     * stored on the repair.
     */
    public void buildList(RepairEntity entity){

        rows.clear();
        int rateID = entity.getRateID();

        Vector<RepairRateNameEntity> repair_rates = ZASState.getInstance(RepairRateListActivity.this).getCurrentSyncEntity().getRepairRates();

        int i=0;
        for(i=0;i<repair_rates.size();i++){

            Hashtable<String,String> row = new Hashtable<>();

            RepairRateNameEntity rate = repair_rates.get(i);
            String name = rate.getName();
            // positive must be non-null, because it is compared with equals just below. A value of
            // "N" shows the red dot, and any other value shows the green dot.
            String positive = rate.getPositive();

            row.put("label", name);
            row.put("redDot", "");
            row.put("greenDot", "●");

            if(positive.equals("N")){
                row.put("redDot", "●");
                row.put("greenDot", "");
            }

            row.put("id", Integer.toString(rate.getId()));
            row.put("positive", positive);
            row.put("checked", "false");
            row.put("check", "");

            if(rate.getId()==rateID){
                row.put("checked", "true");
                row.put("check", "✔");
            }

            rows.add(row);

        }

        // Sorts in descending string order of "positive", so with "T" and "N", the "T" rows come
        // first. Collections.sort is stable, so rows with equal values keep their sync-entity
        // order.
        Collections.sort(rows,new Comparator<Hashtable<String,String>>() {
            @Override
            public int compare(Hashtable<String, String> lhs, Hashtable<String, String> rhs) {
            String pos1 = lhs.get("positive");
            String pos2 = rhs.get("positive");

            return pos2.compareTo(pos1);

            }
        });

        adapter = new SimpleAdapter(this, rows, R.layout.rateitem, new String[]{"label","redDot","greenDot","check"}, new int[]{R.id.listLabel,R.id.listLabelRedDot,R.id.listLabelGreenDot,R.id.listLabelCheck});

        refreshAdapter();

    }

    public void refreshAdapter(){
        setListAdapter(adapter);
    }

    @Override
    protected void onResume(){

        // getExtras() must be non-null here. If the ID is missing or no repair matches, the list
        // and comment keep whatever they showed before.
        String jobID = getIntent().getExtras().getString("jobEntity");

        if(jobID!=null) {
            RepairEntity repairEntity = ZASToolkit.findRepairByID(RepairRateListActivity.this, jobID);
            if(repairEntity!=null) {
                buildList(repairEntity);

                EditText commentTextField = findViewById(R.id.commentTextField);
                commentTextField.setText(repairEntity.getComment());
            }
        }

        super.onResume();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // Selection toggle: every row is cleared first, so at most one row is ever checked.
        // Tapping the checked row leaves none selected, and tapping any other row moves the check
        // to it.
        boolean checked = Boolean.parseBoolean(rows.get(position).get("checked"));

        for(int i=0;i<rows.size();i++){
            rows.get(i).put("checked", "false");
            rows.get(i).put("check", "");
        }

        if(checked){
            rows.get(position).put("checked","false");
            rows.get(position).put("check","");
        }
        else {
            rows.get(position).put("checked","true");
            rows.get(position).put("check","✔");
        }

        ((SimpleAdapter)adapter).notifyDataSetChanged();
    }

    public void commitButtonClicked(View v){

        String rateID = null;

        // At most one row is checked, so rateID is either that row's ID or null.
        for(int i=0;i<rows.size();i++){
            if(rows.get(i).get("checked").equals("true")){
                rateID = rows.get(i).get("id");
            }
        }

        // With no selection, the user sees a toast and the activity stays open.
        if(rateID==null){
            Toast.makeText(this, "Nie wybranno żadnej oceny!", Toast.LENGTH_SHORT).show();
            return;
        }

        EditText commentTextField = findViewById(R.id.commentTextField);

        String comment = commentTextField.getText().toString();
        String jobID = getIntent().getExtras().getString("jobEntity");

        Intent i = new Intent();
        i.putExtra("rateID", rateID);
        i.putExtra("jobID", jobID);
        i.putExtra("comment", comment);

        setResult(Activity.RESULT_OK,i);

        finish();

    }

}
