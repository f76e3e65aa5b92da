/*
 * Holds one poster record copied from an XML element's attributes, with every value kept as a
 * string. That includes counts such as ilosc and ilosc_odeb, which SyncEntity parses to integers
 * when it totals pending and acknowledged posters. build fills all thirteen fields in one pass,
 * and the getters and setters read or replace them one at a time.
 */
package com.meltanex.entities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PosterEntity extends NodeEntity{
	

	private static final long serialVersionUID = 5345216790291489907L;
	
	/**
	 * SyncEntity.getPosterById matches posters on this value.
	 */
	private String mobile_id;
	
    private String motyw_id;
		
	private String opis;
	
	private String nowy_motyw;
	
	private String typ_spr_id;

	private String data_wys;

	private String ilosc;
	
	private String rezerwa;
	
	private String czy_dlugookr;
	
	
	private String data_odb;
	
	private String ilosc_odeb;
	
	private String uwagi;
	
	private String zdjecie;


	@Override
	public void build(Node item) {
		// The node must be an Element, or the cast throws ClassCastException.
		Element element = (Element)item;

		// getAttribute returns an empty string for an absent attribute, so no field is null after
		// build and a missing attribute never throws here. An empty ilosc or ilosc_odeb does,
		// however, make Integer.parseInt throw later in SyncEntity's poster counters.
		mobile_id = element.getAttribute("mobile_id");
		motyw_id = element.getAttribute("motyw_id");
		opis = element.getAttribute("opis");
		nowy_motyw = element.getAttribute("nowy_motyw");
		typ_spr_id = element.getAttribute("typ_spr_id");
		data_wys = element.getAttribute("data_wys");
		ilosc = element.getAttribute("ilosc");
		rezerwa = element.getAttribute("rezerwa");
		czy_dlugookr = element.getAttribute("czy_dlugookr");
		data_odb = element.getAttribute("data_odb");
		ilosc_odeb = element.getAttribute("ilosc_odeb");
		uwagi = element.getAttribute("uwagi");
		zdjecie = element.getAttribute("zdjecie");
		
	}

	public String getMobile_id() {
		return mobile_id;
	}

	public void setMobile_id(String mobile_id) {
		this.mobile_id = mobile_id;
	}

	public String getMotyw_id() {
		return motyw_id;
	}

	public void setMotyw_id(String motyw_id) {
		this.motyw_id = motyw_id;
	}

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public String getNowy_motyw() {
		return nowy_motyw;
	}

	public void setNowy_motyw(String nowy_motyw) {
		this.nowy_motyw = nowy_motyw;
	}

	public String getTyp_spr_id() {
		return typ_spr_id;
	}

	public void setTyp_spr_id(String typ_spr_id) {
		this.typ_spr_id = typ_spr_id;
	}

	public String getData_wys() {
		return data_wys;
	}

	public void setData_wys(String data_wys) {
		this.data_wys = data_wys;
	}

	public String getIlosc() {
		return ilosc;
	}

	public void setIlosc(String ilosc) {
		this.ilosc = ilosc;
	}

	public String getRezerwa() {
		return rezerwa;
	}

	public void setRezerwa(String rezerwa) {
		this.rezerwa = rezerwa;
	}

	public String getCzy_dlugookr() {
		return czy_dlugookr;
	}

	public void setCzy_dlugookr(String czy_dlugookr) {
		this.czy_dlugookr = czy_dlugookr;
	}

	public String getData_odb() {
		return data_odb;
	}

	public void setData_odb(String data_odb) {
		this.data_odb = data_odb;
	}

	public String getIlosc_odeb() {
		return ilosc_odeb;
	}

	public void setIlosc_odeb(String ilosc_odeb) {
		this.ilosc_odeb = ilosc_odeb;
	}

	public String getUwagi() {
		return uwagi;
	}

	public void setUwagi(String uwagi) {
		this.uwagi = uwagi;
	}

	public String getZdjecie() {
		return zdjecie;
	}

	public void setZdjecie(String zdjecie) {
		this.zdjecie = zdjecie;
	}

	/**
	 * Exposes the serialization version constant as a static value.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
