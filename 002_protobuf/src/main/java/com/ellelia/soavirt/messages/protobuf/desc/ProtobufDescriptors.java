/*
 * Loads compiled protobuf descriptor sets, turns them into FileDescriptor objects and keeps them
 * in shared static maps for message type lookup. Descriptor files come either from a classpath
 * index resource through loadDescriptors or from explicit paths through getMessageTypeNames. Both
 * paths flatten every FileDescriptorProto into one list and build each file depth-first, building
 * its imports before it. Each built file is recorded in DEPENDENCIES under its file name and in
 * DESCRIPTORS under its package, and its extensions go into EXTENSION_REGISTRY. The getDescriptor
 * lookups only find types once one of the loading methods has filled the maps.
 */
package com.ellelia.soavirt.messages.protobuf.desc;

import com.ellelia.soavirt.messages.protobuf.ProtobufException;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors.Descriptor;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors.DescriptorValidationException;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors.FieldDescriptor;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors.FileDescriptor;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DynamicMessage;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.ExtensionRegistry;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ProtobufDescriptors {

  /**
   * Built files keyed by proto file name; serves as the cache that dependency resolution reads and
   * as the already-built check in buildDescriptorsFromProtos.
   */
  private static final Map<String, FileDescriptor> DEPENDENCIES = new HashMap<>();

  /**
   * Keyed by protobuf package; a list because several proto files may declare the same package,
   * kept in build order.
   */
  private static final Map<String, List<FileDescriptor>> DESCRIPTORS =
      new HashMap<>();

  /**
   * Shared registry used when parsing descriptor sets and filled with every extension found in
   * built files.
   */
  private static final ExtensionRegistry EXTENSION_REGISTRY = ExtensionRegistry
      .newInstance();

  private ProtobufDescriptors() {

  }

  public static ExtensionRegistry getExtensionRegistry() {
    return EXTENSION_REGISTRY;
  }

  /**
   * Returns the map's entry-set view, so callers see later loads and are not handed a copy.
   */
  public static Set<Map.Entry<String, List<FileDescriptor>>> getDescriptors() {
    return DESCRIPTORS.entrySet();
  }

  /**
   * Two-step lookup: package first, then the message name within that package's files. A package
   * with an empty list is reported the same as an unknown one, and both failures carry the known
   * packages or types in the exception text.
   */
  public static Descriptor getDescriptor(Logger logger, String pkg, String message)
      throws ProtobufException {
    List<FileDescriptor> fileDescriptors = DESCRIPTORS.get(pkg);
    if (fileDescriptors != null && !fileDescriptors.isEmpty()) {
      Descriptor mtype = findMessageTypeByName(fileDescriptors, message);
      if (mtype == null) {
        String msg = "No message for type: " + message + " known messages: "
            + getTypesDisplay(fileDescriptors);
        logger.debug(msg);
        throw new ProtobufException(msg);
      }
      return mtype;
    } else {
      String msg = "No descriptor for package: " + pkg + " known packages: "
          + DESCRIPTORS.keySet();
      logger.debug(msg);
      throw new ProtobufException(msg);
    }
  }

  /**
   * Matches packages by prefix, then compares full names exactly, searching only top-level
   * messages. For example, "shop.Order" passes the prefix test for package "shop", then matches a
   * message whose full name is "shop.Order". Returns null when nothing matches.
   */
  public static Descriptor getDescriptor(String messageTypeName) {
    for (Entry<String, List<FileDescriptor>> entry : DESCRIPTORS.entrySet()) {
      String packageName = entry.getKey();
      if (messageTypeName.startsWith(packageName)) {
        for (FileDescriptor desc : entry.getValue()) {
          List<Descriptor> messageTypes = desc.getMessageTypes();
          for (Descriptor messageType : messageTypes) {
            if (messageType.getFullName().equals(messageTypeName)) {
              return messageType;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Asks each file in list order and stops at the first one that resolves the name, so when two
   * files declare it the earlier-built file wins.
   */
  private static Descriptor findMessageTypeByName(List<FileDescriptor> descriptors,
      String message) {
    Descriptor mtype = null;
    for (Iterator<FileDescriptor> it = descriptors.iterator(); mtype == null && it.hasNext();) {
      mtype = it.next().findMessageTypeByName(message);
    }
    return mtype;
  }

  /**
   * 加载index文件中所有描述文件
   */
  public static void loadDescriptors(Logger logger) throws ProtobufException {
    // Any earlier successful load makes this call return at once without reading the index again.
    if (!DESCRIPTORS.isEmpty()) {
      return;
    }
    doLoadDescriptors(logger);
    doLoadDescriptors(logger);
  }

  private static void doLoadDescriptors(Logger logger)
      throws ProtobufException {
    // Both maps are emptied so a load rebuilds from scratch rather than mixing with earlier
    // results.
    DESCRIPTORS.clear();
    DEPENDENCIES.clear();

    // With no leading slash the index name resolves relative to this class's package on the
    // classpath.
    try (InputStream input = ProtobufDescriptors.class
        .getResourceAsStream("descriptor.index")) {
      if (input == null) {
        logger.debug("Unable to locate protobuf descriptor index.");
        throw new ProtobufException(
            "Unable to locate protobuf descriptor index.");
      } else {
        List<FileDescriptorSet> fileDescriptorSets =
            parseFileDescriptorSetsFromIndexFile(logger, input);
        buildDescriptors(logger, fileDescriptorSets);
      }
    } catch (IOException ignored) {
    }
    // An index whose listed resources were all missing yields no descriptors and is reported here
    // as a failure.
    if (DESCRIPTORS.isEmpty()) {
      logger.debug("No protobuf descriptions were loaded.");
      throw new ProtobufException("No protobuf descriptions were loaded.");
    }
  }

  /**
   * 解析index流
   */
  public static List<FileDescriptorSet> parseFileDescriptorSetsFromIndexFile(
      Logger logger, InputStream input) throws ProtobufException {
    List<FileDescriptorSet> ret = new ArrayList<>();
    String line = null;
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(input))) {
      try {
        line = reader.readLine();
      } catch (IOException e) {
        logger.debug("Failed to read first line of index.");
        throw new ProtobufException("Failed to read first line of index.", e);
      }
      if (line == null) {
        logger.debug("No descriptors in index.");
        throw new ProtobufException("No descriptors in index.");
      } else {
        do {
          try (InputStream in =
              ProtobufDescriptors.class.getResourceAsStream(line)) {
            if (in == null) {
              String msg = "Failed to create input stream for description: " + line;
              logger.debug(msg);
            } else {
              ret.add(parseFileDescriptorSet(logger, in, line));
            }
          } catch (IOException ignored) {
          }

          // A read failure here leaves the loop and is handled by the outer catch, which wraps it
          // in ProtobufException.
          line = reader.readLine();
        } while (line != null);
      }
    } catch (IOException e) {
      String msg = "Failed to read descriptor index: " + e.getMessage();
      logger.error(msg, e);
      throw new ProtobufException(msg, e);
    }

    return ret;
  }

  /**
   * 解析描述文件FileDescriptorSet对象
   */
  private static FileDescriptorSet parseFileDescriptorSet(Logger logger,
      InputStream in, String name) throws ProtobufException {
    try {
      // Parse failures are logged with the given name, which is null when called from
      // getMessageTypeNames.
      return FileDescriptorSet.parseFrom(in, EXTENSION_REGISTRY);
    } catch (IOException e) {
      String msg = "Failed to read description: " + name;
      logger.error(msg, e);
      throw new ProtobufException(msg, e);
    }
  }

  /**
   * Parses each path as a binary FileDescriptorSet and builds it into the shared maps. It then
   * lists every top-level message of every loaded package, including files loaded earlier, as
   * package, colon, simple name; package "shop" with message "Order" gives "shop:Order".
   */
  public static List<String> getMessageTypeNames(Logger logger,
      List<Path> descFiles) throws ProtobufException, IOException {
    List<FileDescriptorSet> fileDescriptorSets = new ArrayList<>();
    for (Path file : descFiles) {
      try (InputStream fis = Files.newInputStream(file)) {
        fileDescriptorSets.add(parseFileDescriptorSet(logger, fis, null));
      }
    }
    buildDescriptors(logger, fileDescriptorSets);
    List<String> messageTypeNames = new ArrayList<>();
    for (Entry<String, List<FileDescriptor>> entry : DESCRIPTORS.entrySet()) {
      String packageName = entry.getKey();
      for (FileDescriptor desc : entry.getValue()) {
        List<Descriptor> messageTypes = desc.getMessageTypes();
        for (Descriptor messageType : messageTypes) {
          String name = packageName + ':' + messageType.getName();
          messageTypeNames.add(name);
        }
      }
    }
    return messageTypeNames;
  }

  /**
   * Flattening all sets into one list lets a file import a file that came from a different set.
   */
  private static void buildDescriptors(Logger logger,
      List<FileDescriptorSet> fileDescriptorSets) throws ProtobufException {
    List<FileDescriptorProto> protos = new ArrayList<>();
    for (FileDescriptorSet ds : fileDescriptorSets) {
      protos.addAll(ds.getFileList());
    }
    buildDescriptorsFromProtos(logger, protos);
  }

  /**
   * 根据描述文件FileDescriptorProto对象构建FileDescriptor对象
   * 
   * 当FileDescriptorProto对象中引用了其他描述文件时，可以在已加载的FileDescriptorProto中查找
   */
  private static void buildDescriptorsFromProtos(Logger logger,
      List<FileDescriptorProto> protos) throws ProtobufException {
    // A file already built, for instance as an import of an earlier file in the list, is skipped
    // by name so it is not built or registered twice.
    for (FileDescriptorProto proto : protos) {
      try {
        if (DEPENDENCIES.containsKey(proto.getName())) { // 避免重复load
          continue;
        }
        buildFileDescriptor(protos, proto);
      } catch (DescriptorValidationException e) {
        String msg = "Invalid protobuf description: " + proto.getName();
        logger.error(msg, e);
        throw new ProtobufException(msg, e);
      }
    }
  }

  /**
   * Imports are built first through buildDependencies, which may recurse back here; only then is
   * this file built, added under its package, scanned for extensions and cached by file name.
   */
  private static FileDescriptor buildFileDescriptor(List<FileDescriptorProto> protos,
      FileDescriptorProto proto)
      throws DescriptorValidationException, ProtobufException {
    FileDescriptor fileDesc =
        FileDescriptor.buildFrom(proto, buildDependencies(protos, proto));
    putFileDescriptor(fileDesc);
    addExtensions(fileDesc);
    DEPENDENCIES.put(proto.getName(), fileDesc);
    return fileDesc;
  }

  /**
   * Covers extensions declared at file level and those declared inside messages.
   */
  private static void addExtensions(FileDescriptor fileDesc) {
    addExtensionsFromFieldDescriptors(fileDesc.getExtensions());
    addExtensionsFromMessageTypes(fileDesc.getMessageTypes());
  }

  private static void addExtensionsFromMessageTypes(List<Descriptor> messageTypes) {
    for (Descriptor messageType : messageTypes) {
      addExtensionsFromFieldDescriptors(messageType.getExtensions());
      // Recurses into nested types so extensions declared at any nesting depth are registered.
      addExtensionsFromMessageTypes(messageType.getNestedTypes());
    }
  }

  private static void addExtensionsFromFieldDescriptors(List<FieldDescriptor> extensions) {
    for (FieldDescriptor extension : extensions) {
      // Message-typed extensions are registered with a default DynamicMessage of their message
      // type, which the registry needs to parse such fields; scalar extensions need none.
      if (extension.getType() == Type.MESSAGE) {
        EXTENSION_REGISTRY.add(extension,
            DynamicMessage.getDefaultInstance(extension.getMessageType()));
      } else {
        EXTENSION_REGISTRY.add(extension);
      }
    }
  }

  /**
   * Produces the built imports in the same order as the proto's dependency list, which
   * FileDescriptor.buildFrom relies on. An import that is neither cached nor present in protos
   * ends the build with ProtobufException.
   */
  private static FileDescriptor[] buildDependencies(List<FileDescriptorProto> protos,
      FileDescriptorProto proto) throws ProtobufException, DescriptorValidationException {
    List<String> dependencyList = proto.getDependencyList();
    if (dependencyList == null || dependencyList.isEmpty()) {
      return new FileDescriptor[] {};
    }
    FileDescriptor[] dependencies = new FileDescriptor[dependencyList.size()];
    int index = 0;
    for (String name : dependencyList) {
      // Reuses a file already built in this or an earlier call.
      if (DEPENDENCIES.containsKey(name)) {
        dependencies[index] = DEPENDENCIES.get(name);
        index++;
      } else {
        FileDescriptorProto dependency = findProto(protos, name);
        if (dependency == null) {
          throw new ProtobufException("Missing dependency, proto file: " + proto.getName()
              + " depends on: " + name + " but we were unable to locate a descriptor for: " + name);
        }
        // Building the import here also caches it, so later files that import it take the branch
        // above.
        dependencies[index] = buildFileDescriptor(protos, dependency);
        index++;
      }
    }
    return dependencies;
  }

  /**
   * Linear search by exact file name; returns the first match or null.
   */
  private static FileDescriptorProto findProto(
      List<FileDescriptorProto> protos, String name) {
    for (FileDescriptorProto proto : protos) {
      if (name.equals(proto.getName())) {
        return proto;
      }
    }
    return null;
  }

  /**
   * Creates the package's list on its first file and appends later files of the same package to
   * it.
   */
  private static void putFileDescriptor(FileDescriptor fileDescriptor) {
    String packageName = fileDescriptor.getPackage();
    List<FileDescriptor> descriptors = DESCRIPTORS.get(packageName);
    if (descriptors == null) {
      descriptors = new LinkedList<>();
    }
    descriptors.add(fileDescriptor);
    DESCRIPTORS.put(packageName, descriptors);
  }

  /**
   * Joins the simple names of all top-level messages in the files into one bracketed list, such as
   * "[Order, Item]" for messages Order and Item.
   */
  private static String getTypesDisplay(List<FileDescriptor> fileDescriptors) {
    StringBuilder types = new StringBuilder();
    types.append('[');
    for (FileDescriptor descriptor : fileDescriptors) {
      addTypes(descriptor, types);
    }
    types.append(']');
    return types.toString();
  }

  private static void addTypes(FileDescriptor fileDescriptor,
      StringBuilder types) {
    List<Descriptor> messageTypes = fileDescriptor.getMessageTypes();
    for (Descriptor d : messageTypes) {
      // Length above one means a name already follows the opening bracket, so a separator is
      // needed before the next name.
      if (types.length() > 1) {
        types.append(", ");
      }
      types.append(d.getName());
    }
  }

}
