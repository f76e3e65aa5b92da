/*
 * Holds one entry read from a DOM node: the firma_id, firma_nazwa, nowy_motyw and opis strings
 * plus two integer counts, ilosc and ilosc_otrz. build fills all six fields, and the setters let
 * callers change any of them afterwards.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Entity nt. pozycji w zestawie plakatów.
 */
public class PosterDist extends NodeEntity {

  private static final long serialVersionUID = 8653731648933347354L;

  private String            nowy_motyw;

  private String            firma_id;

  private String            firma_nazwa;

  private int               ilosc;

  private int               ilosc_otrz;

  private String            opis;

  /**
   * All six attributes are required, and a missing one makes getNodeValue throw a
   * NullPointerException. ilosc and ilosc_otrz must be decimal integers such as "12"; "12.0" or ""
   * makes Integer.parseInt throw NumberFormatException after the four string fields have been set.
   */
  @Override
  public void build(Node node) {

    this.firma_id = node.getAttributes().getNamedItem("firma_id").getNodeValue();
    this.firma_nazwa = node.getAttributes().getNamedItem("firma_nazwa").getNodeValue();
    this.nowy_motyw = node.getAttributes().getNamedItem("nowy_motyw").getNodeValue();
    this.opis = node.getAttributes().getNamedItem("opis").getNodeValue();
    this.ilosc = Integer.parseInt(node.getAttributes().getNamedItem("ilosc").getNodeValue());
    this.ilosc_otrz = Integer.parseInt(node.getAttributes().getNamedItem("ilosc_otrz").getNodeValue());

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

  public int getIlosc_otrz() {
    return ilosc_otrz;
  }

  public void setIlosc_otrz(int ilosc_otrz) {
    this.ilosc_otrz = ilosc_otrz;
  }

  public String getNowy_motyw() {
    return nowy_motyw;
  }

  public void setNowy_motyw(String nowy_motyw) {
    this.nowy_motyw = nowy_motyw;
  }

  public String getOpis() {
    return opis;
  }

  public void setOpis(String opis) {
    this.opis = opis;
  }

}
