/*
 * Integration tests that build the extension jar by running ProtobufBuilder's jar in a separate
 * process, encode a sample Order with protoc, and then convert through HostStandIn loaded in an
 * isolated URLClassLoader. buildExtension sets the static dir, bin and loader fields once, and
 * every test depends on them, so it must finish before any test runs. Each test goes through run,
 * which invokes HostStandIn.run reflectively and returns what it printed. The tests cover round
 * trips, schema validation, detection of the message type and refusal of bad input.
 */
package com.ellelia.soavirt.messages.protobuf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.message.IMessageType;
import com.ellelia.stubs.HostStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds protobuf-extension.jar from xmlformat/order.proto with the packaged jar, as README says,
 * and converts through the host stand-in loaded with that jar in a class loader of its own.
 */
class ProtobufConverterIT {

  /**
   * A name rather than a class literal, because the converter is loaded by the host through
   * loader, not from the test class path.
   */
  private static final String CONVERTER = "com.ellelia.soavirt.messages.protobuf.ProtobufConverter";

  /**
   * Protobuf text format covering repeated fields, an enum, escaped bytes, an infinite float, the
   * largest unsigned 64-bit value and two extensions, [demo.note] and [demo.buyer].
   */
  private static final String ORDER = "id: 'A-1' customer { name: 'Ann' score: inf } quantities: 2 quantities: 3"
      + " status: PAID payload: '\\001\\377' total: 18446744073709551615 [demo.note]: 'fragile'"
      + " [demo.buyer] { name: 'Bob' }";

  /**
   * Static so that the jar and order.bin built once are shared by all tests; it is also the
   * builder's working directory, which is why the jar is looked for here.
   */
  @TempDir
  static Path dir;

  private static URLClassLoader loader;

  private static Path bin;

  @BeforeAll
  static void buildExtension() throws Exception {
    // Made absolute because the builder process runs in dir, not in the module directory.
    Path protoDir = Path.of("src/test/resources/xmlformat").toAbsolutePath();
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // The builder must exit with 0; inheritIO sends its output to the test log.
    assertEquals(0, new ProcessBuilder(java, "-jar", location(ProtobufBuilder.class).getPath(), "--protoDir",
        protoDir.toString()).directory(dir.toFile()).inheritIO().start().waitFor());
    bin = dir.resolve("order.bin");
    // protoc --encode reads the text message from its standard input and writes the binary
    // encoding, here redirected into order.bin.
    Process protoc = new ProcessBuilder("protoc", "--encode=demo.Order", "-I" + protoDir,
        protoDir.resolve("order.proto").toString()).redirectOutput(bin.toFile()).start();
    protoc.getOutputStream().write(ORDER.getBytes(StandardCharsets.UTF_8));
    // Closing protoc's input marks the end of the text; without it protoc would keep waiting and
    // waitFor would not return.
    protoc.getOutputStream().close();
    assertEquals(0, protoc.waitFor());
    // The parent is the platform class loader, so classes on the test class path stay hidden; only
    // the extension jar and the locations of the API and of HostStandIn are searched.
    loader = new URLClassLoader(new URL[] {dir.resolve("protobuf-extension.jar").toUri().toURL(),
        location(IMessageType.class), location(HostStandIn.class)}, ClassLoader.getPlatformClassLoader());
  }

  private static URL location(Class<?> type) {
    // Gives the jar or directory the class was loaded from.
    return type.getProtectionDomain().getCodeSource().getLocation();
  }

  /**
   * Runs the host stand-in and gives what it printed.
   */
  private static String run(String... args) throws Throwable {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      // The cast to Object makes invoke pass the array as the single String[] argument instead of
      // spreading it as varargs; the host must also return true.
      assertEquals(true, loader.loadClass(HostStandIn.class.getName()).getMethod("run", String[].class)
          .invoke(null, (Object) args));
    } catch (InvocationTargetException e) {
      // Unwrapped so that callers see the converter's own exception, which assertRefused checks.
      throw e.getCause();
    } finally {
      System.setOut(out);
    }
    return printed.toString(StandardCharsets.UTF_8).strip();
  }

  private static Path write(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content);
  }

  @Test
  void roundTripGivesEqualMessageAndXmlValidates() throws Throwable {
    String xml = run("toxml", CONVERTER, bin.toString(), "package=demo", "message=Order");
    // The unsigned 64-bit maximum must appear as unsigned decimal, not as -1.
    assertTrue(xml.contains(">18446744073709551615<"), xml);
    Path xmlFile = write("order.xml", xml);
    // The root element names Order, which wins over the settings.
    run("tonative", CONVERTER, xmlFile.toString(), dir.resolve("out.bin").toString(), "package=demo", "message=Ping");
    // The re-encoded message must match protoc's encoding byte for byte.
    assertArrayEquals(Files.readAllBytes(bin), Files.readAllBytes(dir.resolve("out.bin")));
    // The first line is the URI; the schema files follow.
    URI schema = URI.create(run("schema", ProtobufXsdGenerator.class.getName(), "demo:Order").lines().findFirst().get());
    // The XML produced above must validate against the schema the generator published.
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema.toURL()).newValidator()
        .validate(new StreamSource(xmlFile.toFile()));
    // Without any type the message type is detected, passing over Ping, which leaves unknown fields.
    assertEquals(xml, run("toxml", CONVERTER, bin.toString()));
  }

  @Test
  void settingsGiveTheTypeWhereTheMessageCarriesNone() throws Throwable {
    // Forcing Ping makes field 1 of the Order bytes, its id 'A-1', read as Ping's text field; (?s)
    // lets the dots match across lines.
    assertTrue(run("toxml", CONVERTER, bin.toString(), "package=demo", "message=Ping")
        .matches("(?s).*<msg:Ping .*<text>A-1</text></msg:Ping>"));
    run("tonative", CONVERTER, write("ping.xml", "<Ping><text>hi</text></Ping>").toString(),
        dir.resolve("ping.bin").toString(), "package=demo", "message=Ping");
    // 10 is the tag of field 1 with wire type 2 (1 << 3 | 2), then length 2 and the bytes of "hi".
    assertArrayEquals(new byte[] {10, 2, 'h', 'i'}, Files.readAllBytes(dir.resolve("ping.bin")));
  }

  @Test
  void unknownTypesAndMalformedXmlAreRefused() throws Throwable {
    Path unknown = write("unknown.xml", "<Nope><text>hi</text></Nope>");
    Path out = dir.resolve("failed.bin");
    // No settings and a root element that names no known type.
    assertRefused("tonative", CONVERTER, unknown.toString(), out.toString());
    // Settings naming a type that does not exist are refused as well.
    assertRefused("tonative", CONVERTER, unknown.toString(), out.toString(), "package=demo", "message=Nope");
    assertRefused("tonative", CONVERTER, write("bad.xml", "not xml").toString(), out.toString());
    // The first %s is the child's start tag and the second its end tag, so one template gives both
    // an unknown field and mismatched tags.
    String order = "<m:Order xmlns:m='urn:ellelia:protobuf:message:demo.Order'><%s>1</%s></m:Order>";
    assertRefused("tonative", CONVERTER, write("field.xml", String.format(order, "nofield", "nofield")).toString(),
        out.toString());
    // The id element is closed by </m:Order>, which makes the XML malformed.
    assertRefused("tonative", CONVERTER, write("open.xml", String.format(order, "id", "m:Order")).toString(),
        out.toString());
    // A varint field 1 matches no type: Ping's field 1 is a string, and Order also lacks its id.
    assertRefused("toxml", CONVERTER, Files.write(dir.resolve("other.bin"), new byte[] {8, 1}).toString());
  }

  private static void assertRefused(String... args) {
    Throwable e = assertThrows(Throwable.class, () -> run(args));
    // Compared by name because the exception class comes from loader and is a different Class from
    // any copy on the test class path.
    assertEquals("com.ellelia.api.message.CustomConversionException", e.getClass().getName(), e::toString);
  }
}
