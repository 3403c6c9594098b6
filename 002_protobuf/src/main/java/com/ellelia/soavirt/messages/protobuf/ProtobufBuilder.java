/*
 * Compiles proto files with protoc into descriptor sets and packages them, together with the
 * entries of the running jar, into protobuf-extension.jar in the working directory. main drives
 * the whole run. It parses options, finds the source jar, protoc and the proto directory, and
 * collects the .proto files. It then runs protoc once per file into a para-tmp directory and reads
 * message type names from the resulting descriptors. Finally it writes the new jar, with the
 * descriptors and an index first, followed by every source entry, and rewrites the extension XML
 * to list the message types. Missing inputs end the run with a log message rather than an
 * exception, and the temp directory is removed on every exit path once it has been created.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.soavirt.messages.protobuf.desc.ProtobufDescriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.org.apache.commons.cli.CommandLine;
import com.ellelia.soavirt.messages.protobuf.shaded.org.apache.commons.cli.DefaultParser;
import com.ellelia.soavirt.messages.protobuf.shaded.org.apache.commons.cli.HelpFormatter;
import com.ellelia.soavirt.messages.protobuf.shaded.org.apache.commons.cli.Options;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.LoggerFactory;
import com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a protobuf extension jar.  The directory of proto files can be
 * supplied along with the protoc command.  If not supplied then this builder
 * will look for proto files in the current directory.  It will also look for
 * protoc on the path if not supplied.
 */
public class ProtobufBuilder {

	/**
	 * Each option name serves as both the short and the long command-line name, so "-protoDir" and
	 * "--protoDir" both match.
	 */
	private static final String OPT_PROTO_DIR = "protoDir";

	private static final String OPT_PROTOC = "protoc";

	private static final String OPT_PROTOC_INCLUDES = "includes";

	private static final String OPT_LOG_LEVEL = "logLevel";

	private static final String OPT_HELP = "help";

	public static void main(String[] args) throws Exception {
		var cmd = new DefaultParser().parse(getOptions(), args);

		if (cmd.hasOption(OPT_HELP)) {
			var formatter = new HelpFormatter();
			formatter.printHelp("java -jar <protobuf.jar>", getOptions(), true);
			return;
		}

		// Defaults to 3, which is info in the help text. A non-numeric value keeps 3, but numbers
		// outside 1 to 4 are passed through unchecked.
		var logLevel = 3;
		if (cmd.hasOption(OPT_LOG_LEVEL)) {
			try {
				logLevel = Integer.parseInt(cmd.getOptionValue(OPT_LOG_LEVEL));
			} catch (NumberFormatException e) {
				// Allow to fall back to default value
			}
		}

		var logger =
				LoggerFactory.getLogger(LoggerUtil.getLoggerName(ProtobufConfig.class, logLevel, "Protobuf"));
		logger.info("Building protobuf-extension...");
		// The working directory is the base for the output jar, the temp directory, the default
		// proto directory and relative option paths.
		var base = Paths.get("").toAbsolutePath();

		var jarFile = getJarFile(base);
		if (!Files.exists(jarFile) || Files.isDirectory(jarFile)) {
			logger.info("Failed to locate protobuf jar file.");
			return;
		}
		logger.info("Using protobuf jar: {}", jarFile);
		var extJarFile = base.resolve("protobuf-extension.jar");
		// The output path is opened for writing and truncated, so it must not be the jar this code
		// is running from.
		if (jarFile.equals(extJarFile)) {
			logger.info(
					"Please execute from the original jar, we can't write to the extension jar if it is running.");
			return;
		}

		// With the default "protoc", this path is relative. addIncludes then checks it against the
		// working directory, not the PATH, so includes are skipped unless --protoc names a real
		// file.
		var protoc = Paths.get(getProtoc(logger, cmd));
		var protoDir = getProtoDir(logger, base, cmd);
		if (!Files.exists(protoDir)) {
			logger.info("Proto directory doesn't exist: {}", protoDir);
			return;
		}

		final List<Path> protoFiles;
		// Files.walk is recursive, so .proto files in subdirectories are included.
		try (var stream = Files.walk(protoDir)) {
			protoFiles = stream.filter((p) -> p.getFileName().toString().endsWith(".proto"))
					.collect(Collectors.toList());
		}
		if (protoFiles.isEmpty()) {
			logger.info("No proto files found in: {}", protoDir);
			return;
		}

		// Include files are appended to protoFiles and are compiled one by one like the user's own
		// files.
		if (cmd.hasOption(OPT_PROTOC_INCLUDES)) {
			addIncludes(logger, protoc, protoFiles);
		}

		var tempDir = base.resolve("para-tmp");
		try {
			// Clearing an earlier temp directory keeps stale .desc files out of the walk below.
			if (Files.exists(tempDir)) {
				deleteDirectory(tempDir);
			}
			Files.createDirectories(tempDir);

			for (var protoFile : protoFiles) {
				logger.info("Building descriptor for {}", protoFile.getFileName());
				// With inheritIO, protoc output goes straight to this console. Each file is
				// compiled alone, with protoDir as the import root, so imports resolve relative to
				// that directory. The file's place in the list keeps same-named files in different
				// folders apart.
				var process = new ProcessBuilder().directory(base.toFile()).inheritIO()
						.command(protoc.toString(), "-I" + protoDir.toAbsolutePath(),
								"--descriptor_set_out=" + tempDir.resolve(protoFiles.indexOf(protoFile) + "-"
										+ protoFile.getFileName()) + ".desc",
								protoFile.toAbsolutePath().toString())
						.start();
				// Waits for each protoc run before starting the next, and stops at a failed one. On
				// interrupt, protoc is killed and the exception rethrown, so the finally block still
				// removes the temp directory.
				try (var out = process.getOutputStream();
						var in = process.getInputStream();
						var err = process.getErrorStream();) {
					// A nonzero exit stops the build before any jar is written; the finally block
					// still deletes tempDir.
					if (process.waitFor() != 0) {
						logger.error("protoc failed on {}", protoFile);
						return;
					}
				} catch (final InterruptedException e) {
					process.destroy();
					throw e;
				}
			}

			final List<Path> descriptorFiles;
			// Descriptors are collected from disk, so only files protoc actually produced are
			// packaged.
			try (Stream<Path> walk = Files.walk(tempDir)) {
				descriptorFiles = walk.filter(p -> p.getFileName().toString().endsWith(".desc"))
						.collect(Collectors.toList());
			}
			if (descriptorFiles.isEmpty()) {
				logger.info("Failed to find descriptor files in directory: {}", tempDir);
				return;
			}

			var messageTypeNames = ProtobufDescriptors.getMessageTypeNames(logger, descriptorFiles);

			var descriptorIndex = buildDescriptorIndex(tempDir, descriptorFiles);
			// The index goes first in the list, so it becomes the first jar entry written.
			var allFiles = new LinkedList<Path>();
			allFiles.add(descriptorIndex);
			allFiles.addAll(descriptorFiles);

			updateJarFile(jarFile, extJarFile, "com/ellelia/soavirt/messages/protobuf/desc", allFiles,
					messageTypeNames);

		} finally {
			// Runs after normal completion, a protoc failure, an interrupt or an I/O error alike.
			deleteDirectory(tempDir);
		}
	}

	private static void deleteDirectory(Path tempDir) throws IOException {
		try (var walk = Files.walk(tempDir)) {
			// Reverse order sorts children after their parent paths in reverse, so files are
			// deleted before the directories that contain them.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Writes the sorted descriptor file names, one per line and with no trailing newline, e.g.
	 * "0-a.proto.desc\n1-b.proto.desc". It is created after descriptorFiles was collected, so it never
	 * lists itself.
	 */
	private static Path buildDescriptorIndex(Path tempDir, List<Path> descriptorFiles)
			throws IOException {
		var index = tempDir.resolve("descriptor.index");
		if (Files.exists(index)) {
			Files.delete(index);
		}
		// Sorting is lexical on the full paths, which all share tempDir. For example,
		// "10-x.proto.desc" sorts before "2-y.proto.desc".
		var content = descriptorFiles.stream().sorted().map(Path::getFileName).map(String::valueOf)
				.collect(Collectors.joining("\n"));
		Files.writeString(index, content);
		return index;
	}

	private static void updateJarFile(Path original, Path newJar, String pkgName,
			List<Path> descriptorFiles, List<String> messageTypeNames) throws Exception {
		// The new jar is created or truncated. Descriptor entries are written before the copied
		// entries, and if any copied entry shares a name with an earlier one, putNextEntry throws
		// a ZipException for the duplicate entry.
		try (var fos = Files.newOutputStream(newJar);
				JarOutputStream jos = new JarOutputStream(fos);) {

			writeFilesToJar(descriptorFiles, pkgName, jos);
			copyFromJarToJar(original, messageTypeNames, jos);
		}
	}

	private static void writeFilesToJar(List<Path> descriptorFiles, String pkgName, JarOutputStream jos)
			throws IOException {
		for (Path f : descriptorFiles) {
			try (var fis = Files.newInputStream(f)) {
				var jarEntry = new JarEntry(pkgName + '/' + f.getFileName());
				writeToJarFile(jos, fis, jarEntry);
			}
		}
	}

	private static void copyFromJarToJar(Path original, List<String> messageTypeNames,
			JarOutputStream jos) throws Exception {
		// The source jar is opened with verification enabled.
		try (var jarFile = new JarFile(original.toFile(), true);) {
			var allEntries = jarFile.entries();
			while (allEntries.hasMoreElements()) {
				var je = allEntries.nextElement();
				InputStream jis = null;
				try {
					// The rewritten XML gets a fresh JarEntry whose size is that of the new bytes,
					// rather than reusing the original entry's metadata.
					if (je.getName().equals("parasoft-extension.xml")) {
						var contents =
								getRewrittenExtensionXml(jarFile.getInputStream(je), messageTypeNames);
						var bytes = contents.getBytes(StandardCharsets.UTF_8);
						je = new JarEntry(je.getName());
						je.setSize(bytes.length);
						jis = new ByteArrayInputStream(bytes);
					} else {
						jis = jarFile.getInputStream(je);
					}
					writeToJarFile(jos, jis, je);
				} finally {
					if (jis != null) {
						jis.close();
					}
				}
			}
		}
	}

	private static void writeToJarFile(JarOutputStream jos, InputStream jis, JarEntry je)
			throws IOException {
		// The previous entry is closed implicitly by putNextEntry, and the last one is closed when
		// the JarOutputStream is closed.
		jos.putNextEntry(je);
		byte[] buffer = new byte[1024];
		// Copies in 1024-byte chunks until read returns -1.
		for (int i = 0; (i = jis.read(buffer)) != -1;) {
			jos.write(buffer, 0, i);
		}
	}

	private static String getRewrittenExtensionXml(InputStream extensionXml,
			List<String> messageTypeNames) throws Exception {
		var doc = UXml.buildDocument(extensionXml);

		var messageTypesNodes = doc.getElementsByTagName("messageTypes");
		// Only the first messageTypes element receives new children. If none exists, the document
		// is written back unchanged.
		if (messageTypesNodes.getLength() > 0) {
			var messageTypes = messageTypesNodes.item(0);
			for (var name : messageTypeNames) {
				var mt = doc.createElement("messageType");
				// Each type name is used as both the id and the displayed name.
				mt.setAttribute("id", name);
				mt.setAttribute("name", name);
				messageTypes.appendChild(mt);
			}
		}

		var baos = new ByteArrayOutputStream();
		UXml.writeDocumentToStream(doc, baos);

		// The XML is decoded as UTF-8 here and encoded again as UTF-8 by the caller, so the entry
		// size matches the bytes written.
		return baos.toString(StandardCharsets.UTF_8);
	}

	private static Path getJarFile(Path base) throws URISyntaxException, IOException {
		var jarFile =
				Path.of(ProtobufBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// When running from a classes directory instead of a jar, the first file in the working
		// directory that has the package-name prefix and a .jar suffix is used. Files.list gives
		// no ordering, and if nothing matches, the directory is returned and main rejects it.
		if (Files.isDirectory(jarFile)) {
			try (var jars = Files.list(base)) {
				jarFile = jars.filter((p) -> {
					var name = p.getFileName().toString();
					if (name != null && name.startsWith("com.ellelia.soavirt.messages.protobuf")
							&& name.endsWith(".jar")) {
						return true;
					}
					return false;
				}).findFirst().orElse(jarFile);
			}
		}
		return jarFile;
	}

	private static void addIncludes(Logger logger, Path protocPath, List<Path> protoFiles)
			throws IOException {
		if (!Files.exists(protocPath)) {
			logger.debug("protoc path doesn't exist.");
			return;
		}
		// Assumes a layout of <root>/bin/protoc. For example, /opt/protoc/bin/protoc yields
		// /opt/protoc/include.
		var protoBase = protocPath.toAbsolutePath().getParent().getParent();
		if (!Files.exists(protoBase)) {
			logger.debug("protoc parent path doesn't exist.");
			return;
		}
		var protoIncludes = protoBase.resolve("include");
		if (!Files.exists(protoIncludes)) {
			logger.debug("protoc include path doesn't exist.");
			return;
		}
		try (var path = Files.walk(protoIncludes)) {
			path.filter((p) -> p.getFileName().toString().endsWith(".proto")).forEach(protoFiles::add);
		}
	}

	private static String getProtoc(Logger logger, CommandLine cmd) {
		if (!cmd.hasOption(OPT_PROTOC)) {
			// Logs "--protoc argument not set…".
			logger.info("{}{} argument not set, using command 'protoc'", "--", OPT_PROTOC);
			return "protoc";
		} else {
			return cmd.getOptionValue(OPT_PROTOC);
		}
	}

	private static Path getProtoDir(Logger logger, Path base, CommandLine cmd) {
		if (!cmd.hasOption(OPT_PROTO_DIR)) {
			logger.info("{}{} argument not set, using directory: {}", "--",
					OPT_PROTO_DIR, base);
			return base;
		} else {
			var protoDir = cmd.getOptionValue(OPT_PROTO_DIR);
			var path = Path.of(protoDir);
			// Relative paths are resolved against the working directory. Absolute paths are used
			// unchanged.
			return path.isAbsolute() ? path : base.resolve(protoDir);
		}
	}

	private static Options getOptions() {
		var options = new Options();

		// Only protoDir, protoc and logLevel take a value; includes and help are flags.
		options.addOption(OPT_PROTO_DIR, OPT_PROTO_DIR, true,
				"Look in the supplied directory to find proto files to be included in the extension. If not provided then the current directory is used.");

		options.addOption(OPT_PROTOC, OPT_PROTOC, true,
				"The command to execute protoc. If not provided then it is assume that protoc is available on the path.");

		options.addOption(OPT_PROTOC_INCLUDES, OPT_PROTOC_INCLUDES, false,
				"When the user defined proto files import from the base proto files that come from the protoc compiler then this option should be set otherwise type resolving may fail.");

		options.addOption(OPT_LOG_LEVEL, OPT_LOG_LEVEL, true,
				"Log Level (1: error, 2: warn, 3: info, 4: debug) [default: 3].");

		options.addOption(OPT_HELP, OPT_HELP, false,
				"Help information for the arguments that can be supplied when executing this jar.");

		return options;
	}

}
