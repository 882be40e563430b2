package edu.melnerix.eviada.shared.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers for building, reading and writing DOM documents with the JDK's XML APIs.
 * A null namespace gives plain elements with no prefix.
 */
public final class DOMUtilities {

	/** xs:dateTime without a time zone, as in "2006-06-18T00:00:00". */
	private static final String XML_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	private DOMUtilities() {
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/** Creates a document whose root element has the given namespace and qualified name. */
	public static Document createDom(String namespace, String rootName) {
		try {
			Document document = newDocumentBuilder().newDocument();
			document.appendChild(createElement(document, namespace, rootName));
			return document;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Element createElement(Document document, String namespace, String name) {
		return namespace == null ? document.createElement(name) : document.createElementNS(namespace, name);
	}

	/** Appends a new, empty element to the parent and returns it. */
	public static Element addElement(Document document, Element parent, String namespace, String name) {
		Element element = createElement(document, namespace, name);
		parent.appendChild(element);
		return element;
	}

	/** Appends a new element holding the text to the parent and returns it. */
	public static Element addElement(Document document, Element parent, String namespace, String name, String text) {
		Element element = addElement(document, parent, namespace, name);
		element.appendChild(document.createTextNode(text));
		return element;
	}

	public static void addAttribute(Document document, Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	public static Document readDocumentFromXMLStream(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(stream);
	}

	private static void transform(Document document, Result result) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), result);
	}

	public static void writeFileFromDom(Document document, File file) throws TransformerException {
		transform(document, new StreamResult(file));
	}

	public static String getStringFromDom(Document document) throws TransformerException {
		StringWriter writer = new StringWriter();
		transform(document, new StreamResult(writer));
		return writer.toString();
	}

	private static boolean hasName(Node n, String name) {
		return n instanceof Element && (name.equals(n.getNodeName()) || name.equals(n.getLocalName()));
	}

	/** @return the first child element with the name, or null if there is none */
	public static Element getFirstChildWithName(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (hasName(n, name)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** @return the text of the first child element with the name, or null if there is none */
	public static String getValueOfFirstChildWithName(Element parent, String name) {
		Element child = getFirstChildWithName(parent, name);
		return child == null ? null : getValue(child);
	}

	/** @return the text of every child element with the name, in document order */
	public static List<String> getValueOfChildrenWithName(Element parent, String name) {
		List<String> values = new ArrayList<String>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (hasName(n, name)) {
				values.add(getValue((Element) n));
			}
		}
		return values;
	}

	public static String getValue(Element element) {
		return element.getTextContent();
	}

	/** @return the date of an xs:dateTime without a zone, or null for null */
	public static Date parseXMLDateTime(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(XML_DATE_TIME_PATTERN).parse(value.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException(value, e);
		}
	}

	public static String formatXMLDateTime(Date date) {
		return new SimpleDateFormat(XML_DATE_TIME_PATTERN).format(date);
	}
}
