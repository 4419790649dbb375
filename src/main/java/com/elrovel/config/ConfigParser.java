/*
 * Builds an in-memory tree of XmlTag objects from an XML input with a SAX parser. The inner
 * handler keeps a stack of open elements and a current tag: each start element becomes a child of
 * the current tag and then the new current tag, and each end element pops the stack back to the
 * parent. The first element seen becomes the root, read back through getRootTag after parse.
 * Parser errors are logged and swallowed, so the root may be null or hold a partial tree.
 */
package com.elrovel.config;

import android.util.Log;

import com.elrovel.xml.XmlAttribute;
import com.elrovel.xml.XmlTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigParser {

	private List<XmlTag> stack = new ArrayList<XmlTag>();
	private XmlTag tag;
	private XmlTag rootTag;
	private StringBuilder tagContent;  
	
	public void parse(InputSource input) {
    
        SAXParserFactory factory;
       
        try {
        	factory = SAXParserFactory.newInstance();
        	// Namespace awareness makes the reader fill localName, which is what startElement
        	// stores as each tag's name.
        	factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(new TagHandler());
           	reader.parse(input);
        } catch (ParserConfigurationException e) {
        	Log.e("SAX XML", "sax parse error", e);
        } catch (SAXException e) {
        	Log.e("SAX XML", "sax error", e);
        }catch (IOException e)
        {
			Log.e("SAX XML", "sax parse io error", e);
		}              
    }

	class TagHandler extends DefaultHandler {

        @Override
        public void startDocument() throws SAXException {

        }

        @Override
        public void endDocument() throws SAXException {
        }

        /** Gets be called on opening tags like:
         * <tag>
         * Can provide attribute(s), when xml was like:
         * <tag attribute="attributeValue">*/
        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
        	XmlTag tag = new XmlTag();
        	tag.setName(localName);
        	for (int i=0; i<atts.getLength(); i++ ) {
        		tag.addAttribute(new XmlAttribute(atts.getLocalName(i), atts.getValue(i)));
        	}
        	
        	if (rootTag == null) {
        		rootTag = tag;
        	}
        	stack.add(tag);
           	if (ConfigParser.this.tag != null) {
        		ConfigParser.this.tag.addTag(tag);
        	}
        	
        	ConfigParser.this.tag = tag;
        	// Starting a child discards any text buffered for its parent, so only elements with no
        	// child elements end up with content.
        	tagContent = new StringBuilder();
        }

        /** Gets be called on closing tags like:
         * </tag> */
        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
        	// The buffer is null when a child element has just closed, so a parent's closing tag
        	// never sets content. Example: for element a holding text x, then child b holding y,
        	// then text z, b gets "y" and a gets nothing.
        	if (tagContent != null) {
        		tag.setContent(tagContent.toString());
        	}
           	tagContent = null;
           	if (stack.size() > 0) {
	           	stack.remove(stack.size()-1);
	           	if (stack.size() > 0) {
	           		tag = stack.get(stack.size()-1);
	           	}
           	}
        }


        @Override
        public void characters(char ch[], int start, int length) {
        	if (tagContent != null) {
        		String chars = new String(ch, start, length);
        		tagContent.append(chars);
        	}

        }
       
    }

	public XmlTag getRootTag() {
		return rootTag;
	}

}
