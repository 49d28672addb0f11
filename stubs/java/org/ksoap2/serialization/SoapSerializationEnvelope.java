// Stands in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (not served): writes a SoapObject's request envelope and reads the answer (SoapObject, Integer for xsd:int, SoapPrimitive, or SoapFault).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	private Object bodyOut;
	private Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The first value of the answer's body element; the fault when the server answered one.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject body = (SoapObject) bodyIn;
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	/**
	 * Writes the request envelope around the output object, .NET style (the app always sets dotNet):
	 * untyped values in the request's namespace. The previous answer is dropped.
	 */
	public void write(Writer w) throws IOException {
		bodyIn = null;
		SoapObject request = (SoapObject) bodyOut;
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.write("<v:Envelope xmlns:v=\"" + ENV + "\" xmlns:i=\"" + XSI + "\"><v:Header /><v:Body>");
		w.write("<" + request.getName() + " xmlns=\"" + request.namespace + "\">");
		writeProperties(w, request);
		w.write("</" + request.getName() + ">");
		w.write("</v:Body></v:Envelope>");
	}

	private static void writeProperties(Writer w, SoapObject object) throws IOException {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.names.get(i);
			Object value = object.getProperty(i);
			if (value == null) {
				w.write("<" + name + " i:nil=\"true\" />");
			} else if (value instanceof SoapObject) {
				w.write("<" + name + ">");
				writeProperties(w, (SoapObject) value);
				w.write("</" + name + ">");
			} else {
				w.write("<" + name + ">" + escape(value.toString()) + "</" + name + ">");
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Reads the answer envelope. The body's element becomes the SoapObject whose first value
	 * getResponse gives; a Fault is kept and thrown.
	 */
	public void parse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("not a SOAP answer: " + e.getMessage());
		}
		Element body = firstChild(root, "Body");
		Element result = body == null ? null : firstChild(body, null);
		if (result == null) {
			throw new IOException("SOAP answer without a body");
		}
		if ("Fault".equals(result.getLocalName())) {
			SoapFault fault = new SoapFault(childText(result, "faultcode"),
					childText(result, "faultstring"), childText(result, "faultactor"));
			bodyIn = fault;
			// Throws here, unlike ksoap2, whose parse only keeps the fault for getResponse to
			// throw.
			throw fault;
		}
		bodyIn = read(result);
	}

	/**
	 * href references to multiRef elements stay unresolved, unlike ksoap2, which follows them.
	 */
	private Object read(Element e) {
		if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		String type = e.getAttributeNS(XSI, "type");
		String typeNamespace = null;
		String typeName = type;
		int colon = type.indexOf(':');
		if (colon != -1) {
			typeNamespace = e.lookupNamespaceURI(type.substring(0, colon));
			typeName = type.substring(colon + 1);
		}
		boolean structure = firstChild(e, null) != null
				|| e.hasAttributeNS(enc, "arrayType")
				|| (type.length() > 0 && !xsd.equals(typeNamespace));
		if (structure) {
			SoapObject object = new SoapObject(e.getNamespaceURI(), e.getLocalName());
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					object.addProperty(n.getLocalName(), read((Element) n));
				}
			}
			return object;
		}
		String text = e.getTextContent();
		if (xsd.equals(typeNamespace) && "int".equals(typeName)) {
			return Integer.valueOf(text.trim());
		}
		return new SoapPrimitive(text);
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element
					&& (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		Element e = firstChild(parent, localName);
		return e == null ? null : e.getTextContent();
	}
}
