/*
 * Holds the name and params of one command element, read from the node's attributes by build;
 * ZASCommandProcessor matches handlers on the name.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Parsed from a "command" element, e.g. name="RESEND_PHOTO" params="ZASPIC_...jpg".
 */
public class CommandEntity extends NodeEntity {

	private static final long serialVersionUID = 6120459133408270531L;

	private String name = "";
	private String params = "";

	@Override
	public void build(Node item) {
		// getNamedItem returns null for a missing attribute, so build throws NullPointerException;
		// until build runs both fields stay empty strings.
		name = item.getAttributes().getNamedItem("name").getNodeValue();
		params = item.getAttributes().getNamedItem("params").getNodeValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
