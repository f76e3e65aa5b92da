/*
 * Shows one job as a two-line list of Polish field labels and their values. onResume looks up the
 * job named by the "jobEntity" intent extra and passes it to buildList. buildList refills rows,
 * builds a new adapter over them and sets it on the list.
 */
package com.meltanex;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.meltanex.entities.JobEntity;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class InfoListActivity extends BaseListActivity {
	private ListAdapter adapter = null;
	private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen uses the main layout.
		this.setContentView(R.layout.main);
	}

	public void buildList(JobEntity jobEntity) {
		rows.clear();

		addListRow("Numer lokalizacji", jobEntity.getNr_lokal(), rows);
		addListRow("Strona", jobEntity.getStrona(), rows);
		addListRow("Adres", jobEntity.getAdres(), rows);
		addListRow("Miejscowość", jobEntity.getMiejsc(), rows);
		addListRow("Typ nośnika", jobEntity.getTyp_nosn(), rows);
		addListRow("Data RR", jobEntity.getData_rr(), rows);
		addListRow("Data ZR", jobEntity.getData_zr(), rows);
		addListRow("Termin", jobEntity.getTermin(), rows);
		addListRow("Stary motyw", jobEntity.getStary_mot(), rows);
		addListRow("Nowy motyw", jobEntity.getNowy_mot(), rows);
		addListRow("Data plak", jobEntity.getData_plak(), rows);
		addListRow("Fotoserwis", jobEntity.getFotoserwis(), rows);
		addListRow("Do poprawki - informacja:", jobEntity.getZdj_info(), rows);
		// The last rating must be an integer string, or parseInt throws; the id is mapped to a
		// name through the current sync entity, which must exist here.
		String ratingName = ZASState.getInstance(this).getCurrentSyncEntity().findRateNameByID(Integer.parseInt(jobEntity.getOstat_ocena()));
		// A rating id with no matching name shows as "brak".
		addListRow("Ostatnia ocena", ratingName == null ? "brak" : ratingName, rows);
		addListRow("Ostatnia data potw.", jobEntity.getOstat_data_potw(), rows);

		final String labelKey = "label", descriptionKey = "description";
		// A fresh adapter is built on each call, and refreshAdapter binds it to the list.
		this.adapter = new SimpleAdapter(this, rows, R.layout.info_two_line_item, new String[] { labelKey, descriptionKey }, new int[] { android.R.id.text1, android.R.id.text2 });
		refreshAdapter();
	}

	public void addListRow(String label, String value, ArrayList<Hashtable<String, String>> rows) {
		Hashtable<String, String> row = new Hashtable<String, String>();
		row.put("label", label);
		// A null value is shown as the text "null".
		row.put("description", (value == null) ? "null" : value);

		rows.add(row);
	}

	public void refreshAdapter() {
		this.setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// The extra carries the job id; a null id or an unknown job leaves the list as it was.
		String jobEntityID = this.getIntent().getExtras().getString("jobEntity");

		if (jobEntityID != null) {
			JobEntity jobEntity = ZASToolkit.findJobByID(this, jobEntityID);

			if (jobEntity != null)
				buildList(jobEntity);
		}
		super.onResume();
	}
}
