/* Stands in for the Alrania SDK, which can't be had: a named, typed value. */
package org.alrania.plugin.sdk;

public class DataElement<T> {
	private final String name;
	private final T value;

	DataElement(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public T getValue() {
		return value;
	}
}
