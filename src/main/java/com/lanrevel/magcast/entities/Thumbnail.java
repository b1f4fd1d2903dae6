/*
 * Reads one thumbnail element into public fields: an order number, an image path and a page type
 * flag.
 */
package com.lanrevel.magcast.entities;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Thumbnail extends BaseEntity {
	
	public int pageType;
	public int orderNo;
	public String imagePath;
	
	/**
	 * Fields not present keep their defaults: orderNo 0, pageType 0, imagePath null. Malformed XML
	 * throws, so the caller stops reading.
	 */
	public Thumbnail(XmlPullParser parser) throws IOException, XmlPullParserException {
		try {
			parser.require(XmlPullParser.START_TAG, null, "thumbnail");
		   // The loop ends at the thumbnail's end tag because readTag leaves the parser on each
		   // known child's end tag, and it relies on skip doing the same for unknown children.
		   while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) {
		       	 continue;
		        }
		        String name = parser.getName();
		        if (name.equals("order")){
		        	// A non-numeric order value throws NumberFormatException. Neither catch block
		        	// handles it, so it reaches the caller.
		        	this.orderNo = Integer.parseInt(this.readTag(parser, "order"));
		        }
		        else if (name.equals("image")){
		        	this.imagePath = this.readTag(parser, "image");
		        }
		        else if (name.equals("type")){
		        	// Only the exact value "magvertiserAd" sets pageType to 1; any other value
		        	// leaves it at 0.
		        	String val = this.readTag(parser, "type");
		        	if (val.equals("magvertiserAd")) {
		        		this.pageType = 1;
		        	}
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

}
