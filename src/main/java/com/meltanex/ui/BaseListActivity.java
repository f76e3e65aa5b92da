/*
 * Gives an AppCompatActivity ListActivity-style list handling: each time content changes it looks
 * up the view with id android.R.id.list, attaches the stored adapter and routes item clicks to
 * onListItemClick. The adapter may be set before or after setContentView.
 */
package com.meltanex.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.meltanex.tools.ZASToolkit;

public class BaseListActivity extends AppCompatActivity {
	private ListView listView;
	private ListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place before any layout is
		// inflated.
		ZASToolkit .applyColorTheme(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		listView = (ListView) this.findViewById(android.R.id.list);
		if (listView != null) {
			if (listAdapter != null)
				listView.setAdapter(listAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BaseListActivity.this.onListItemClick(listView, view, position, id);
				}
			});
		}
	}
	
	/**
	 * The adapter is kept even when no list exists yet, so onContentChanged can attach it later.
	 */
	public void setListAdapter(ListAdapter adapter) {
		listAdapter = adapter;
		if (listView != null)
			listView.setAdapter(adapter);
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public ListAdapter getListAdapter(){
		return listAdapter;
	}
	
	/**
	 * Does nothing by default; subclasses override it to react to clicks.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
	}
}
