/*
 * Two stateless helpers: one tests for a null or empty string, and one parses XML, turning parse
 * failures into null.
 */
package com.motorola.contextual.fw.util;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Util {

    private static final String TAG = Util.class.getSimpleName();

    /** true for null or empty. */
    public static boolean isNull(String value) {
        return value == null || value.length() == 0;
    }

    /** The DOM of an XML string, null when it won't parse. */
    public static Document getParsedDoc(String xml) {
        try {
            // A new default factory is made on each call. A null xml makes StringReader throw
            // before the catch can apply.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e(TAG, "Unable to parse XML " + e.getMessage());
            return null;
        }
    }
}
