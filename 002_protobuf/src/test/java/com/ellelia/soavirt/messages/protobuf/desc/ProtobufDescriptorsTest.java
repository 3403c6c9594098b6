/*
 * Tests the messages ProtobufDescriptors gives for a missing dependency and for unknown packages
 * and messages. desc writes a FileDescriptorSet holding one file to a .desc file in the temporary
 * directory and returns it as a one-entry list. getDescriptor gets no files, yet it knows t.known,
 * so it works on what the earlier getMessageTypeNames call loaded; the order of calls in
 * unknownMessageTypeNamed matters.
 */
package com.ellelia.soavirt.messages.protobuf.desc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.soavirt.messages.protobuf.ProtobufConfig;
import com.ellelia.soavirt.messages.protobuf.ProtobufException;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtobufDescriptorsTest {

  private static final Logger LOG = ProtobufConfig.getDefaultLogger();

  @TempDir
  Path dir;

  private List<Path> desc(FileDescriptorProto.Builder file) throws Exception {
    // The file is named after the proto file plus .desc, so each call in one test gets its own
    // file.
    var path = dir.resolve(file.getName() + ".desc");
    Files.write(path, FileDescriptorSet.newBuilder().addFile(file).build().toByteArray());
    return List.of(path);
  }

  @Test
  void missingDependencyNamed() throws Exception {
    // needs.proto declares a dependency on gone.proto, and no given descriptor supplies it.
    var needs = desc(FileDescriptorProto.newBuilder().setName("needs.proto").setPackage("t.needs")
        .addDependency("gone.proto"));
    var e = assertThrows(ProtobufException.class, () -> ProtobufDescriptors.getMessageTypeNames(LOG, needs));
    assertEquals("Missing dependency, proto file: needs.proto depends on: gone.proto"
        + " but we were unable to locate a descriptor for: gone.proto", e.getMessage());
  }

  @Test
  void unknownMessageTypeNamed() throws Exception {
    var known = desc(FileDescriptorProto.newBuilder().setName("known.proto").setPackage("t.known")
        .addMessageType(DescriptorProto.newBuilder().setName("Known")));
    // Names come back as package:Message.
    assertTrue(ProtobufDescriptors.getMessageTypeNames(LOG, known).contains("t.known:Known"));

    var e = assertThrows(ProtobufException.class, () -> ProtobufDescriptors.getDescriptor(LOG, "t.known", "Nope"));
    // The message lists the messages known in that package.
    assertEquals("No message for type: Nope known messages: [Known]", e.getMessage());
    e = assertThrows(ProtobufException.class, () -> ProtobufDescriptors.getDescriptor(LOG, "t.none", "Known"));
    // Only the prefix is checked, because the list of known packages that follows is not fixed by
    // this test.
    assertTrue(e.getMessage().startsWith("No descriptor for package: t.none known packages: "), e.getMessage());
  }
}
