// Stands in for ksoap2's org.ksoap2.serialization.SoapPrimitive (not served): a simple value of an answer, kept as its text.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private String value;

	/**
	 * No namespace or name, unlike ksoap2.
	 */
	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
