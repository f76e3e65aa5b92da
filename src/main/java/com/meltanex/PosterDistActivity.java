/*
 * Shows the PosterDist entries of one company, chosen by the "firma_id" intent extra, from the
 * current sync entity held by ZASState. A search text and a checkbox narrow the list. buildList
 * refills the shared rows list that the SimpleAdapter reads directly, and every filter change,
 * checkbox change or resume is followed by refreshAdapter so the view redraws. The checkbox state
 * is stored as the boolean property "bezOdebranychDist" and restored on create. When there is no
 * current sync entity, the activity finishes itself.
 */
package com.meltanex;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.meltanex.entities.PosterDist;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PosterDistActivity extends BaseListActivity {
        
	private ListAdapter adapter = null;
	/**
	 * This is the backing list handed to the SimpleAdapter. buildList clears and refills this same
	 * instance, so replacing it with a new list would leave the adapter showing stale rows.
	 */
	private ArrayList<Hashtable<String,String>> rows = new ArrayList<Hashtable<String,String>>();
	
	/**
	 * Holds the lowercased search text. When it is empty or only whitespace, every row that passes
	 * the checkbox test is listed.
	 */
	private String currentFilter = "";
	
	private CheckBox checkBox = null;
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.postersactivity);
        
        // The layout is shared with PosterListActivity, so its add and scan buttons are hidden
        // here.
        findViewById(R.id.addButton).setVisibility(View.GONE);
        findViewById(R.id.scanButton).setVisibility(View.GONE);
    	
    	
    	checkBox = (CheckBox)findViewById(R.id.checkBox);
	    boolean hideReceived = ZASToolkit.getBooleanProperty(PosterDistActivity.this, "bezOdebranychDist");
	    checkBox.setChecked(hideReceived);
	    // The listener is attached after setChecked, so restoring the stored value does not run
	    // buildList and refreshAdapter while adapter is still null.
	    checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				buildList();
				refreshAdapter();
				ZASToolkit.setBooleanProperty(PosterDistActivity.this, "bezOdebranychDist", checked);
			}
	    });
        
        buildList();
        adapter = new SimpleAdapter(this, rows, R.layout.tasklistitem, 
		new String[] {"label", "labelRed", "labelGreen", "labelBlue", "indicatorTitle", "distance", "locnumber", "pagenumber"},
		new int[] {R.id.taskLabel, R.id.taskLabelRed, R.id.taskLabelGreen, R.id.taskLabelBlue, R.id.taskIndicatorTitle, R.id.taskDistance, R.id.locNumber, R.id.pageNumber});
        setListAdapter(adapter);
        refreshAdapter();
                
        //bind the text query field: on change
        final EditText search = (EditText)findViewById(R.id.searchTextField);
        search.addTextChangedListener(new TextWatcher() {
            
            public void afterTextChanged(Editable s) {
            } 
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchTextChanged();				
			}            
        });
                                			
    }
    
    public void buildList() {
    	
    	boolean hideReceived = checkBox.isChecked();
    	
    	
    	rows.clear();
    	
    	Intent i = getIntent();
    	
    	String firmaID = i.getStringExtra("firma_id");
    	
    	setTitle("Plakaty dystrybucja: "+i.getStringExtra("firma_nazwa"));
    	
    	// Without a sync entity there is nothing to show, so rows stays empty and the activity
    	// closes.
    	if (ZASState.getInstance(PosterDistActivity.this).getCurrentSyncEntity() == null) {
    		this.finish();
    		return;
    	}
    	
    	Vector<PosterDist> posters = ZASState.getInstance(PosterDistActivity.this).getCurrentSyncEntity().getPosterDistsByCompanyId(firmaID);
    	for (int k=0;k<posters.size();++k) {
    		
    		// with the checkbox set, only items not yet received are listed
    		if (hideReceived == true && posters.get(k).getIlosc_otrz() != 0) continue;

    		String label = posters.get(k).getNowy_motyw();
        	String labelR = "";
        	String labelG = "";
        	String labelB = "";
        	String idf = posters.get(k).getFirma_id();
        	String status = posters.get(k).getIlosc()+"";
        	String page = posters.get(k).getIlosc_otrz()+"";
        	
        	// Received entries move their text from the plain label to the green one. With
        	// getIlosc_otrz 3 the row shows getNowy_motyw in taskLabelGreen and leaves taskLabel
        	// empty; with 0 the text stays in taskLabel.
        	if (posters.get(k).getIlosc_otrz() > 0) {
        		labelG = label;
        		label = "";
        	}
        	
        	Hashtable<String,String> next = new Hashtable<String,String>();
        	next.put("label", label);
        	String opis = posters.get(k).getOpis();
        	next.put("indicatorTitle", opis);
        	next.put("distance", "");
        	next.put("meters", "-1");
        	next.put("id", idf+"xx");
        	next.put("locnumber", status);
        	next.put("pagenumber", page);
        	next.put("labelRed", labelR);
        	next.put("labelGreen", labelG);
        	next.put("labelBlue", labelB);        	
        	
        	if (currentFilter.trim().equals(""))
        		rows.add(next);
        	else {
        		// A row is kept only if the lowercased opis and getNowy_motyw, each followed by a
        		// space, contain the filter. For example, the filter "blue " matches an opis
        		// ending in "Blue" because of the appended space.
        		String combined = opis.toLowerCase()+" "+posters.get(k).getNowy_motyw().toLowerCase()+" ";
        		if (combined.contains(currentFilter))
        			rows.add(next);
        	}
    	}       	
    }

    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Searches the given list in order and returns the first row whose "id" equals id, or null
     * when none matches.
     */
    public Hashtable<String,String> findRowByID(ArrayList<Hashtable<String,String>> rows, String id) {
    	for (int i=0;i<rows.size();++i) {
    		if (rows.get(i).get("id").equals(id)) return rows.get(i);
    	}
    	return null;
    }
      
    public void clearButtonClicked(View view) {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
        search.setText("");
        searchTextChanged();
    }
    
    /**
     * Without camera permission it only requests it and returns, so a scan starts only on a later
     * call once permission is held.
     */
    public void scanButtonClicked(View view) {
        if (!ZASToolkit.hasCameraPermission(PosterDistActivity.this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

    	IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }  
    
    /**
     * The text watcher calls this on every change, so each keystroke rebuilds the whole list.
     */
    public void searchTextChanged() {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
    	
    	String filter = search.getText().toString().toLowerCase();
    	currentFilter = filter;
    	
    	buildList();
    	refreshAdapter();
    }
    
    /**
     * Resets the filter to empty and re-enables the search field and clear button before
     * rebuilding the full list.
     */
    public void showAll() {
    	final EditText search = (EditText)findViewById(R.id.searchTextField);
    	  
    	search.setText("");
    	findViewById(R.id.searchTextField).setEnabled(true);
    	findViewById(R.id.clearButton).setEnabled(true);
    	currentFilter = "";
    	
    	buildList();
    	refreshAdapter();
    }
    
    public void refreshAdapter() {
    	((SimpleAdapter)adapter).notifyDataSetChanged();
    }
    
    /**
     * Rebuilds on every return to the screen, so changes made elsewhere to the sync entity appear.
     */
    protected void onResume() {
    	super.onResume();
    	buildList();
        refreshAdapter();
    }
    
    protected void onPause() {
    	super.onPause();
    }
    
    private static final int REQUEST_CAMERA_PERMISSION = 200;
}
