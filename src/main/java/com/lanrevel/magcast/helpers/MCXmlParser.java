package com.lanrevel.magcast.helpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCXmlParser {

    /**
     * Skips the element the parser stands on, with its whole subtree; the parser ends on the
     * element's end tag.
     */
    public void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // From any other event the depth count would start wrong.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts the elements still open. For <a><b/></a> starting on a: b's start makes 2,
        // b's end makes 1, a's end makes 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
