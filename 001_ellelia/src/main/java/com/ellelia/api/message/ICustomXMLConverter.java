package com.ellelia.api.message;

/**
 * Converts messages between their native form and XML.
 */
public interface ICustomXMLConverter {
	INativeMessage toNative(IXMLMessage xmlMessage, IConversionContext context) throws CustomConversionException;

	IXMLMessage toXML(INativeMessage nativeMessage, IConversionContext context) throws CustomConversionException;
}
