package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Parsed from a "b" element: uuid (dashed), major and minor (decimal) of a beacon and the
 * nr_lokal it marks.
 */
public class IBeacon extends NodeEntity {

	private static final long serialVersionUID = 2871503982213764419L;

	private String uuid = "";
	private String major = "";
	private String minor = "";
	private String nrLokNos = "";

	@Override
	public void build(Node item) {
		uuid = item.getAttributes().getNamedItem("uuid").getNodeValue();
		major = item.getAttributes().getNamedItem("major").getNodeValue();
		minor = item.getAttributes().getNamedItem("minor").getNodeValue();
		nrLokNos = item.getAttributes().getNamedItem("nr_lok_nos").getNodeValue();
	}

	public String getUuid() {
		return uuid;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	public String getNrLokNos() {
		return nrLokNos;
	}
}
