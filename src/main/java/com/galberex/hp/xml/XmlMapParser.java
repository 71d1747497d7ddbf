package com.galberex.hp.xml;

import com.galberex.hp.util.Logger;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlMapParser {
  /**
   * Returns null if setup or parsing throws, because resultMap is assigned only after a full
   * parse.
   */
  public static HashMap<String, HashMap<String, String>> parse(InputStream is, String tagName) {

    HashMap<String, HashMap<String, String>> resultMap = null;
    try {
      // Create a new instance
      SAXParser saxparser;
      // setFeature throws on parsers that do not support these features. That aborts the parse and
      // yields null.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxparser = factory.newSAXParser();

      // Specify the event handler
      XmlMapHandler xmlMapHandler = new XmlMapHandler(tagName);

      // Parse the xml-data from the stream
      saxparser.parse(is, xmlMapHandler);
      // Parsing has finished.

      // Get our data back from our xmlMapHandler instance
      resultMap = xmlMapHandler.getResultMap();

    } catch (Exception e) {
      Logger.printThrowable("XMLParseHelper", e);
    }
    return resultMap;
  }
}
