package com.ellelia.soavirt.utilities.trafficfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrafficFileTest {

	@TempDir
	Path dir;

	/** One message in the traffic file layout; the response body holds binary bytes. */
	private static byte[] message(String head, String body) {
		byte[] http = (head + "\r\nContent-Length: " + (body.length() + 2) + "\r\n\r\n" + body + "\u0000\u00ff")
				.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("MESSAGE http-v1 " + http.length + "\n").getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(http);
		out.write('\n');
		return out.toByteArray();
	}

	private static byte[] pair(int i) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(message("POST /item HTTP/1.1", "key" + i));
		out.writeBytes(message("HTTP/1.1 200 OK", "value" + i));
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Arrays.stream(parts).forEach(out::writeBytes);
		return out.toByteArray();
	}

	private String split(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			TrafficSplitter.main(args);
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void splitsIntoFilesOfNPairs() throws Exception {
		Path traffic = Files.write(dir.resolve("traffic.txt"), concat(pair(1), pair(2), pair(3)));
		Path out = Files.createDirectory(dir.resolve("out"));
		split("-f", traffic.toString(), "-d", out.toString(), "-n", "2", "-p", "Part");
		assertArrayEquals(concat(pair(1), pair(2)), Files.readAllBytes(out.resolve("Part-1.txt")));
		assertArrayEquals(pair(3), Files.readAllBytes(out.resolve("Part-2.txt")));
		assertEquals(2, out.toFile().list().length);
	}

	@Test
	void helpAndMissingInputWriteNothing() throws Exception {
		Path traffic = Files.write(dir.resolve("traffic.txt"), pair(1));
		Path out = Files.createDirectory(dir.resolve("out"));
		assertTrue(split("-h", "-f", traffic.toString(), "-d", out.toString()).contains("Prints help"));
		split("-d", out.toString());
		split("-f", dir.resolve("missing.txt").toString(), "-d", out.toString());
		assertEquals(0, out.toFile().list().length);
	}

	@Test
	void requestCoderSavesResponseBodiesByRequestHash() throws Exception {
		Path root = Path.of("/Users/jdoe/Downloads/virt/acme/october2017/acme");
		Path pairs = Files.createDirectories(root.resolve("pairs"));
		Path coded = Files.createDirectories(root.resolve("hashcoded"));
		// Files left by an earlier run are removed, so only what this run writes can pass.
		for (Path folder : new Path[] {pairs, coded}) {
			try (Stream<Path> files = Files.list(folder)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.delete(file);
				}
			}
		}
		Files.write(pairs.resolve("a.txt"), pair(1));
		Files.write(pairs.resolve("b.txt"), pair(2));
		TrafficRequestCoder.main(new String[0]);
		for (int i = 1; i <= 2; i++) {
			String key = new String(("key" + i + "\u0000\u00ff").getBytes(StandardCharsets.ISO_8859_1));
			String value = new String(("value" + i + "\u0000\u00ff").getBytes(StandardCharsets.ISO_8859_1));
			assertEquals(value, Files.readString(coded.resolve("coded-" + key.hashCode()), Charset.defaultCharset()));
		}
	}
}
