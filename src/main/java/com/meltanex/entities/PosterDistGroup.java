/*
 * Holds one group read from an XML node's firma_id, firma_nazwa and ilosc attributes; build fills
 * the fields, and the setters may overwrite them later.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

public class PosterDistGroup extends NodeEntity{
	
	private static final long serialVersionUID = 4554545025571918194L;

	private String firma_id;
	private String firma_nazwa;
	
	private int ilosc;
	
	
	@Override
	public void build(Node item) {
		
		// Each attribute must exist, because a missing one makes getNamedItem return null and
		// getNodeValue throw NullPointerException.
		this.firma_id = item.getAttributes().getNamedItem("firma_id").getNodeValue();
		this.firma_nazwa = item.getAttributes().getNamedItem("firma_nazwa").getNodeValue();
		// A non-integer ilosc throws NumberFormatException.
		this.ilosc = Integer.parseInt(item.getAttributes().getNamedItem("ilosc").getNodeValue());

	}


	public String getFirma_id() {
		return firma_id;
	}


	public void setFirma_id(String firma_id) {
		this.firma_id = firma_id;
	}


	public String getFirma_nazwa() {
		return firma_nazwa;
	}


	public void setFirma_nazwa(String firma_nazwa) {
		this.firma_nazwa = firma_nazwa;
	}


	public int getIlosc() {
		return ilosc;
	}


	public void setIlosc(int ilosc) {
		this.ilosc = ilosc;
	}

}
