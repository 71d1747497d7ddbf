/*
 * SAX handler that collects, for each element named tagName, a map from each child element's name
 * to its text. It files that map in the result under every attribute value met while the element
 * is open. startElement opens entries and sets the key for the text that follows, characters
 * stores the text, and endElement clears the key and closes the entry.
 */
package com.galberex.hp.xml;

import com.galberex.hp.util.AppUtil;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMapHandler extends DefaultHandler {
  /**
   * Null outside a tagName element, so text there is not stored.
   */
  private HashMap<String, String> currentEntry = null;

  private HashMap<String, HashMap<String, String>> resultMap = null;
  String currentElement = null;

  String currentText = null;
  String tagName = null;

  public XmlMapHandler(String tagName) {
    super();
    this.tagName = tagName;
  }

  public HashMap<String, HashMap<String, String>> getResultMap() {
    return this.resultMap;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.currentElement != null && this.currentEntry != null) {
      // The parser may hand an element's text over in several chunks; they are joined until the
      // element ends, and the entry holds the text read so far.
      this.currentText = (this.currentText == null ? "" : this.currentText) + new String(ch, start, length);
      // The replacement is made on this copy, so currentText keeps the raw text and a later chunk
      // overwrites the stored value.
      String text = this.currentText;

      // replace known truncated time zone names with their full text
      if (text.equals("中部非洲标")) {
        text = "中部非洲标准时间(哈拉雷)";
      } else if (text.equals("香") && !AppUtil.isTraditionalChineseLocale()) {
        text = "香港时间(香港)";
      } else if (text.equals("香") && AppUtil.isTraditionalChineseLocale()) {
         text = "香港時間(香港)";
        }

      if (!text.trim().equals("") && !text.trim().equals("\n")) {
        this.currentEntry.put(this.currentElement, text);
      }
    }
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    this.currentElement = null;
    this.currentText = null;
    if (qName.equals(this.tagName)) {
      this.currentEntry = null;
    }
  }

  @Override
  public void startDocument() {
    this.resultMap = new HashMap<String, HashMap<String, String>>();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (qName.equals(this.tagName)) {
      this.currentEntry = new HashMap<String, String>();
    }
    if (attributes != null) {
      if (resultMap != null) {
        for (int i = 0; i < attributes.getLength(); i++) {
          // Every attribute value of every element, nested ones included, becomes a key to the
          // current entry, or to null outside one; a repeated value replaces the earlier mapping.
          resultMap.put(attributes.getValue(i), this.currentEntry);
        }
      }
    }
    // This names the key for the text that follows.
    this.currentElement = qName;
    this.currentText = null;
  }

}
