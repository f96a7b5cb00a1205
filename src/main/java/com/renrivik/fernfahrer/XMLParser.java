package com.renrivik.fernfahrer;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the server's XML answers.
 */
public class XMLParser {

    /**
     * Parses an answer into a DOM document; null when it is not well-formed.
     */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            return db.parse(is);
        } catch (Exception e) {
            Log.e(CommonData.TAG, "XML: " + e);
            return null;
        }
    }

    /**
     * Text of the first element named str below item, or "" when there is none.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        if (n.getLength() == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }
}
