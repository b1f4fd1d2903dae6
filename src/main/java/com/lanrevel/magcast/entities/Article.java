/*
 * Reads one article element from a pull parser into author, summary and title strings. It also
 * keeps the file path it was given, which the text pager turns into the page URL. The loop ends at
 * the first end tag it meets. That is the article's own end tag only because readTag leaves the
 * parser on each child's end tag and the loop relies on skip doing the same for unknown children.
 */
package com.lanrevel.magcast.entities;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Article extends BaseEntity {
	
	private String author;
	private String fullPath;
	private String summary;
	private String title;
	
	/**
	 * Expects the parser on the opening "article" tag and leaves it on its end tag; unknown child
	 * elements are skipped. Malformed XML throws, so the caller stops reading.
	 */
	public Article(XmlPullParser parser, String fullPath) throws IOException, XmlPullParserException {
		this.fullPath = fullPath;
		try {
			parser.require(XmlPullParser.START_TAG, null, "article");
		   // Children that never appear leave their fields null, and a repeated child overwrites
		   // the earlier value.
		   while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) {
		       	 continue;
		        }
		        String name = parser.getName();
		        if (name.equals("author")){
		        	this.author = this.readTag(parser, "author");
		        }
		        else if (name.equals("summary")){
		        	this.summary = this.readTag(parser, "summary");
		        }
		        else if (name.equals("title")){
		        	this.title = this.readTag(parser, "title");
		        }
		        else {
		            skip(parser);
		        } 
		    }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public String getAuthor() {
		return this.author;
	}
	
	public String getFullPath() {
		return this.fullPath;
	}
	
	public String getSummary() {
		return this.summary;
	}
	
	public String getTitle() {
		return this.title;
	}

}
