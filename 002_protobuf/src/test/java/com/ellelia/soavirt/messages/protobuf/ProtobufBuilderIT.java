/*
 * Launches the built jar as a separate java process with protoc, then inspects what it leaves in a
 * temporary folder. One test checks the descriptor XML and the descriptor classes of the written
 * jar for an imported type, a well-known type and a type from a subfolder file whose name repeats.
 * The other test checks that a failing protoc run leaves no jar. Both tests require the process to
 * exit with 0, even when protoc fails.
 */
package com.ellelia.soavirt.messages.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar as README says, in a folder of .proto files, and loads the descriptors of
 * the protobuf-extension.jar it writes in a class loader of their own.
 */
class ProtobufBuilderIT {

	/**
	 * Package prefix under which the jar carries its slf4j classes; they are reached by name
	 * through reflection because the jar's loader cannot see the test's classes.
	 */
	private static final String SHADED = "com.ellelia.soavirt.messages.protobuf.shaded.";

	@TempDir
	Path dir;

	@Test
	void buildsExtensionJarWithImportedAndWellKnownTypes() throws Exception {
		Files.writeString(dir.resolve("money.proto"),
				"syntax = \"proto3\"; package acme.base; message Money { int64 units = 1; }");
		Files.writeString(dir.resolve("order.proto"), "syntax = \"proto3\"; package acme.shop;"
				+ " import \"money.proto\"; import \"google/protobuf/timestamp.proto\";"
				+ " message Order { acme.base.Money total = 1; google.protobuf.Timestamp at = 2; }");
		// The same file name in a subfolder
		Files.writeString(Files.createDirectory(dir.resolve("more")).resolve("order.proto"),
				"syntax = \"proto3\"; package acme.more; message Note { string text = 1; }");
		build();

		var extension = dir.resolve("protobuf-extension.jar");
		try (var jarFile = new JarFile(extension.toFile())) {
			var xml = new String(jarFile.getInputStream(jarFile.getEntry("parasoft-extension.xml")).readAllBytes(),
					StandardCharsets.UTF_8);
			for (var type : new String[] { "acme.shop:Order", "acme.base:Money", "google.protobuf:Timestamp",
					"acme.more:Note" }) {
				// Each type appears as package:Message for both id and name, so the imported Money
				// and protoc's Timestamp must be listed as well.
				assertTrue(xml.contains("<messageType id=\"" + type + "\" name=\"" + type + "\"/>"), type);
			}
		}
		try (var loader = new URLClassLoader(new URL[] { extension.toUri().toURL() },
				ClassLoader.getPlatformClassLoader())) {
			var logger = loader.loadClass(SHADED + "org.slf4j.LoggerFactory").getMethod("getLogger", String.class)
					.invoke(null, "test");
			var descriptors = loader.loadClass("com.ellelia.soavirt.messages.protobuf.desc.ProtobufDescriptors");
			// Descriptors are loaded first with the shaded logger, then each type is looked up by
			// its full package-qualified name.
			descriptors.getMethod("loadDescriptors", loader.loadClass(SHADED + "org.slf4j.Logger")).invoke(null,
					logger);
			for (var type : new String[] { "acme.shop.Order", "acme.base.Money", "google.protobuf.Timestamp",
					"acme.more.Note" }) {
				assertNotNull(descriptors.getMethod("getDescriptor", String.class).invoke(null, type), type);
			}
		}
	}

	@Test
	void failedProtocRunWritesNoJar() throws Exception {
		Files.writeString(dir.resolve("good.proto"), "syntax = \"proto3\"; package acme; message Good {}");
		Files.writeString(dir.resolve("bad.proto"), "syntax = \"proto3\"; package acme; import \"missing.proto\";");
		build();
		// build still requires exit code 0, so the failure shows only as the missing jar.
		assertFalse(Files.exists(dir.resolve("protobuf-extension.jar")));
	}

	private void build() throws Exception {
		// The code-source location of ProtobufBuilder is launched with -jar, so it has to be a jar
		// file for the child process to start.
		var jar = Path.of(ProtobufBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The child process runs in dir, so --protoDir . names the temporary folder; inheritIO
		// sends its output to the test log, and protoc must exist at /usr/bin/protoc.
		assertEquals(0, new ProcessBuilder(java, "-jar", jar.toString(), "--protoDir", ".", "--protoc",
				"/usr/bin/protoc", "--includes").directory(dir.toFile()).inheritIO().start().waitFor());
	}
}
