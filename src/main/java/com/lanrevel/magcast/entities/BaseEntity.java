/*
 * Helpers shared by the entity parsers for reading an element whose body is plain text only.
 */
package com.lanrevel.magcast.entities;

import com.lanrevel.magcast.helpers.MCXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseEntity extends MCXmlParser {
	
	protected String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tag);
		String s = this.readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);
		return s;
	}
	
	/**
	 * Returns "" when the element has no text. Otherwise it reads the text and moves on to the
	 * next tag, which readTag then requires to be the closing tag.
	 */
	protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

}
