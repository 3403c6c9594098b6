/*
 * Scans a fixed directory of pair files and indexes them by request body. For each regular file it
 * reads the first two traffic messages, converts them to HTTP messages and uses the first body as
 * a key. A file whose key was already seen is reported together with the path stored for that key.
 * The second body is written to a separate directory under a name built from the key's hash code.
 */
package com.ellelia.soavirt.utilities.trafficfile;

import com.ellelia.api.traffic.ITrafficMessage;
import com.ellelia.api.traffic.TrafficStreamReader;
import com.ellelia.api.traffic.http.IHttpMessage;
import com.ellelia.api.traffic.http.internal.HttpV1MessageConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrafficRequestCoder {

	public static void main(String[] args) throws IOException {
		String outputDir = "/Users/jdoe/Downloads/virt/acme/october2017/acme/pairs";
		String hashcoded = "/Users/jdoe/Downloads/virt/acme/october2017/acme/hashcoded";
		
		Map<String, Path> map = new HashMap<>();

		Path dir = Paths.get(outputDir);

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			// Subdirectories are skipped, and any exception while reading one file is printed with
			// its path before the scan moves on to the next file.
			stream.forEach(item -> {
				if (Files.isDirectory(item)) {
					return;
				}
				File file = item.toFile();
				try (TrafficStreamReader reader = new TrafficStreamReader(new FileInputStream(file))) {
					// the first message's body is the key; the second message's body is written to a file named by its hash
					Iterator<ITrafficMessage> iter = reader.iterator();
					ITrafficMessage next = iter.next();
					IHttpMessage message = new HttpV1MessageConverter().createNativeMessage(next);
					// Bytes are decoded with the platform default charset.
					String key = new String(message.getBody());
					if (map.containsKey(key)) {
						System.out.println("Duplicate found!");
						System.out.println("First: " + map.get(key).toString());
						System.out.println("Second: " + item.toString());
					} else {
						map.put(key, item);
					}
					
					next = iter.next();
					message = new HttpV1MessageConverter().createNativeMessage(next);
					// Equal keys give equal file names, so a repeated first body makes the later
					// file's second body replace the earlier one.
					File coded = new File(hashcoded, "coded-" + key.hashCode());
					try(BufferedWriter writer = new BufferedWriter(new FileWriter(coded))) {
						writer.write(new String(message.getBody()));
					}
				} catch (Exception ex) {
					System.out.println(item.toString());
					ex.printStackTrace();
				}
			});
		}
	}

}
