/* Stands in for the Alrania SDK, which can't be had: thrown when a data element's text is no valid value of the asked type. */
package org.alrania.plugin.sdk;

public class InvalidValueException extends RuntimeException {
	public InvalidValueException(String message) {
		super(message);
	}
}
