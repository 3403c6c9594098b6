/*
 * Converts messages between their XML form and protobuf binary bytes, in both directions. Each
 * public entry point builds a ProtobufConfig from the context to get its logger, loads the
 * descriptors, and then resolves a message type. toNative merges the XML into a DynamicMessage
 * builder and serializes the result. toXML parses the bytes against the resolved descriptor into a
 * DOM document, or falls back to autodetection when no type resolves. ProtobufException is
 * rewrapped as CustomConversionException, while runtime exceptions are logged and rethrown
 * unchanged.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.api.message.CustomConversionException;
import com.ellelia.api.message.DefaultNativeMessage;
import com.ellelia.api.message.DefaultXMLMessage;
import com.ellelia.api.message.IConversionContext;
import com.ellelia.api.message.ICustomXMLConverter;
import com.ellelia.api.message.IMessageType;
import com.ellelia.api.message.INativeMessage;
import com.ellelia.api.message.IXMLMessage;
import com.ellelia.soavirt.messages.protobuf.desc.ProtobufDescriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DynamicMessage;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class ProtobufConverter implements ICustomXMLConverter {

  @Override
  public INativeMessage toNative(IXMLMessage xmlMessage, IConversionContext context) throws CustomConversionException {
    ProtobufConfig protobufConfig = new ProtobufConfig(context.getConfiguration());
    Logger logger = protobufConfig.getLogger();
    try {
      // Runs before any descriptor lookup or extension-registry use in this method.
      ProtobufDescriptors.loadDescriptors(logger);
      // A type carried by the XML message itself wins, and only when it is null is the message's
      // type name resolved through the configuration.
      IMessageType messageType = UProtobuf.getMessageType(xmlMessage);
      if (messageType == null) {
        messageType = UProtobuf.getMessageXmlType(xmlMessage.getMessageType(), protobufConfig);
      }
      if (messageType != null) {
        logger.debug("Finding message definition for toNative.");

        Descriptors.Descriptor descriptor = UProtobuf.getDescriptor(logger, messageType);
        DynamicMessage.Builder b = DynamicMessage.newBuilder(descriptor);
        XMLStreamReader reader = null;
        try {
          String xml = xmlMessage.getString();
          logger.debug("Converting xml to native: {}", xml);
          reader = UXml.createXMLStreamReader(new StringReader(xml));
          // The extension registry lets the merge recognise extension fields, and a failure of any
          // kind here is logged and wrapped as CustomConversionException.
          XmlFormat.merge(reader, ProtobufDescriptors.getExtensionRegistry(), b);
        } catch (Exception e) {
          logger.error("Error parsing protobuf XML message.", e);
          throw new CustomConversionException(e);
        } finally {
          // The reader is null when creating it failed, and a close error is ignored so it cannot
          // replace the parse result or the parse exception.
          if (reader != null) {
            try {
              reader.close();
            } catch (XMLStreamException e) {
              //ignore me
            }
          }
        }
        // Serialized into memory, and the resolved type travels with the bytes in the returned
        // native message.
        DynamicMessage message = b.build();
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        try {

          logger.debug("DynamicMessage builder building message.");
          message.writeTo(bstream);
          return new DefaultNativeMessage(bstream.toByteArray(), null, messageType);
        } catch (IOException e) {
          logger.error("Error writing protobuf message to byte stream.", e);
          throw new CustomConversionException(e);
        }
      } else {
        logger.debug("Missing message type information to serialize protobuf message");
        throw new CustomConversionException("Missing message type information to serialize protobuf message");
      }
    } catch (ProtobufException e) {
      // Only the message and cause are carried over, so the ProtobufException itself is not in the
      // new exception's cause chain.
      throw new CustomConversionException(e.getMessage(), e.getCause());
    } catch (RuntimeException e) {
      // Runtime failures are not wrapped; they are logged here and propagate to the caller as they
      // are.
      logger.error("protobuf runtime exception: {}", e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public IXMLMessage toXML(INativeMessage nativeMessage, IConversionContext context) throws CustomConversionException {
    ProtobufConfig protobufConfig = new ProtobufConfig(context.getConfiguration());
    Logger logger = protobufConfig.getLogger();
    try {
      ProtobufDescriptors.loadDescriptors(logger);
      // The type comes only from the native message's type name resolved through the
      // configuration, unlike toNative, which first checks a type carried by the message.
      IMessageType messageType = UProtobuf.getNativeMessageType(nativeMessage.getMessageType(), protobufConfig);
      if (messageType != null) {          //first try specified message type
        return toXML(nativeMessage, messageType, logger, protobufConfig);
      } else {  //just try autodetecting last ditch effort
        return UProtobuf.getAutoDetect(logger, nativeMessage);
      }
    } catch (ProtobufException e) {
      throw new CustomConversionException(e.getMessage(), e.getCause());
    } catch (RuntimeException e) {
      logger.error("protobuf runtime exception: {}", e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Parses the bytes against the descriptor of the given type, with extensions, then builds a DOM
   * document labelled UTF-8 and tagged with the same type. Malformed bytes surface as an
   * IOException, which is wrapped.
   */
  private static IXMLMessage toXML(
      INativeMessage nativeMessage, IMessageType messageType, Logger logger, ProtobufConfig protobufConfig)
      throws ProtobufException, CustomConversionException {
    logger.debug("Finding message definition for toXML.");

    Descriptors.Descriptor descriptor = UProtobuf.getDescriptor(logger, messageType);
    DynamicMessage m = null;
    try {
      logger.debug("Building message for definition.");
      m = DynamicMessage.parseFrom(descriptor,
          new ByteArrayInputStream(nativeMessage.getBytes()), ProtobufDescriptors.getExtensionRegistry());
    } catch (IOException e) {
      logger.error("Error parsing from input stream.", e);
      throw new CustomConversionException(e);
    }
    logger.debug("Converting message to xml.");
    Document doc = XmlFormat.buildDocument(m);
    logToXMLResult(logger, doc);
    return new DefaultXMLMessage(doc, StandardCharsets.UTF_8.name(), messageType);
  }

  /**
   * Serializing the document only for logging, so it is skipped unless debug is on. A write
   * failure is logged and swallowed, so the converted message is still returned.
   */
  private static void logToXMLResult(Logger logger, Document doc) {
    if (!logger.isDebugEnabled()) {
      return;
    }
    try {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        UXml.writeDocumentToStream(doc, baos);
        logger.debug("toXML message: {}", baos.toString(StandardCharsets.UTF_8));
      }
    } catch (TransformerException | IOException e) {
      logger.error("failed to log XML", e);
    }
  }
}
