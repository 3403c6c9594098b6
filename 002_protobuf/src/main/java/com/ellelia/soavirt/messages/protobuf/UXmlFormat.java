package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors;

/**
 * Names that tie the XML form of protobuf messages to their schemas. A package has one namespace and
 * one schema location, shared by all of its files; a message has its own, for the schema of its
 * root element. Schema type names are full names relative to the package ("Order.Item" for a nested
 * type), so they are unique in the package's schema.
 */
public final class UXmlFormat {

  private static final String PACKAGE_NAMESPACE = "urn:ellelia:protobuf:package:";

  private static final String MESSAGE_NAMESPACE = "urn:ellelia:protobuf:message:";

  private UXmlFormat() {
  }

  /**
   * For example "urn:ellelia:protobuf:package:acme.shop".
   */
  public static String getNamespace(Descriptors.FileDescriptor file) {
    return PACKAGE_NAMESPACE + file.getPackage();
  }

  /**
   * For example "urn:ellelia:protobuf:message:acme.shop.Order".
   */
  public static String getNamespace(Descriptors.Descriptor messageType) {
    return MESSAGE_NAMESPACE + messageType.getFullName();
  }

  /**
   * For example "package-acme.shop.xsd".
   */
  public static String getSchemaLocation(Descriptors.FileDescriptor file) {
    return "package-" + file.getPackage() + ".xsd";
  }

  /**
   * For example "message-acme.shop.Order.xsd".
   */
  public static String getSchemaLocation(Descriptors.Descriptor messageType) {
    return "message-" + messageType.getFullName() + ".xsd";
  }

  public static String getSchemaTypeName(Descriptors.Descriptor messageType) {
    return getRelativeName(messageType.getFullName(), messageType.getFile());
  }

  public static String getSchemaTypeName(Descriptors.EnumDescriptor enumType) {
    return getRelativeName(enumType.getFullName(), enumType.getFile());
  }

  public static String getSchemaTypeName(Descriptors.FieldDescriptor extension) {
    return getRelativeName(extension.getFullName(), extension.getFile());
  }

  /**
   * '-' cannot occur in a protobuf name, so this never clashes with another type of the package.
   */
  public static String getAbstractExtensionSchemaTypeName(Descriptors.Descriptor messageType) {
    return getSchemaTypeName(messageType) + "-extension";
  }

  /**
   * The full name of the extension whose schema type is named schemaTypeName in the given package
   * namespace, or null when the namespace is no package's.
   */
  static String getExtensionFullName(String namespace, String schemaTypeName) {
    if (namespace == null || !namespace.startsWith(PACKAGE_NAMESPACE)) {
      return null;
    }
    String pkg = namespace.substring(PACKAGE_NAMESPACE.length());
    return pkg.isEmpty() ? schemaTypeName : pkg + '.' + schemaTypeName;
  }

  private static String getRelativeName(String fullName, Descriptors.FileDescriptor file) {
    String pkg = file.getPackage();
    return pkg.isEmpty() ? fullName : fullName.substring(pkg.length() + 1);
  }
}
