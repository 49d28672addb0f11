// Stands in for ksoap2's org.ksoap2.serialization.SoapObject (not served): a named structure of ordered, named properties.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	String namespace;
	private String name;
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Only the name and value are kept here; ksoap2 also wraps each property in a PropertyInfo
	 * whose type comes from the value's class.
	 */
	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public String getName() {
		return name;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public boolean hasProperty(String name) {
		return names.indexOf(name) != -1;
	}

	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index == -1) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
