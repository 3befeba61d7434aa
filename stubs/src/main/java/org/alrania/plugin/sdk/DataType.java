/* Stands in for the Alrania SDK, which can't be had: a data element's type, which turns the element's text into its value. */
package org.alrania.plugin.sdk;

import java.util.function.Function;

public final class DataType<T> {
	public static final DataType<String> STRING = new DataType<>(text -> text);
	public static final DataType<Boolean> BOOLEAN = new DataType<>(text -> {
		if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
			throw new IllegalArgumentException();
		return Boolean.valueOf(text);
	});
	public static final DataType<Integer> INTEGER = new DataType<>(Integer::valueOf);

	private final Function<String, T> parser;

	private DataType(Function<String, T> parser) {
		this.parser = parser;
	}

	T parse(String name, String text) {
		try {
			return parser.apply(text);
		} catch (IllegalArgumentException e) {
			throw new InvalidValueException("The data element " + name + " has an invalid value: " + text);
		}
	}
}
