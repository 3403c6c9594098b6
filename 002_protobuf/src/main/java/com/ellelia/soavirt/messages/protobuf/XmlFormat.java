package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.ByteString;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.ExtensionRegistry;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Message;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML form of protobuf messages that ProtobufXsd describes. The root element is named after the
 * message, in the message's namespace. Each set field is an element named after the field, in the
 * namespace of the schema that declares it, once per value of a repeated field. Enums are written
 * by name, bytes in Base64, and numbers in XSD's lexical forms. Each extension value is an
 * "extension" element whose xsi:type names the extension's schema type.
 */
public final class XmlFormat {

  private static final String EXTENSION = "extension";

  private static final String TYPE = "type";

  private XmlFormat() {
  }

  public static Document buildDocument(Message message) {
    Document doc = UXml.newDocument();
    Descriptors.Descriptor type = message.getDescriptorForType();
    String namespace = UXmlFormat.getNamespace(type.getFile());
    Element root = doc.createElementNS(UXmlFormat.getNamespace(type), "msg:" + type.getName());
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:msg", UXmlFormat.getNamespace(type));
    // The fields' namespace is the default one, so only fields of other packages declare theirs.
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, namespace);
    doc.appendChild(root);
    appendFields(root, message, namespace);
    return doc;
  }

  /**
   * Fields come in declaration order, the order of the schema's sequence, then the extensions.
   */
  private static void appendFields(Element parent, Message message, String namespace) {
    for (Descriptors.FieldDescriptor field : message.getDescriptorForType().getFields()) {
      if (field.isRepeated() || message.hasField(field)) {
        for (Object value : getValues(field, message.getField(field))) {
          appendValue(parent, namespace, field, value);
        }
      }
    }
    for (Map.Entry<Descriptors.FieldDescriptor, Object> entry : message.getAllFields().entrySet()) {
      Descriptors.FieldDescriptor extension = entry.getKey();
      if (extension.isExtension()) {
        // The extension's own fields are declared in the schema of the extension's package.
        String extensionNamespace = UXmlFormat.getNamespace(extension.getFile());
        for (Object value : getValues(extension, entry.getValue())) {
          Element element = parent.getOwnerDocument().createElementNS(namespace, EXTENSION);
          element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi",
              XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
          element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ext", extensionNamespace);
          element.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:" + TYPE,
              "ext:" + UXmlFormat.getSchemaTypeName(extension));
          parent.appendChild(element);
          if (extension.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
            appendFields(element, (Message) value, extensionNamespace);
          } else {
            appendValue(element, extensionNamespace, extension, value);
          }
        }
      }
    }
  }

  /**
   * The values of a field, one for a field that is not repeated.
   */
  static List<?> getValues(Descriptors.FieldDescriptor field, Object value) {
    return field.isRepeated() ? (List<?>) value : List.of(value);
  }

  private static void appendValue(Element parent, String namespace, Descriptors.FieldDescriptor field,
      Object value) {
    Element element = parent.getOwnerDocument().createElementNS(namespace, field.getName());
    parent.appendChild(element);
    if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
      Message message = (Message) value;
      appendFields(element, message, UXmlFormat.getNamespace(message.getDescriptorForType().getFile()));
      return;
    }
    element.setTextContent(toText(field, value));
  }

  /**
   * The XML text of a value of a field that is not a message.
   */
  static String toText(Descriptors.FieldDescriptor field, Object value) {
    String text;
    switch (field.getType()) {
      case UINT32:
      case FIXED32:
        text = Integer.toUnsignedString((Integer) value);
        break;
      case UINT64:
      case FIXED64:
        text = Long.toUnsignedString((Long) value);
        break;
      case FLOAT:
      case DOUBLE:
        double number = ((Number) value).doubleValue();
        text = Double.isInfinite(number) ? (number > 0 ? "INF" : "-INF") : value.toString();
        break;
      case BYTES:
        text = Base64.getEncoder().encodeToString(((ByteString) value).toByteArray());
        break;
      case ENUM:
        text = ((Descriptors.EnumValueDescriptor) value).getName();
        break;
      default:
        text = value.toString();
        break;
    }
    return text;
  }

  /**
   * Reads a document in the form that buildDocument writes into builder; the reader stands before
   * the root element. Extensions are looked up in registry by their xsi:type.
   */
  public static void merge(XMLStreamReader reader, ExtensionRegistry registry, Message.Builder builder)
      throws XMLStreamException {
    reader.nextTag();
    mergeFields(reader, registry, builder);
  }

  /**
   * Reads the child elements of the current element, up to its end tag.
   */
  private static void mergeFields(XMLStreamReader reader, ExtensionRegistry registry,
      Message.Builder builder) throws XMLStreamException {
    Descriptors.Descriptor type = builder.getDescriptorForType();
    while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
      String name = reader.getLocalName();
      Descriptors.FieldDescriptor field = type.findFieldByName(name);
      if (field != null) {
        mergeValue(reader, registry, builder, field);
      } else if (EXTENSION.equals(name)) {
        Descriptors.FieldDescriptor extension = findExtension(reader, registry);
        if (extension.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
          mergeValue(reader, registry, builder, extension);
        } else {
          while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            if (!extension.getName().equals(reader.getLocalName())) {
              throw new XMLStreamException("Unexpected element in extension " + extension.getFullName() + ": "
                  + reader.getLocalName(), reader.getLocation());
            }
            mergeValue(reader, registry, builder, extension);
          }
        }
      } else {
        throw new XMLStreamException("Message " + type.getFullName() + " has no field " + name,
            reader.getLocation());
      }
    }
  }

  private static Descriptors.FieldDescriptor findExtension(XMLStreamReader reader, ExtensionRegistry registry)
      throws XMLStreamException {
    String typeName = reader.getAttributeValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, TYPE);
    if (typeName != null) {
      int colon = typeName.indexOf(':');
      String namespace =
          reader.getNamespaceURI(colon < 0 ? XMLConstants.DEFAULT_NS_PREFIX : typeName.substring(0, colon));
      String fullName = UXmlFormat.getExtensionFullName(namespace, typeName.substring(colon + 1));
      ExtensionRegistry.ExtensionInfo info =
          (fullName != null) ? registry.findImmutableExtensionByName(fullName) : null;
      if (info != null) {
        return info.descriptor;
      }
    }
    throw new XMLStreamException("Unknown extension type: " + typeName, reader.getLocation());
  }

  private static void mergeValue(XMLStreamReader reader, ExtensionRegistry registry, Message.Builder builder,
      Descriptors.FieldDescriptor field) throws XMLStreamException {
    if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
      Message.Builder fieldBuilder = builder.newBuilderForField(field);
      mergeFields(reader, registry, fieldBuilder);
      setValue(builder, field, fieldBuilder.build());
    } else {
      setValue(builder, field, parseValue(field, reader.getElementText()));
    }
  }

  private static void setValue(Message.Builder builder, Descriptors.FieldDescriptor field, Object value) {
    if (field.isRepeated()) {
      builder.addRepeatedField(field, value);
    } else {
      builder.setField(field, value);
    }
  }

  /**
   * Strings are taken as they are; other values lose the whitespace that XSD collapses.
   */
  private static Object parseValue(Descriptors.FieldDescriptor field, String text) {
    String value = text.strip();
    switch (field.getType()) {
      case DOUBLE:
        return Double.parseDouble(toJavaNumber(value));
      case FLOAT:
        return Float.parseFloat(toJavaNumber(value));
      case INT64:
      case SINT64:
      case SFIXED64:
        return Long.parseLong(value);
      case UINT64:
      case FIXED64:
        return Long.parseUnsignedLong(value);
      case INT32:
      case SINT32:
      case SFIXED32:
        return Integer.parseInt(value);
      case UINT32:
      case FIXED32:
        return Integer.parseUnsignedInt(value);
      case BOOL:
        if ("true".equals(value) || "1".equals(value)) {
          return Boolean.TRUE;
        }
        if ("false".equals(value) || "0".equals(value)) {
          return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a boolean for " + field.getFullName() + ": " + value);
      case BYTES:
        return ByteString.copyFrom(Base64.getDecoder().decode(value.replaceAll("\\s", "")));
      case ENUM:
        Descriptors.EnumValueDescriptor enumValue = field.getEnumType().findValueByName(value);
        if (enumValue == null) {
          throw new IllegalArgumentException("Not a value of " + field.getEnumType().getFullName() + ": " + value);
        }
        return enumValue;
      default:
        return text;
    }
  }

  /**
   * XSD writes infinity as INF, Java as Infinity.
   */
  private static String toJavaNumber(String value) {
    return value.endsWith("INF") ? value.replace("INF", "Infinity") : value;
  }
}
