// Stands in for ksoap2's org.ksoap2.SoapFault (not served): a SOAP Fault answered by the server.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public String faultcode;
	public String faultstring;
	public String faultactor;

	/**
	 * No detail element is kept, unlike ksoap2's SoapFault.
	 */
	public SoapFault(String faultcode, String faultstring, String faultactor) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
		this.faultactor = faultactor;
	}

	@Override
	public String getMessage() {
		return faultstring;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '"
				+ faultstring + "' faultactor: '" + faultactor + "'";
	}
}
