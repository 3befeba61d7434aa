/* Stands in for the Alrania SDK, which can't be had: makes the data elements that a plug-in adds. */
package org.alrania.plugin.sdk;

public final class DataElementFactory {
	public static <T> DataElement<T> newDataElement(String name, DataType<T> type, T value) {
		return new DataElement<>(name, value);
	}
}
