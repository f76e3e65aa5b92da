/*
 * Fills one job from a DOM node's attributes and also holds fields that the app sets itself. build
 * reads twenty-one required attributes, then the optional symb_oceny, pla_odeb and pla_zdj.
 * pictureFileName, rateID and comment are never set by build and are filled through setters.
 * tweakLostFields and setMot overwrite values that came from the node.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Mapowanie dla zlecenia montażowego.
 */
public class JobEntity extends NodeEntity {

  private static final long  serialVersionUID = 5345216790291489906L;

  private String             praca_id;

  private String             nr_lokal;

  private String             strona;

  private String             adres;

  private String             miejsc;

  private String             numer_ewid;

  private String             typ_nosn;

  private String             data_rr;

  private String             data_zr;

  private String             termin;

  private String             stary_mot;

  private String             nowy_mot;

  private String             data_plak;

  private String             fotoserwis;

  private String             ostat_ocena;

  private String             ostat_data_potw;

  private String             pl_id;

  private String             gps_xy;

  private String             synchro_id;

  private String             zdj_info;

  private String             popr_zdj;
  
  // Optional attribute, defaults to "ZS"
  private String             symb_oceny      = "ZS";

  private String             pictureFileName;

  /**
   * Stays -1 until setRateID is called.
   */
  private int                rateID          = -1;
  
  /**
   * Not read from the node; it stays empty until setComment is called.
   */
  private String             comment         = "";

  /**
   * Stays 0 until a pla_odeb attribute or setPla_odeb changes it.
   */
  private int pla_odeb = 0;

  /**
   * Stays empty until a pla_zdj attribute is read; there is no setter.
   */
  private String pla_zdj = "";
  
  
  /**
   * A required attribute missing from the node makes the chained getNodeValue throw a
   * NullPointerException, and fields read before it stay set.
   */
  @Override
  public void build(Node node) {
    this.praca_id = node.getAttributes().getNamedItem("praca_id").getNodeValue();
    this.nr_lokal = node.getAttributes().getNamedItem("nr_lokal").getNodeValue();
    this.strona = node.getAttributes().getNamedItem("strona").getNodeValue();
    this.adres = node.getAttributes().getNamedItem("adres").getNodeValue();
    this.miejsc = node.getAttributes().getNamedItem("miejsc").getNodeValue();
    this.numer_ewid = node.getAttributes().getNamedItem("numer_ewid").getNodeValue();
    this.typ_nosn = node.getAttributes().getNamedItem("typ_nosn").getNodeValue();
    this.data_rr = node.getAttributes().getNamedItem("data_rr").getNodeValue();
    this.data_zr = node.getAttributes().getNamedItem("data_zr").getNodeValue();
    this.termin = node.getAttributes().getNamedItem("termin").getNodeValue();
    this.stary_mot = node.getAttributes().getNamedItem("stary_mot").getNodeValue();
    this.nowy_mot = node.getAttributes().getNamedItem("nowy_mot").getNodeValue();
    this.data_plak = node.getAttributes().getNamedItem("data_plak").getNodeValue();
    this.fotoserwis = node.getAttributes().getNamedItem("fotoserwis").getNodeValue();
    this.ostat_ocena = node.getAttributes().getNamedItem("ostat_ocena").getNodeValue();
    this.ostat_data_potw = node.getAttributes().getNamedItem("ostat_data_potw").getNodeValue();
    this.pl_id = node.getAttributes().getNamedItem("pl_id").getNodeValue();
    this.gps_xy = node.getAttributes().getNamedItem("gps_xy").getNodeValue();
    this.synchro_id = node.getAttributes().getNamedItem("synchro_id").getNodeValue();
    this.zdj_info = node.getAttributes().getNamedItem("zdj_info").getNodeValue();
    this.popr_zdj = node.getAttributes().getNamedItem("popr_zdj").getNodeValue();

    // Reset first, so rebuilding the same object from a node without symb_oceny goes back to "ZS"
    // instead of keeping the earlier code.
    this.symb_oceny = "ZS";
    if (node.getAttributes().getNamedItem("symb_oceny") != null) {
      this.symb_oceny = node.getAttributes().getNamedItem("symb_oceny").getNodeValue();
    }

    // Unlike symb_oceny, pla_odeb and pla_zdj are not reset, so when they are absent they keep
    // their current values. A non-numeric pla_odeb such as "x" makes Integer.parseInt throw
    // NumberFormatException.
    if (node.getAttributes().getNamedItem("pla_odeb") != null) {
      this.pla_odeb = Integer.parseInt(node.getAttributes().getNamedItem("pla_odeb").getNodeValue());
    }
    if (node.getAttributes().getNamedItem("pla_zdj") != null) {
      this.pla_zdj = node.getAttributes().getNamedItem("pla_zdj").getNodeValue();
    }

}

  
  public void setComment(String comment) {
    this.comment = comment;
  }


  public String getComment() {
    return this.comment;
  }
  
  public String getPraca_id() {
    return praca_id;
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

  public String getMiejsc() {
    return miejsc;
  }

  public String getNumer_ewid() {
    return numer_ewid;
  }

  public String getTyp_nosn() {
    return typ_nosn;
  }

  public String getData_rr() {
    return data_rr;
  }

  public String getData_zr() {
    return data_zr;
  }

  public String getTermin() {
    return termin;
  }

  public String getStary_mot() {
    return stary_mot;
  }

  public String getNowy_mot() {
    return nowy_mot;
  }

  public String getData_plak() {
    return data_plak;
  }

  public String getFotoserwis() {
    return fotoserwis;
  }

  public String getOstat_ocena() {
    return ostat_ocena;
  }

  public String getOstat_data_potw() {
    return ostat_data_potw;
  }

  public String getPl_id() {
    return pl_id;
  }

  public String getGps_xy() {
    return gps_xy;
  }

  public String getSynchro_id() {
    return synchro_id;
  }

  public String getZdj_info() {
    return zdj_info;
  }

  public String getPopr_zdj() {
    return popr_zdj;
  }

  public String getSymb_oceny() {
    return symb_oceny;
  }

  /**
   * Replaces the node's zdj_info with "Brak" and popr_zdj with "false"; later getters return these
   * values instead of the node's text.
   */
  public void tweakLostFields() {
    this.zdj_info = "Brak";
    this.popr_zdj = "false";
  }


  /**
   * Ustawia nowy motyw.
   * @param nowy_mot
   */
  public void setMot(String nowy_mot) {
    // Only nowy_mot changes; stary_mot keeps the node's value.
    this.nowy_mot = nowy_mot;
  }
  
  
  public String getPictureFileName() {
    return this.pictureFileName;
  }

  public void setPictureFileName(final String pictureFileName) {
    this.pictureFileName = pictureFileName;
  }

  public int getRateID() {
    return rateID;
  }

  public void setRateID(final int rateID) {
    this.rateID = rateID;
  }
  

  public int getPla_odeb() {
    return pla_odeb;
  }

  public void setPla_odeb(int pla_odeb) {
    this.pla_odeb = pla_odeb;
  }

  public String getPla_zdj() {
    return pla_zdj;
  }

}
