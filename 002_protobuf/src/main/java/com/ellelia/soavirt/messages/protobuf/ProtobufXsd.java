/*
 * Turns protobuf descriptors into XML Schema DOM documents, with one object per schema.
 * generateXsds returns a small schema for the chosen message first, then one schema for each
 * protobuf package reached through the file dependency graph. The small schema only imports the
 * namespace of the message's file and declares one root element of that type. buildDocument
 * chooses between these two modes by whether a message type was given. In package mode every file
 * of the package is written into the same schema root, so imports and prefixes declared for one
 * file are visible to the next. Message, enum and extension types all become top-level XSD types,
 * and each field becomes an xs:element typed through a fixed protobuf-to-XSD mapping.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProtobufXsd {
private static final String XSD_NS="http://www.w3.org/2001/XMLSchema";
private static final String XS="xs";
private static final String COLON=":";
private static final String SCHEMA="schema";
private static final String TARGET_NAMESPACE="targetNamespace";
private static final String TNS="tns";
private static final String ELEMENT_FORM_DEFAULT="elementFormDefault";
private static final String QUALIFIED="qualified";
private static final String ATTRIBUTE_FORM_DEFAULT="attributeFormDefault";
private static final String UNQUALIFIED="unqualified";
private static final String NS="ns";
private static final String NS1="ns1";
private static final String IMPORT="import";
private static final String NAMESPACE="namespace";
private static final String SCHEMA_LOCATION="schemaLocation";
private static final String ELEMENT="element";
private static final String NAME="name";
private static final String TYPE="type";
private static final String SIMPLE_TYPE="simpleType";
private static final String RESTRICTION="restriction";
private static final String BASE="base";
private static final String STRING="string";
private static final String ENUMERATION="enumeration";
private static final String VALUE="value";
private static final String COMPLEX_TYPE="complexType";
private static final String COMPLEX_CONTENT="complexContent";
private static final String EXTENSION="extension";
private static final String SEQUENCE="sequence";
private static final String ABSTRACT="abstract";
private static final String TRUE="true";
private static final String MIN_OCCURS="minOccurs";
private static final String MAX_OCCURS="maxOccurs";
private static final String UNBOUNDED="unbounded";
private static final String BOOLEAN="boolean";
private static final String BASE64_BINARY="base64Binary";
private static final String DOUBLE="double";
private static final String UNSIGNED_INT="unsignedInt";
private static final String UNSIGNED_LONG="unsignedLong";
private static final String FLOAT="float";
private static final String INT="int";
private static final String LONG="long";
private static final String DEFAULT="default";
private static final String ZERO="0";
/**
 * Files whose types share one schema. In package mode they all have one package, and the first one
 * supplies the namespace and schema location. In concrete mode the list holds just the message's
 * own file.
 */
private final List<Descriptors.FileDescriptor> _fileDescriptors;
/**
 * Top-level message types already emitted in the current document, keyed by simple name, so a name
 * seen in an earlier file of the package is not written twice. Nested types are never recorded
 * here.
 */
private final Map<String,Descriptors.Descriptor> _types=new HashMap<>();
/**
 * Set only by the single-message constructor; null means this object describes a whole package.
 */
private Descriptors.Descriptor _messageType;

private ProtobufXsd(final List<Descriptors.FileDescriptor> fileDescriptors){
    _fileDescriptors=fileDescriptors;
  }

private ProtobufXsd(final Descriptors.Descriptor messageType){
    _messageType=messageType;
    // Wrapping the file gives the list a first element, but buildDocument chooses its mode by
    // _messageType, not by this list.
    _fileDescriptors=Collections.singletonList(_messageType.getFile());
  }

/**
 * Index 0 is always the concrete schema for messageType, followed by one schema per package in
 * HashMap order. Example: a.proto in package p imports b.proto in package q and c.proto in package
 * p. The result is the concrete schema, then p holding a.proto and c.proto, and q holding b.proto,
 * with p and q in either order.
 */
public static ProtobufXsd[] generateXsds(final Descriptors.Descriptor messageType){
    final List<ProtobufXsd> ret=new ArrayList<>();
    ret.add(new ProtobufXsd(messageType));
    // Names of files already visited. A file reached through two imports, or through an import
    // cycle, is expanded only once, which also lets the walk terminate.
    final Set<String> proto=new HashSet<>();
    final Map<String,List<Descriptors.FileDescriptor>> fileDescriptors=new HashMap<>();
    final Deque<Descriptors.FileDescriptor> stack=new ArrayDeque<>();
    stack.push(messageType.getFile());
    // Walk the dependency graph, grouping each proto file once by its package
    while(!stack.isEmpty()){
      final Descriptors.FileDescriptor fileDescriptor=stack.pop();
      final String packageName=fileDescriptor.getPackage();
      final List<Descriptors.FileDescriptor> fdList=fileDescriptors.computeIfAbsent(packageName,(key)->new ArrayList<>());
      final String descriptorName=fileDescriptor.getName();
      if(!proto.contains(descriptorName)){
        proto.add(descriptorName);
        fdList.add(fileDescriptor);
        for(final Descriptors.FileDescriptor dependency : fileDescriptor.getDependencies()){
          stack.push(dependency);
        }
      }
    }
    // Files with equal package names, including the empty default package, are combined into one
    // ProtobufXsd.
    for(final List<Descriptors.FileDescriptor> fdList : fileDescriptors.values()){
      ret.add(new ProtobufXsd(fdList));
    }
    return ret.toArray(new ProtobufXsd[ret.size()]);
  }

public void writeToFile(final File dest) throws TransformerException,IOException{
    UXml.writeDocumentToFile(buildDocument(),dest);
  }

public Document buildDocument(){
    // Without this reset, a second call on the same object would find every top-level message
    // already in _types and would emit none of them.
    _types.clear();
    final Document ret=UXml.newDocument();
    final Element root=ret.createElementNS(XSD_NS,XS+COLON+SCHEMA);
    // The target namespace and the tns prefix are given the same value, so tns: references point
    // at types defined in this schema.
    root.setAttributeNS("",TARGET_NAMESPACE,getTargetNamespace());
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,"xmlns"+COLON+XS,XSD_NS);
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,"xmlns"+COLON+TNS,getTargetNamespace());
    root.setAttributeNS("",ELEMENT_FORM_DEFAULT,QUALIFIED);
    root.setAttributeNS("",ATTRIBUTE_FORM_DEFAULT,UNQUALIFIED);
    // A null message type selects package mode, which writes every file of the package into this
    // one root.
    if(_messageType==null){
      for(final Descriptors.FileDescriptor fileDescriptor : _fileDescriptors){
        buildProtobufSchema(ret,root,fileDescriptor);
      }
    }else{
      buildConcreteSchema(ret,root);
    }
    ret.appendChild(root);
    return ret;
  }

private void buildConcreteSchema(final Document ret,final Element root){
    final Descriptors.FileDescriptor dependency=_messageType.getFile();
    final String namespace=UXmlFormat.getNamespace(dependency);
    // The concrete schema has exactly one import and always binds it to the fixed prefix ns1.
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,"xmlns:"+NS1,namespace);
    final Element importElement=ret.createElementNS(XSD_NS,XS+COLON+IMPORT);
    importElement.setAttributeNS("",NAMESPACE,namespace);
    importElement.setAttributeNS("",SCHEMA_LOCATION,UXmlFormat.getSchemaLocation(dependency));
    root.appendChild(importElement);
    final Element rootElement=ret.createElementNS(XSD_NS,XS+COLON+ELEMENT);
    rootElement.setAttributeNS("",NAME,_messageType.getName());
    // The root element and its type share the message's simple name, and the type is resolved in
    // the imported package schema.
    rootElement.setAttributeNS("",TYPE,NS1+COLON+_messageType.getName());
    root.appendChild(rootElement);
  }

/**
 * Prefixes come from the dependency index and are not compacted. If the first dependency shares
 * the target namespace and the second does not, the second gets ns2. A prefix that another file of
 * the package took is not reused for another namespace. Packages missing from packageNsPrefix
 * resolve to tns later.
 */
private void buildProtobufSchema(final Document ret,final Element root,final Descriptors.FileDescriptor fileDescriptor){
    final Map<String,String> packageNsPrefix=new HashMap<>();
    final List<Descriptors.FileDescriptor> dependencies=fileDescriptor.getDependencies();
    for(int i=0;i<dependencies.size();i++){
      final Descriptors.FileDescriptor dependency=dependencies.get(i);
      final String namespace=UXmlFormat.getNamespace(dependency);
      // A dependency in this schema's own namespace needs no import, since its types land in this
      // same document. It also gets no prefix entry, so its references fall back to tns.
      if(!namespace.equals(getTargetNamespace())){
        // A namespace that an earlier file of the package declared keeps its prefix, and a new one
        // takes the first number from the dependency index on that no file has taken yet.
        String prefix=root.lookupPrefix(namespace);
        for(int n=i+1;prefix==null;n++){
          if(!root.hasAttribute("xmlns:"+NS+n)){
            prefix=NS+n;
          }
        }
        // Keyed by package, so a later dependency in the same package overwrites the earlier
        // entry.
        packageNsPrefix.put(dependency.getPackage(),prefix);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,"xmlns:"+prefix,namespace);
        final Element importElement=ret.createElementNS(XSD_NS,XS+COLON+IMPORT);
        importElement.setAttributeNS("",NAMESPACE,namespace);
        importElement.setAttributeNS("",SCHEMA_LOCATION,UXmlFormat.getSchemaLocation(dependency));
        // Each new import is inserted at the front, so all imports stay ahead of the type
        // definitions as XSD requires. Later imports end up before earlier ones.
        root.insertBefore(importElement,root.getFirstChild());
      }
    }
    for(final Descriptors.EnumDescriptor enumType : fileDescriptor.getEnumTypes()){
      buildEnumType(ret,root,enumType);
    }
    for(final Descriptors.Descriptor messageType : fileDescriptor.getMessageTypes()){
      final String name=messageType.getName();
      // Only top-level message names are deduplicated; enums and extensions from every file of the
      // package are appended regardless.
      if(!_types.containsKey(name)){
        _types.put(name,messageType);
        buildComplexType(ret,root,messageType,packageNsPrefix);
      }
    }
    for(final Descriptors.FieldDescriptor extension : fileDescriptor.getExtensions()){
      buildComplexTypeExtension(ret,root,extension,packageNsPrefix);
    }
  }

/**
 * An enum becomes a string restriction that lists the value names, so the XML carries symbolic
 * names rather than numbers.
 */
public static void buildEnumType(final Document ret,final Element parentElement,final Descriptors.EnumDescriptor enumType){
    final Element simpleType=ret.createElementNS(XSD_NS,XS+COLON+SIMPLE_TYPE);
    simpleType.setAttributeNS("",NAME,UXmlFormat.getSchemaTypeName(enumType));
    final Element restriction=ret.createElementNS(XSD_NS,XS+COLON+RESTRICTION);
    restriction.setAttributeNS("",BASE,XS+COLON+STRING);
    for(final Descriptors.EnumValueDescriptor enumValue : enumType.getValues()){
      final Element enumeration=ret.createElementNS(XSD_NS,XS+COLON+ENUMERATION);
      enumeration.setAttributeNS("",VALUE,enumValue.getName());
      restriction.appendChild(enumeration);
    }
    simpleType.appendChild(restriction);
    parentElement.appendChild(simpleType);
  }

/**
 * Derives a complexType from the abstract extension type of the extended message. Its base prefix
 * is looked up by the extended message's package and falls back to tns when that package has no
 * prefix here.
 */
public static void buildComplexTypeExtension(final Document ret,final Element parentElement,final Descriptors.FieldDescriptor extension,final Map<String,String> packageNsPrefix){
    final String schemaTypeName=UXmlFormat.getSchemaTypeName(extension);
    final Descriptors.Descriptor containingMessageType=extension.getContainingType();
    String typePrefix=packageNsPrefix.get(containingMessageType.getFile().getPackage());
    if(typePrefix==null){
      typePrefix=TNS;
    }
    final Element complexType=ret.createElementNS(XSD_NS,XS+COLON+COMPLEX_TYPE);
    complexType.setAttributeNS("",NAME,schemaTypeName);
    final Element complexContent=ret.createElementNS(XSD_NS,XS+COLON+COMPLEX_CONTENT);
    final Element extensionElement=ret.createElementNS(XSD_NS,XS+COLON+EXTENSION);
    extensionElement.setAttributeNS("",BASE,typePrefix+COLON+UXmlFormat.getAbstractExtensionSchemaTypeName(containingMessageType));
    final Element compositor=ret.createElementNS(XSD_NS,XS+COLON+SEQUENCE);
    // A message-typed extension adds the message's fields directly to the sequence, not as one
    // element of the message type. Any other extension becomes a single element named after the
    // extension field.
    if(extension.getType()==Descriptors.FieldDescriptor.Type.MESSAGE){
      for(final Descriptors.FieldDescriptor fieldDescriptor : extension.getMessageType().getFields()){
        createFieldElement(ret,compositor,fieldDescriptor,packageNsPrefix);
      }
    }else{
      createFieldElement(ret,compositor,extension,packageNsPrefix);
    }
    extensionElement.appendChild(compositor);
    complexContent.appendChild(extensionElement);
    complexType.appendChild(complexContent);
    parentElement.appendChild(complexType);
  }

/**
 * Nested enums, nested messages and extensions are appended to parentElement, which is the schema
 * root, before this message's own complexType. This keeps every type a top-level sibling, whose
 * name comes from getSchemaTypeName.
 */
public static void buildComplexType(final Document ret,final Element parentElement,final Descriptors.Descriptor messageType,final Map<String,String> packageNsPrefix){
    final Element complexType=ret.createElementNS(XSD_NS,XS+COLON+COMPLEX_TYPE);
    complexType.setAttributeNS("",NAME,UXmlFormat.getSchemaTypeName(messageType));
    final Element compositor=ret.createElementNS(XSD_NS,XS+COLON+SEQUENCE);
    for(final Descriptors.EnumDescriptor enumType : messageType.getEnumTypes()){
      buildEnumType(ret,parentElement,enumType);
    }
    for(final Descriptors.Descriptor nestedMessageType : messageType.getNestedTypes()){
      buildComplexType(ret,parentElement,nestedMessageType,packageNsPrefix);
    }
    for(final Descriptors.FieldDescriptor extension : messageType.getExtensions()){
      buildComplexTypeExtension(ret,parentElement,extension,packageNsPrefix);
    }
    for(final Descriptors.FieldDescriptor fieldDescriptor : messageType.getFields()){
      createFieldElement(ret,compositor,fieldDescriptor,packageNsPrefix);
    }
    // A message that declares extension ranges gets an empty abstract complexType. Its sequence
    // also gets a trailing optional, repeatable element named extension of that type, which the
    // types from buildComplexTypeExtension derive from.
    if(messageType.toProto().getExtensionRangeCount()>0){
      final String abstractComplexTypeName=UXmlFormat.getAbstractExtensionSchemaTypeName(messageType);
      final Element abstractComplexType=ret.createElementNS(XSD_NS,XS+COLON+COMPLEX_TYPE);
      abstractComplexType.setAttributeNS("",NAME,abstractComplexTypeName);
      abstractComplexType.setAttributeNS("",ABSTRACT,TRUE);
      parentElement.appendChild(abstractComplexType);
      final Element abstractExtension=ret.createElementNS(XSD_NS,XS+COLON+ELEMENT);
      abstractExtension.setAttributeNS("",NAME,"extension");
      // The prefix is always tns because the abstract type was just appended to this same schema.
      abstractExtension.setAttributeNS("",TYPE,TNS+COLON+abstractComplexTypeName);
      abstractExtension.setAttributeNS("",MIN_OCCURS,ZERO);
      abstractExtension.setAttributeNS("",MAX_OCCURS,UNBOUNDED);
      compositor.appendChild(abstractExtension);
    }
    complexType.appendChild(compositor);
    parentElement.appendChild(complexType);
  }

/**
 * Maps the field's protobuf type to a prefixed XSD type and appends one xs:element to
 * parentElement. Example: repeated uint32 count gives type xs:unsignedInt with minOccurs 0 and
 * maxOccurs unbounded, since a repeated field is not required.
 */
private static void createFieldElement(final Document ret,final Element parentElement,final Descriptors.FieldDescriptor fieldDescriptor,final Map<String,String> packageNsPrefix){
    String fieldPrefix=null;
    String xsdType=null;
    final Descriptors.FieldDescriptor.Type fieldType=fieldDescriptor.getType();
    // Zigzag and fixed-width variants share XSD types with their plain forms: sint32 and sfixed32
    // become xs:int, and fixed64 becomes xs:unsignedLong. Types not listed, such as string, fall
    // through to xs:string.
    switch(fieldType){
      case DOUBLE:
        fieldPrefix=XS;
        xsdType=DOUBLE;
      break;
      case FLOAT:
        fieldPrefix=XS;
        xsdType=FLOAT;
      break;
      case INT64:
        fieldPrefix=XS;
        xsdType=LONG;
      break;
      case UINT64:
        fieldPrefix=XS;
        xsdType=UNSIGNED_LONG;
      break;
      case INT32:
        fieldPrefix=XS;
        xsdType=INT;
      break;
      case FIXED64:
        fieldPrefix=XS;
        xsdType=UNSIGNED_LONG;
      break;
      case FIXED32:
        fieldPrefix=XS;
        xsdType=UNSIGNED_INT;
      break;
      case BOOL:
        fieldPrefix=XS;
        xsdType=BOOLEAN;
      break;
      case GROUP:
      case MESSAGE:
        final Descriptors.Descriptor fieldMessageType=fieldDescriptor.getMessageType();
        xsdType=UXmlFormat.getSchemaTypeName(fieldMessageType);
        // The prefix bound to the referenced type's package is used, or tns when that package is
        // this schema's own or has no import here.
        fieldPrefix=packageNsPrefix.get(fieldMessageType.getFile().getPackage());
        if(fieldPrefix==null){
          fieldPrefix=TNS;
        }
      break;
      case BYTES:
        fieldPrefix=XS;
        xsdType=BASE64_BINARY;
      break;
      case UINT32:
        fieldPrefix=XS;
        xsdType=UNSIGNED_INT;
      break;
      case ENUM:
        final Descriptors.EnumDescriptor enumType=fieldDescriptor.getEnumType();
        xsdType=UXmlFormat.getSchemaTypeName(enumType);
        fieldPrefix=packageNsPrefix.get(enumType.getFile().getPackage());
        if(fieldPrefix==null){
          fieldPrefix=TNS;
        }
      break;
      case SFIXED32:
        fieldPrefix=XS;
        xsdType=INT;
      break;
      case SFIXED64:
        fieldPrefix=XS;
        xsdType=LONG;
      break;
      case SINT32:
        fieldPrefix=XS;
        xsdType=INT;
      break;
      case SINT64:
        fieldPrefix=XS;
        xsdType=LONG;
      break;
      default:
        fieldPrefix=XS;
        xsdType=STRING;
      break;
    }
    final Element fieldElement=ret.createElementNS(XSD_NS,XS+COLON+ELEMENT);
    fieldElement.setAttributeNS("",NAME,fieldDescriptor.getName());
    fieldElement.setAttributeNS("",TYPE,fieldPrefix+COLON+xsdType);
    // Only a required field keeps XSD's implied minOccurs of 1.
    if(fieldDescriptor.isOptional()||!fieldDescriptor.isRequired()){
      fieldElement.setAttributeNS("",MIN_OCCURS,ZERO);
    }
    if(fieldDescriptor.isRepeated()){
      fieldElement.setAttributeNS("",MAX_OCCURS,UNBOUNDED);
    }
    // Message and group fields never get a default attribute; for other types a declared default
    // is written out as text.
    if((fieldType!=Descriptors.FieldDescriptor.Type.MESSAGE)&&(fieldType!=Descriptors.FieldDescriptor.Type.GROUP)&&fieldDescriptor.hasDefaultValue()){
      Object defaultValue=fieldDescriptor.getDefaultValue();
      if((defaultValue!=null)&&!(defaultValue instanceof Collection<?>)){
        if(defaultValue instanceof Descriptors.EnumValueDescriptor){
          // Enum defaults use the value name, matching the enumeration values that buildEnumType
          // writes.
          defaultValue=((Descriptors.EnumValueDescriptor)defaultValue).getName();
        }else{
          // Other defaults are written as the converter writes the value, e.g. unsigned numbers
          // as unsigned and bytes in Base64.
          defaultValue=XmlFormat.toText(fieldDescriptor,defaultValue);
        }
        fieldElement.setAttributeNS("",DEFAULT,defaultValue.toString());
      }
    }
    parentElement.appendChild(fieldElement);
  }

public String getTargetNamespace(){
    // In package mode the first file's namespace stands for the whole schema.
    return (_messageType!=null)?UXmlFormat.getNamespace(_messageType):UXmlFormat.getNamespace(_fileDescriptors.get(0));
  }

public String getSchemaLocation(){
    // The result is used as a file name relative to the output directory. It comes from the
    // message in concrete mode and from the first file in package mode.
    return (_messageType!=null)?UXmlFormat.getSchemaLocation(_messageType):UXmlFormat.getSchemaLocation(_fileDescriptors.get(0));
  }
}
