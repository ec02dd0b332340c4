package com.sylavik.eoim;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Baixa i llegeix els XML del servidor de l'escola (comunicats, agenda i missatges).
 */
public class XMLParser {

    /**
     * Returns the body with each byte as one char (ISO-8859-1), because the callers decode it
     * again with new String(xml.getBytes("ISO-8859-1")). A failed load returns "".
     */
    public String getXmlFromUrl(String url) {
        try {
            return new String(ServiceHandler.descarrega(url), "ISO-8859-1");
        } catch (IOException e) {
            Log.e("XMLParser", "Error a la crida " + url, e);
            return "";
        }
    }

    /**
     * Never null: XML that does not parse, such as the "" of a failed load, gives an empty
     * Document, so the list shows empty.
     */
    public Document getDomElement(String xml) {
        DocumentBuilder db;
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        try {
            return db.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            Log.e("XMLParser", "XML no vàlid: " + e.getMessage());
            return db.newDocument();
        }
    }

    /**
     * The text of item's first element named tag, or "" when it has none.
     */
    public String getValue(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0) {
            return "";
        }
        return n.item(0).getTextContent();
    }
}
