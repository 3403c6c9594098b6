package com.ellelia.api.message;

import java.net.URI;

/**
 * Writes the XML schema of a message type and gives its location.
 */
public interface ISchemaGenerator {
	URI generateSchema(IMessageType type, ICustomXMLConverterConfiguration config);
}
