/*
 * Parses a playlist XML stream into Radio objects. The root must be playlist, and each r element's
 * i, n and l attributes become index, name and link, with favorite set to 0. The finally block
 * closes the stream even when parsing throws.
 */
package com.evsaro.rdkmobile.api;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    private static final String ns = null;

    public List<Radio> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            return readPlaylist(parser);
        } finally {
            in.close();
        }
    }

    private List<Radio> readPlaylist(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Radio> result = new ArrayList<Radio>();

        parser.require(XmlPullParser.START_TAG, ns, "playlist");
        // Every start tag after the root goes to readRadio, so any element other than r, nested or
        // not, makes require throw.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            result.add(readRadio(parser));
        }

        return result;
    }

    private Radio readRadio(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "r");

        // A missing or non-numeric i attribute makes parseInt throw NumberFormatException, which
        // aborts the whole parse.
        int index = Integer.parseInt(parser.getAttributeValue(ns, "i"));
        String name = parser.getAttributeValue(ns, "n");
        String link = parser.getAttributeValue(ns, "l");
        return new Radio(index, name, link, 0);
    }
}
