package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Parsed from a "b" element: uuid (dashed), major and minor (decimal) of a beacon and the
 * nr_lokal it marks. A missing attribute gives "".
 */
public class IBeacon extends NodeEntity {

	private static final long serialVersionUID = 2871503982213764419L;

	private String uuid = "";
	private String major = "";
	private String minor = "";
	private String nrLokNos = "";

	@Override
	public void build(Node item) {
		uuid = attribute(item, "uuid");
		major = attribute(item, "major");
		minor = attribute(item, "minor");
		nrLokNos = attribute(item, "nr_lok_nos");
	}

	private static String attribute(Node item, String attrName) {
		Node attr = item.getAttributes().getNamedItem(attrName);
		return attr != null ? attr.getNodeValue() : "";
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
