/*
 * Checks that the schemas generated for a package spread over several proto files refer to each
 * imported type through the namespace of the file that declares it. file builds a FileDescriptor
 * in memory holding one message, optionally with a message field f of the given type name, and
 * passes the dependencies to buildFrom so that the name resolves.
 */
package com.ellelia.soavirt.messages.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors.FileDescriptor;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ProtobufXsdTest {

  private static FileDescriptor file(String name, String pkg, String message, String fieldType,
      FileDescriptor... dependencies) throws Exception {
    var type = DescriptorProto.newBuilder().setName(message);
    if (fieldType != null) {
      type.addField(FieldDescriptorProto.newBuilder().setName("f").setNumber(1).setTypeName(fieldType)
          .setType(FieldDescriptorProto.Type.TYPE_MESSAGE));
    }
    var proto = FileDescriptorProto.newBuilder().setName(name).setPackage(pkg).addMessageType(type);
    for (var dependency : dependencies) {
      proto.addDependency(dependency.getName());
    }
    return FileDescriptor.buildFrom(proto.build(), dependencies);
  }

  @Test
  void filesOfOnePackageKeepTheirImportedNamespaces() throws Exception {
    var x = file("x.proto", "px", "X", null);
    var y = file("y.proto", "py", "Y", null);
    // b and a share package p but import different packages, px and py, so the schema for p must
    // carry both namespaces.
    var b = file("b.proto", "p", "B", ".py.Y", y);
    var a = file("a.proto", "p", "A", ".px.X", x, b);
    for (var xsd : ProtobufXsd.generateXsds(a.findMessageTypeByName("A"))) {
      // Only the schema whose target namespace is package p's is checked.
      if (xsd.getTargetNamespace().equals(UXmlFormat.getNamespace(a))) {
        NodeList elements = xsd.buildDocument().getElementsByTagName("xs:element");
        for (int i = 0; i < elements.getLength(); i++) {
          var element = (Element) elements.item(i);
          // The type attribute is prefix:local, and the prefix must resolve, from the element, to
          // the namespace of the file that declares the type.
          var type = element.getAttribute("type").split(":");
          // Only X and Y are field types in package p, so anything that is not X is treated as Y.
          var expected = type[1].equals("X") ? x : y;
          assertEquals(UXmlFormat.getNamespace(expected), element.lookupNamespaceURI(type[0]), type[1]);
        }
        return;
      }
    }
    // Reached only when no generated schema has p's namespace.
    throw new AssertionError("no schema for package p");
  }
}
