/* Stands in for the Alrania SDK, which can't be had: the data elements of a run, held as text
 * and turned into the asked type by get. */
package org.alrania.plugin.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataElements {
	private final Map<String, String> values = new HashMap<>();
	private final List<DataElement<?>> added = new ArrayList<>();

	public DataElements(Map<?, ?> text) {
		text.forEach((name, value) -> values.put(name.toString(), value.toString()));
	}

	/** Returns null when the element is absent. */
	public <T> DataElement<T> get(String name, DataType<T> type) {
		String text = values.get(name);
		return text == null ? null : new DataElement<>(name, type.parse(name, text));
	}

	public void add(DataElement<?> element) {
		added.add(element);
		values.put(element.getName(), String.valueOf(element.getValue()));
	}

	/** The elements that the plug-in added, in order. */
	public List<DataElement<?>> getAdded() {
		return added;
	}
}
