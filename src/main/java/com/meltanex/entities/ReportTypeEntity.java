package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Parsed from an "rt" element (id, name); shown by name in the PosterActivity spinner.
 */
public class ReportTypeEntity extends NodeEntity {

	private static final long serialVersionUID = 5302817746093351622L;

	private String id = "";
	private String name = "";

	@Override
	public void build(Node item) {
		id = item.getAttributes().getNamedItem("id").getNodeValue();
		name = item.getAttributes().getNamedItem("name").getNodeValue();
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
