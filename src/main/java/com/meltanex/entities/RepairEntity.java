/*
 * Holds one repair record read from an XML node. build copies fifteen required attributes and
 * three optional ones. rateID, comment and pictureFileName are never read from XML and change only
 * through their setters. The fifteen required values have getters only, so after build they change
 * only through another build call.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

public class RepairEntity extends NodeEntity{
	
	private static final long serialVersionUID = 5345216790291489906L;

	private String naprawa_id;

	/**
	 * SyncEntity matches repairs to sites by this value.
	 */
	private String nr_lokal;
	
	private String strona;

	private String nr_ewid;

	private String czy_osw;

	private String adres;
	
	private String miejsc;

	
	private String gps_xy;

	
	private String typ_nosn;

	
	private String data_kontroli;

	
	private String ocena_kontroli;

	
	private String uwagi;

	
	private String data_naprawy;
	
	
	private String ocena_naprawy;

	
	private String uwagi_oceny_naprawy;

	private String motyw_id;

	private String symb_oceny;
	
	private String nowy_motyw;
	
	/**
	 * Stays -1 until setRateID is called; build leaves it alone.
	 */
	private int rateID = -1;
	
	/**
	 * Starts as an empty string rather than null, so getComment returns non-null until a caller
	 * sets null.
	 */
	private String comment = "";
	
	private String pictureFileName;

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	
	public String getComment() {
		return comment;
	}


	@Override
	public void build(Node item) {
		// These fifteen attributes are required: a missing one makes getNamedItem return null and
		// the chained getNodeValue throw NullPointerException, leaving the fields read before it
		// already assigned.
		naprawa_id = item.getAttributes().getNamedItem("naprawa_id").getNodeValue();
		
		nr_lokal = item.getAttributes().getNamedItem("nr_lokal").getNodeValue();

		strona = item.getAttributes().getNamedItem("strona").getNodeValue();

		nr_ewid = item.getAttributes().getNamedItem("nr_ewid").getNodeValue();
		
		czy_osw = item.getAttributes().getNamedItem("czy_osw").getNodeValue();
	
		adres = item.getAttributes().getNamedItem("adres").getNodeValue();

		miejsc = item.getAttributes().getNamedItem("miejsc").getNodeValue();
		
		gps_xy = item.getAttributes().getNamedItem("gps_xy").getNodeValue();
		
		typ_nosn = item.getAttributes().getNamedItem("typ_nosn").getNodeValue();

		data_kontroli = item.getAttributes().getNamedItem("data_kontroli").getNodeValue();
		
		ocena_kontroli = item.getAttributes().getNamedItem("ocena_kontroli").getNodeValue();
		
		uwagi = item.getAttributes().getNamedItem("uwagi").getNodeValue();
		
		data_naprawy = item.getAttributes().getNamedItem("data_naprawy").getNodeValue();
		
		ocena_naprawy = item.getAttributes().getNamedItem("ocena_naprawy").getNodeValue();

		uwagi_oceny_naprawy = item.getAttributes().getNamedItem("uwagi_oceny_naprawy").getNodeValue();
		
		Node known_motyw_id = item.getAttributes().getNamedItem("motyw_id");
		Node new_motyw = item.getAttributes().getNamedItem("nowy_motyw");
		// The XML attribute is named symbol_oceny, while the field is symb_oceny.
		Node symb = item.getAttributes().getNamedItem("symbol_oceny");

		// Absent attributes fall back to "0" for motyw_id and to an empty string for nowy_motyw
		// and symb_oceny, so none of the three is null after build.
		motyw_id = known_motyw_id == null ? "0" : known_motyw_id.getNodeValue();
		nowy_motyw = new_motyw == null ? "" : new_motyw.getNodeValue();
		symb_oceny = symb==null ? "" : symb.getNodeValue();

	}

	public String getNaprawa_id() {
		return naprawa_id;
	}

	public String getNr_lokal() {
		return nr_lokal;
	}

	public String getStrona() {
		return strona;
	}

	public String getNr_ewid() {
		return nr_ewid;
	}

	public String getCzy_osw() {
		return czy_osw;
	}

	public String getAdres() {
		return adres;
	}

	public String getMiejsc() {
		return miejsc;
	}

	public String getGps_xy() {
		return gps_xy;
	}

	public String getTyp_nosn() {
		return typ_nosn;
	}

	public String getData_kontroli() {
		return data_kontroli;
	}

	public String getOcena_kontroli() {
		return ocena_kontroli;
	}

	public String getUwagi() {
		return uwagi;
	}

	public String getData_naprawy() {
		return data_naprawy;
	}

	public String getOcena_naprawy() {
		return ocena_naprawy;
	}

	public String getUwagi_oceny_naprawy() {
		return uwagi_oceny_naprawy;
	}

	public String getMotyw_id() {
		// Also covers instances whose build never ran and whose field is still null; the getter
		// stores the "0" fallback in the field before returning it.
		if(motyw_id==null) motyw_id = "0";
		return motyw_id;
	}

	public String getNowy_motyw() {
		// Same lazy fallback, using an empty string for nowy_motyw.
		if(nowy_motyw==null) nowy_motyw = "";
		return nowy_motyw;
	}

	public String getPictureFileName() {
		return pictureFileName;
	}

	public void setPictureFileName(String pictureFileName) {
		this.pictureFileName = pictureFileName;
	}

	public int getRateID() {
		return rateID;
	}

	public void setRateID(int rateID) {
		this.rateID = rateID;
	}

	public String getSymb_oceny() {
		return symb_oceny;
	}

	public void setSymb_oceny(String symb_oceny) {
		this.symb_oceny = symb_oceny;
	}


		
}
