/*
 * Shows one repair record as a read-only two-line list, each row a fixed label over that field's
 * value. onResume takes the "jobEntity" extra as a repair id, looks the repair up and calls
 * buildList. buildList rebuilds the shared rows list through addListRow in a fixed order and binds
 * a new SimpleAdapter to it.
 */
package com.meltanex;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.meltanex.entities.RepairEntity;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class RepairInfoListActivity extends BaseListActivity {

	private ListAdapter adapter = null;

	private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
	}

	public void buildList(RepairEntity repEntity) {
		rows.clear();

		// The order of these calls is the on-screen row order; the labels are hard-coded text, not
		// resources.
		addListRow("Numer lokalizacji", repEntity.getNr_lokal(), rows);
		addListRow("Czy oświetl.", repEntity.getCzy_osw(), rows);
		addListRow("Strona", repEntity.getStrona(), rows);
		addListRow("Adres", repEntity.getAdres(), rows);
		addListRow("Miejscowość", repEntity.getMiejsc(), rows);
		addListRow("Typ nośnika", repEntity.getTyp_nosn(), rows);
		addListRow("Data kontroli", repEntity.getData_kontroli(), rows);
		addListRow("Data naprawy", repEntity.getData_naprawy(), rows);
		addListRow("Ocena kontroli", repEntity.getOcena_kontroli(), rows);
		addListRow("Ocena naprawy", repEntity.getOcena_naprawy(), rows);
		addListRow("Uwagi", repEntity.getUwagi(), rows);
		addListRow("Uwagi oceny naprawy", repEntity.getUwagi_oceny_naprawy(), rows);		

		// label goes to text1 and description to text2 of the two-line item layout.
		adapter = new SimpleAdapter(this, rows, R.layout.info_two_line_item,
				new String[] { "label", "description" }, new int[] {
						android.R.id.text1, android.R.id.text2 });
		refreshAdapter();
	}
	
	public void addListRow(String key , String value, ArrayList<Hashtable<String, String>> rows){
		// A missing field shows as the literal text "null" instead of an empty line.
		if(value == null)
			value = "null";
		Hashtable<String, String> row = new Hashtable<String, String>();
		row.put("label", key);
		row.put("description", value);
		rows.add(row);
	}

	public void refreshAdapter() {
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		String jobEntityID = getIntent().getExtras().getString("jobEntity");

		if (jobEntityID != null) {
			RepairEntity repair = ZASToolkit.findRepairByID(this, jobEntityID);
			if (repair != null)
				buildList(repair);
		}
		// The list is rebuilt on every resume, before the superclass resume runs.
		super.onResume();
	}

}
