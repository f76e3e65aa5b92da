/*
 * Lists the poster distribution groups of the current sync entity held by ZASState, one row per
 * group showing getFirma_nazwa, a fixed indicator title and getIlosc. Tapping a row opens
 * PosterDistActivity with that group's firma_id and firma_nazwa as extras. rows is rebuilt in
 * place on create and on each resume, and refreshAdapter makes the SimpleAdapter redraw it.
 * Without a sync entity the activity finishes.
 */
package com.meltanex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.meltanex.entities.PosterDistGroup;
import com.meltanex.ui.BaseListActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PosterDistGroupsActivity extends BaseListActivity {    
    private ArrayList<Hashtable<String,String>> rows = new ArrayList<Hashtable<String,String>>();
	private ListAdapter adapter = null;
	
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity);
        
        // The search element of the list layout is hidden because this screen does no filtering.
        findViewById(R.id.searchElement).setVisibility(View.GONE);                        
                        
        buildList();
        adapter = new SimpleAdapter(this, rows, R.layout.inconlistitem, 
		new String[] {"label", "indicator", "indicatorTitle", "icon"},
		new int[] {R.id.itemLabel, R.id.itemIndicator, R.id.itemIndicatorTitle, R.id.itemIcon});
        setListAdapter(adapter);
        refreshAdapter();
                                
    }
    
    protected void onResume() {
    	super.onResume();
    	buildList();
        refreshAdapter();
    }
    
    private void buildList() {
    	rows.clear();

    	if (ZASState.getInstance(PosterDistGroupsActivity.this).getCurrentSyncEntity() == null) {
    		this.finish();
    		return;
    	}
    	
    	Vector<PosterDistGroup> vecPosters = ZASState.getInstance(PosterDistGroupsActivity.this).getCurrentSyncEntity().getPosterGroups();
    	Log.v("PosterDistGroups", "Size: "+vecPosters.size());
    	
    	for (int i=0;i<vecPosters.size(); ++i) {    		

    		Hashtable<String,String> next = new Hashtable<String,String>();
        	String label = vecPosters.get(i).getFirma_nazwa();
        	String id = vecPosters.get(i).getFirma_id();
        	String ind = "ilość:";
        	String indNo = vecPosters.get(i).getIlosc()+"";
        	// The drawable resource id is stored as text. SimpleAdapter treats a numeric string
        	// bound to an ImageView as a resource id, so every row shows the same icon.
        	String icon = R.drawable.uwagi+"";
        	
        	next.put("label", label);
        	next.put("id", id);
        	next.put("indicatorTitle", ind);
        	next.put("indicator", indNo);
        	next.put("icon", icon);
        	
        	rows.add(next);
    	}
    }
    
    public void refreshAdapter() {
    	((SimpleAdapter)adapter).notifyDataSetChanged();    	
    }

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	// position indexes rows directly because the adapter shows rows unfiltered and in the same
    	// order.
    	String firmaID = rows.get(position).get("id");
    	String firmaName = rows.get(position).get("label");
    	
    	Intent i = new Intent(this, PosterDistActivity.class);
    	i.putExtra("firma_id", firmaID);
    	i.putExtra("firma_nazwa", firmaName);
    	startActivity(i);
    	
    }
}
