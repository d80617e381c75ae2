/*
 * Parses an XML string into a DOM and turns every test element under the root into a TestEntry.
 * Each direct child of a test element is matched by node name, and its text content fills the
 * matching field, with the two speeds and the distance parsed as doubles. The parser is set to
 * refuse DOCTYPE declarations where supported. Any parse failure is logged and yields null rather
 * than a list, so callers must check for null; a document with no test elements yields an empty
 * list.
 */
package de.lorbenor.dynometer.xml;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReadXml {

    public final static String LOG_TAG = ReadXml.class.getSimpleName();

    public static List<TestEntry> readTestXML(String xmlString){
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // keep external entities out of the parsed document
        dbf.setExpandEntityReferences(false);
        try {
            // When the parser supports this feature, a document containing a DOCTYPE fails to
            // parse and the method returns null; if unsupported, only a warning is logged and
            // parsing goes on.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.w(LOG_TAG, "DOCTYPE protection unavailable: " + e.getMessage());
        }
        Document document;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xmlString));
            document = db.parse(inputSource);
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
            return null;
        }

        // getElementsByTagName matches test elements at any depth below the root, in document
        // order.
        NodeList xmlNodes = document.getDocumentElement().getElementsByTagName("test");
        List<TestEntry> testEntries = new ArrayList<>();

        for (int i = 0; i < xmlNodes.getLength(); i++){
            NodeList xmlChildNodes = xmlNodes.item(i).getChildNodes();

            TestEntry entry = new TestEntry();

            for (int j = 0; j < xmlChildNodes.getLength(); j++){
                Node childNode = xmlChildNodes.item(j);

                String value = childNode.getTextContent();
                String name = childNode.getNodeName();

                // Whitespace text nodes and unknown child names match no case and are ignored; a
                // repeated child overwrites the earlier value, and a missing one leaves the field
                // at null or 0.0.
                switch (name){
                    case "id":
                        entry.setId(value);
                        break;
                    case "name":
                        entry.setName(value);
                        break;
                    case "type":
                        entry.setType(value);
                        break;
                    case "startSpeed":
                        // parseDouble trims surrounding whitespace but throws
                        // NumberFormatException on non-numeric text, which is not caught here.
                        entry.setStartSpeed(Double.parseDouble(value));
                        break;
                    case "endSpeed":
                        entry.setEndSpeed(Double.parseDouble(value));
                        break;
                    case "distance":
                        // The distance element fills the end distance, not the start distance.
                        entry.setEndDistance(Double.parseDouble(value));
                        break;
                }
            }
            testEntries.add(entry);
        }

        return testEntries;
    }
}
