/*
 * Fills one record from the attributes of a DOM node and carries two values that callers set
 * later: a picture file name and a rate ID. build copies fifteen named attributes as raw strings.
 * pictureFileName and rateID are not touched by build and keep their defaults until their setters
 * run.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Czyli "Zgłoszenie".
 *
 */
public class CheckEntity extends NodeEntity {

	/**
	 * A fixed value keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 7501881078528573948L;

	String id_nosnika;

	String nr_lokal;

	String strona;

	String adres;

	String nazwa_lokal;

	String numer_ewid;

	String id_nosn;

	String typ_nosn;

	String osw_nosn;

	String gps_xy;

	String data_rr;

	String data_zr;

	String stary_mot;

	String nowy_mot;

	String czy_kontrola;
	
	private String pictureFileName;
	
	/**
	 * Stays -1 until setRateID is called.
	 */
	private int rateID = -1;

	/**
	 * Every attribute is required: getNamedItem returns null for a missing name, so the chained
	 * getNodeValue throws a NullPointerException while fields read earlier stay filled. Values
	 * such as gps_xy and the dates are kept as unparsed text.
	 */
	@Override
	public void build(Node node) {
		this.id_nosnika = node.getAttributes().getNamedItem("id_nosnika")
				.getNodeValue();
		this.nr_lokal = node.getAttributes().getNamedItem("nr_lokal")
				.getNodeValue();
		this.strona = node.getAttributes().getNamedItem("strona")
				.getNodeValue();
		this.adres = node.getAttributes().getNamedItem("adres")
				.getNodeValue();
		this.nazwa_lokal = node.getAttributes().getNamedItem("nazwa_lokal")
				.getNodeValue();
		this.numer_ewid = node.getAttributes().getNamedItem("numer_ewid")
				.getNodeValue();
		this.id_nosn = node.getAttributes().getNamedItem("id_nosn")
				.getNodeValue();

		this.typ_nosn = node.getAttributes().getNamedItem("typ_nosn")
				.getNodeValue();

		this.osw_nosn = node.getAttributes().getNamedItem("osw_nosn")
				.getNodeValue();

		this.gps_xy = node.getAttributes().getNamedItem("gps_xy")
				.getNodeValue();

		this.data_rr = node.getAttributes().getNamedItem("data_rr")
				.getNodeValue();
		
		this.data_zr = node.getAttributes().getNamedItem("data_zr")
				.getNodeValue();

		this.stary_mot = node.getAttributes().getNamedItem("stary_mot")
				.getNodeValue();

		this.nowy_mot = node.getAttributes().getNamedItem("nowy_mot")
				.getNodeValue();
		
		this.czy_kontrola = node.getAttributes().getNamedItem("czy_kontrola")
				.getNodeValue();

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


	public String getId_nosnika() {
		return id_nosnika;
	}

	public String getNr_lokal() {
		return nr_lokal;
	}


	public String getStrona() {
		return strona;
	}


	public String getAdres() {
		return adres;
	}


	public String getNazwa_lokal() {
		return nazwa_lokal;
	}


	public String getNumer_ewid() {
		return numer_ewid;
	}


	public String getId_nosn() {
		return id_nosn;
	}


	public String getTyp_nosn() {
		return typ_nosn;
	}


	public String getOsw_nosn() {
		return osw_nosn;
	}


	public String getGps_xy() {
		return gps_xy;
	}


	public String getData_rr() {
		return data_rr;
	}


	public String getData_zr() {
		return data_zr;
	}


	public String getStary_mot() {
		return stary_mot;
	}


	public String getNowy_mot() {
		return nowy_mot;
	}


	public String getCzy_kontrola() {
		return czy_kontrola;
	}

}
