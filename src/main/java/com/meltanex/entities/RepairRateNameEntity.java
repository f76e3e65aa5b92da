/*
 * Holds one repair-rate entry read from an XML node's id, name, positive, photo and repair
 * attributes; SyncEntity looks entries up by the integer id.
 */
package com.meltanex.entities;

import org.w3c.dom.Node;

public class RepairRateNameEntity  extends NodeEntity{
	private static final long serialVersionUID = 3153111190354048672L;

	private int id;
	private String name;
	private String positive;
	private String photo;
	private String repair;
	
	@Override
	public void build(Node item) {
		// All five attributes must exist, or the chained getNodeValue throws NullPointerException;
		// a non-integer id throws NumberFormatException.
		id = Integer.parseInt(item.getAttributes().getNamedItem("id").getNodeValue());
		name = item.getAttributes().getNamedItem("name").getNodeValue();		
		positive = item.getAttributes().getNamedItem("positive").getNodeValue();		
		photo = item.getAttributes().getNamedItem("photo").getNodeValue();
		repair = item.getAttributes().getNamedItem("repair").getNodeValue();
	}


	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPositive() {
		return positive;
	}

	public String getPhoto() {
		return photo;
	}

	public String getRepair() {
		return repair;
	}



	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
