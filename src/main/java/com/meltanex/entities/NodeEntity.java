/*
 * Base for serializable entities whose build method fills their fields from a DOM node.
 */
package com.meltanex.entities;

import java.io.Serializable;

import org.w3c.dom.Node;

public abstract class NodeEntity implements Serializable {

	private static final long serialVersionUID = 3926690711326000539L;

	public abstract void build(Node node);

}
