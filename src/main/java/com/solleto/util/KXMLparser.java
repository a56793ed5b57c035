/*
 * parser walks the pull events with a stack of open elements. A start tag becomes a child of the
 * element on top, or the root when none is open, and text joins the top element's text. outPutXML
 * writes a tree back as UTF-8, recursing through the children in order.
 */
package com.solleto.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Reads XML into an XML element tree with the platform's pull parser, and writes a tree back.
 */
public class KXMLparser {

	/**
	 * Returns the root element, or null when the input is not well-formed XML.
	 */
	public static XML parser(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Stack<XML> open = new Stack<XML>();
			XML root = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					XML node = new XML(parser.getName());
					if (open.isEmpty())
						root = node;
					else
						open.peek().addChild(node);
					// Pushed after it is linked in, so the matching end tag's pop closes this
					// element.
					open.push(node);
				} else if (event == XmlPullParser.END_TAG) {
					open.pop();
				} else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
					// CDATA sections arrive as TEXT too.
					XML node = open.peek();
					// Text from between child elements is joined onto the parent's text in
					// document order.
					node.setText(node.getText() + parser.getText());
				}
			}
			return root;
		} catch (Exception e) {
			e.printStackTrace();
			// Read errors end here as null too, not only malformed XML.
			return null;
		}
	}

	public static XML parser(byte[] data) {
		return parser(new ByteArrayInputStream(data));
	}

	public static byte[] outPutXML(XML xml) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "utf-8");
		serializer.startDocument("utf-8", null);
		write(serializer, xml);
		serializer.endDocument();
		return out.toByteArray();
	}

	private static void write(XmlSerializer serializer, XML xml) throws IOException {
		serializer.startTag(null, xml.getName());
		// An element with children is written with its children only, not its own text.
		if (xml.getChildrenLength() == 0)
			serializer.text(xml.getText());
		for (int i = 0; i < xml.getChildrenLength(); i++)
			write(serializer, xml.getChild(i));
		serializer.endTag(null, xml.getName());
	}
}
