/*
 * Reads a playlist XML document into Radio objects with an Android pull parser. Each parse
 * overload positions the parser at the "repeat" element and hands it to readEntries, which calls
 * readRadio for every later start tag. readRadio walks one entry until its closing tag, taking the
 * stream URL from ref and the name text from Author. Both overloads close their input even when
 * parsing throws.
 */
package com.evsaro.rdkmobile.api;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ASXParser {

    private static final String ns = null;

    public ASXParser() {

    }

    public List<Radio> parse(StringReader reader) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            return this.readEntries(parser);
        } finally {
            reader.close();
        }
    }

    /**
     * The stream form steps over two tags, so "repeat" must be the second tag, nested in the root;
     * the reader form expects it as the root itself.
     */
    public List<Radio> parse(InputStream stream) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            parser.nextTag();
            parser.nextTag();
            return this.readEntries(parser);
        } finally {
            stream.close();
        }
    }

    public List<Radio> readEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Radio> entries;
        entries = new ArrayList<>();
        // Throws XmlPullParserException unless the parser is on a "repeat" start tag.
        parser.require(XmlPullParser.START_TAG, ns, "repeat");

        // Every start tag up to the end of the document is read as an entry.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            entries.add(this.readRadio(parser));
        }

        return entries;
    }

    public Radio readRadio(XmlPullParser parser) throws IOException, XmlPullParserException {
        String author = null;
        String streamUrl = null;
        int id = 0;
        int sampleRate = 0;

        // Reads from the entry start tag up to its end tag; id counts the ref tags seen.
        parser.require(XmlPullParser.START_TAG, ns, "entry");
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("entry"))) {
            // With two ref tags in one entry, id ends at 2 and streamUrl holds the href of the
            // last one.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("ref")) {
                streamUrl = parser.getAttributeValue(ns, "href");
                parser.next();
                id++;
            } else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Author")) {
                parser.next();

                author = parser.getText();
            }
            parser.nextTag();
        }
        return new Radio(id, author, streamUrl, sampleRate);
    }
}
