package com.ellelia.api.message;

/**
 * What the host hands a converter for one conversion.
 */
public interface IConversionContext {
	ICustomXMLConverterConfiguration getConfiguration();
}
