// Stands in for ksoap2's org.ksoap2.SoapEnvelope (not served): the namespaces of an envelope.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

	public String xsd = XSD;
	public String enc = ENC;

	/**
	 * version is ignored; ksoap2 picks namespaces by it.
	 */
	public SoapEnvelope(int version) {
	}
}
