package com.ellelia.api.message;

/**
 * The settings of a message converter.
 */
public interface ICustomXMLConverterConfiguration {
	String getString(String key);
}
