package com.meltanex.entities;

import org.w3c.dom.Node;

/**
 * Parsed from a "rate" element (id, name, positive; all mandatory). Its photo attribute is not read.
 */
public class RateNameEntity extends NodeEntity {

	private static final long serialVersionUID = 7439021586710248395L;

	private int id;
	private String name;
	private String positive;

	@Override
	public void build(Node item) {
		// A missing id throws NullPointerException; non-integer text throws NumberFormatException.
		id = Integer.parseInt(item.getAttributes().getNamedItem("id").getNodeValue());
		name = item.getAttributes().getNamedItem("name").getNodeValue();
		positive = item.getAttributes().getNamedItem("positive").getNodeValue();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * "T" for a positive rate, "N" otherwise.
	 */
	public String getPositive() {
		return positive;
	}
}
