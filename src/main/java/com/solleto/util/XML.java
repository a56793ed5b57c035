package com.solleto.util;

import java.util.Vector;

/**
 * One element of a parsed XML document: its tag, its text (CDATA included) and its child
 * elements in document order.
 */
public class XML {
	private String name;
	private String text = "";
	private Vector<XML> children = new Vector<XML>();

	public XML(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getChildrenLength() {
		return children.size();
	}

	public XML getChild(int i) {
		return children.get(i);
	}

	public void addChild(XML child) {
		children.add(child);
	}

	/**
	 * The first descendant with the tag, depth first in document order, or null.
	 */
	public XML find1stByName(String name) {
		for (XML child : children) {
			if (child.name.equals(name))
				return child;
			XML found = child.find1stByName(name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Every descendant with the tag, in document order.
	 */
	public Vector<XML> findByName(String name) {
		Vector<XML> rst = new Vector<XML>();
		for (XML child : children) {
			if (child.name.equals(name))
				rst.add(child);
			rst.addAll(child.findByName(name));
		}
		return rst;
	}
}
