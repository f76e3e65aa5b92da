/*
 * Shows the rates for one job as a list where at most one row is ticked, then returns the chosen
 * rate id, job id and a typed comment to the caller. onResume reads the "jobEntity" extra, looks
 * up the job and calls buildList. buildList fills the shared rows list from the current sync
 * entity and binds it through a SimpleAdapter. Clicks toggle the "checked" flag in those same
 * rows, and commitButtonClicked scans them for the result. buildList must therefore run before
 * clicks or commit have anything to act on.
 */
package com.meltanex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.meltanex.entities.JobEntity;
import com.meltanex.entities.RateNameEntity;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class RateListActivity extends BaseListActivity {

	private ListAdapter adapter = null;

	private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ratesactivity);
	}

	public void buildList(JobEntity jobEntity) {
		rows.clear();
		// Looks up the rate ids keyed by the job's getOstat_ocena value, which must parse as an
		// integer; a null or empty sequence returns early with rows already cleared.
		Vector<Integer> seq = ZASState.getInstance(this)
				.getCurrentSyncEntity()
				.getEntrySequence()
				.get(Integer.parseInt(jobEntity.getOstat_ocena()));
		if (seq == null)
			return;
		if (seq.size() == 0)
			return;

		int rateID = jobEntity.getRateID();

		for (int i = 0; i < seq.size(); i++) {
			Hashtable<String, String> row = new Hashtable<String, String>();
			RateNameEntity rne = ZASState
					.getInstance(this)
					.getCurrentSyncEntity()
					.findRateByID(seq.get(i).intValue());
			String name = rne.getName();
			String positive = rne.getPositive();
			Log.d("RateListActivity", name);
			row.put("label", name);
			row.put("redDot", "");
			row.put("greenDot", "●");
			// Exactly one of the two dot columns gets the marker: red when positive is "N", green
			// for any other value.
			if (positive.equals("N")) {
				row.put("redDot", "●");
				row.put("greenDot", "");
			}
			row.put("id", Integer.toString(seq.get(i).intValue()));
			row.put("positive", positive);
			row.put("checked", "false");
			row.put("check", "");
			// The job's current rate starts ticked, so commit works even if the user never clicks.
			if (rne.getId() == rateID) {
				row.put("checked", "true");
				row.put("check", "\u2714");

			}
			rows.add(row);
		}
		// sort by positivity
		Collections.sort(rows, new Comparator<Hashtable<String, String>>() {
			@Override
			public int compare(Hashtable<String, String> h1,
					Hashtable<String, String> h2) {
				String one = h1.get("positive");
				String two = h2.get("positive");
				// The arguments are swapped, so rows sort by descending string order of positive;
				// Collections.sort is stable, so ties keep the sequence order.
				return two.compareTo(one);

			}
		});
		// The four keys map by position onto the four view ids of the rateitem layout.
		adapter = new SimpleAdapter(this, rows, R.layout.rateitem,
				new String[] { "label", "redDot", "greenDot", "check" },
				new int[] { R.id.listLabel, R.id.listLabelRedDot,
						R.id.listLabelGreenDot, R.id.listLabelCheck });
		refreshAdapter();
	}

	public void refreshAdapter() {
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		String jobEntityID = getIntent().getExtras().getString("jobEntity");

		if (jobEntityID != null) {
			JobEntity job = ZASToolkit.findJobByID(this, jobEntityID);
			if (job != null)
				buildList(job);
		}
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The old state is read before all rows are cleared, so clicking the ticked row leaves
		// nothing ticked, while clicking another row moves the single tick there.
		boolean checked = Boolean.parseBoolean(rows.get(position).get("checked"));
		// clear all:
		for(int i=0; i<rows.size(); i++){
			rows.get(i).put("checked", "false");
			rows.get(i).put("check", "");
		}
		if(checked){
			rows.get(position).put("checked", "false");
			rows.get(position).put("check", "");
		}else{
			rows.get(position).put("checked", "true");
			rows.get(position).put("check", "\u2714");
		}
		
		((SimpleAdapter) adapter).notifyDataSetChanged();
	}
	
	/**
	 * Returns the clicked row's rate id and the job id at once and closes, with no comment in the
	 * result.
	 */
	protected void deprecated_onListItemClick(ListView l, View v, int position, long id){
		String jobEntityID = getIntent().getExtras()
				.getString("jobEntity");

		String rateID = rows.get(position).get("id");

		Intent resultIntent = new Intent();
		resultIntent.putExtra("rateID", rateID);
		resultIntent.putExtra("jobID", jobEntityID);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	public void commitButtonClicked(View v){
		String rateID = null;
		// Keeps the id of the last ticked row; the click handling leaves at most one row ticked.
		for(int i=0; i<rows.size(); i++){
			if(rows.get(i).get("checked").equals("true"))
				rateID = rows.get(i).get("id");
		}
		// With no ticked row, shows a toast and stays open without setting a result.
		if(rateID == null){
			Toast.makeText(this, "Nie wybranno żadnej oceny!", Toast.LENGTH_SHORT).show();
			return;
		}
		EditText et = (EditText)findViewById(R.id.commentTextField);
		String comment = et.getText().toString();
		String jobEntityID = getIntent().getExtras()
				.getString("jobEntity");
		// The result carries rateID, jobID and comment as strings under these keys.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("rateID", rateID);
		resultIntent.putExtra("jobID", jobEntityID);
		resultIntent.putExtra("comment", comment);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

}
