/*
 * Links message types to the protobuf descriptors that ProtobufDescriptors has loaded. It resolves
 * a type id to a descriptor, names the type of an XML message from its root element, takes the
 * type from the given one or from the settings, and detects the type of raw bytes by trial
 * parsing. The loaded types are gathered again on each lookup, in load order, and that order
 * decides which type wins when several match.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.api.message.CustomConversionException;
import com.ellelia.api.message.DefaultXMLMessage;
import com.ellelia.api.message.IMessageType;
import com.ellelia.api.message.INativeMessage;
import com.ellelia.api.message.IXMLMessage;
import com.ellelia.soavirt.messages.protobuf.desc.ProtobufDescriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DynamicMessage;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.InvalidProtocolBufferException;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Message;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Finds the message type of a conversion among the loaded descriptors. Type ids are
 * "package:Message", as ProtobufMessageType makes them.
 */
public final class UProtobuf {

  private UProtobuf() {
  }

  public static Descriptors.Descriptor getDescriptor(Logger logger, IMessageType type) throws ProtobufException {
    String id = type.getId();
    // The id is split at the first colon: "a.b:Outer" gives package "a.b" and message "Outer", and
    // any later colon stays in the message part.
    int colon = id.indexOf(':');
    if (colon < 0) {
      String msg = "Message type id is not of the form package:Message: " + id;
      logger.debug(msg);
      throw new ProtobufException(msg);
    }
    return ProtobufDescriptors.getDescriptor(logger, id.substring(0, colon), id.substring(colon + 1));
  }

  /**
   * The type named by the XML's root element, or null when it names no loaded message.
   */
  public static IMessageType getMessageType(IXMLMessage xmlMessage) throws CustomConversionException {
    String namespace;
    String name;
    XMLStreamReader reader = null;
    try {
      // Only the root start tag is read, so content after it is never examined here.
      reader = UXml.createXMLStreamReader(new StringReader(xmlMessage.getString()));
      reader.nextTag();
      namespace = reader.getNamespaceURI();
      name = reader.getLocalName();
    } catch (XMLStreamException e) {
      throw new CustomConversionException(e);
    } finally {
      // The reader is closed whether or not reading failed, and a failure to close is ignored.
      if (reader != null) {
        try {
          reader.close();
        } catch (XMLStreamException e) {
          //ignore me
        }
      }
    }
    for (Map.Entry<Descriptors.Descriptor, String> entry : getLoadedMessageTypes().entrySet()) {
      Descriptors.Descriptor messageType = entry.getKey();
      // Both the simple name and the namespace that UXmlFormat derives for the descriptor must
      // match; the first such type in load order is returned with its package.
      if (messageType.getName().equals(name) && UXmlFormat.getNamespace(messageType).equals(namespace)) {
        return new ProtobufMessageType(entry.getValue(), name);
      }
    }
    return null;
  }

  public static IMessageType getMessageXmlType(IMessageType messageType, ProtobufConfig config) {
    return getGivenOrConfiguredType(messageType, config);
  }

  public static IMessageType getNativeMessageType(IMessageType messageType, ProtobufConfig config) {
    return getGivenOrConfiguredType(messageType, config);
  }

  private static IMessageType getGivenOrConfiguredType(IMessageType messageType, ProtobufConfig config) {
    // A given type always wins; otherwise both the package and the message settings are needed,
    // and if either is missing the result is null.
    if (messageType != null) {
      return messageType;
    }
    String pkg = config.getPackage();
    String message = config.getMessage();
    return (pkg != null && message != null) ? new ProtobufMessageType(pkg, message) : null;
  }

  /**
   * Tries the loaded message types in turn and converts the bytes with the first one that parses
   * them leaving no unknown field, nested messages included.
   */
  public static IXMLMessage getAutoDetect(Logger logger, INativeMessage nativeMessage) throws ProtobufException {
    logger.debug("No message type given, detecting it.");
    // A parse failure just moves on to the next type; bytes of another type may still parse with
    // unknown fields, which is why isAllKnown has to confirm the match.
    for (Map.Entry<Descriptors.Descriptor, String> entry : getLoadedMessageTypes().entrySet()) {
      Descriptors.Descriptor descriptor = entry.getKey();
      DynamicMessage message;
      try {
        message = DynamicMessage.parseFrom(descriptor, nativeMessage.getBytes(),
            ProtobufDescriptors.getExtensionRegistry());
      } catch (InvalidProtocolBufferException e) {
        continue;
      }
      // Empty bytes parse as a default message with no fields, so they match whichever type was
      // loaded first.
      if (isAllKnown(message)) {
        logger.debug("Detected message type: {}", descriptor.getFullName());
        return new DefaultXMLMessage(XmlFormat.buildDocument(message), StandardCharsets.UTF_8.name(),
            new ProtobufMessageType(entry.getValue(), descriptor.getName()));
      }
    }
    String msg = "No loaded message type matches the message; set the package and message settings.";
    logger.debug(msg);
    throw new ProtobufException(msg);
  }

  /**
   * The top-level message types of the loaded files, in load order, each with its package.
   */
  private static Map<Descriptors.Descriptor, String> getLoadedMessageTypes() {
    // Insertion order is kept; a descriptor met again under a second package keeps its first
    // position but takes the later package.
    Map<Descriptors.Descriptor, String> types = new LinkedHashMap<>();
    for (Map.Entry<String, List<Descriptors.FileDescriptor>> entry : ProtobufDescriptors.getDescriptors()) {
      for (Descriptors.FileDescriptor file : entry.getValue()) {
        // Only top-level types are listed, so a nested message type is never detected, nor matched
        // by root element, on its own.
        for (Descriptors.Descriptor messageType : file.getMessageTypes()) {
          types.put(messageType, entry.getKey());
        }
      }
    }
    return types;
  }

  private static boolean isAllKnown(Message message) {
    if (!message.getUnknownFields().asMap().isEmpty()) {
      return false;
    }
    for (Map.Entry<Descriptors.FieldDescriptor, Object> entry : message.getAllFields().entrySet()) {
      Descriptors.FieldDescriptor field = entry.getKey();
      // Only message-typed fields are descended into, one value at a time, so an unknown field at
      // any depth rejects the type; scalar fields need no check.
      if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
        for (Object value : XmlFormat.getValues(field, entry.getValue())) {
          if (!isAllKnown((Message) value)) {
            return false;
          }
        }
      }
    }
    return true;
  }
}
