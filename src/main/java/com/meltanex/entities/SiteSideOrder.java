/*
 * Pairs a site's nrLokal with an ordered vector of side strings and an updatedAt value; the fields
 * are assigned only in the constructor.
 */
package com.meltanex.entities;

import java.io.Serializable;
import java.util.Vector;

public class SiteSideOrder implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String nrLokal;
	private Vector<String> sideOrder;
	private long updatedAt;
	

	public SiteSideOrder(String nrLokal, Vector<String> sideOrder,
			long updatedAt) {
		super();
		this.nrLokal = nrLokal;
		// Keeps the caller's Vector itself, so later changes to it show through getSideOrder.
		this.sideOrder = sideOrder;
		this.updatedAt = updatedAt;
	}


	public String getNrLokal() {
		return nrLokal;
	}


	public Vector<String> getSideOrder() {
		return sideOrder;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	

	

	
}
