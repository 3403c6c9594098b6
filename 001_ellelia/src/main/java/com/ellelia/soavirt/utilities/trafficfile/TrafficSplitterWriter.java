/*
 * Writes traffic messages into numbered files, each holding a fixed number of message pairs. With
 * numPairs 2 each file takes four messages, so ten messages give prefix-1.txt and prefix-2.txt
 * with four each and prefix-3.txt with two.
 */
package com.ellelia.soavirt.utilities.trafficfile;

import com.ellelia.api.traffic.ITrafficMessage;
import com.ellelia.api.traffic.TrafficStreamWriter;

import java.io.File;
import java.io.IOException;

public class TrafficSplitterWriter implements AutoCloseable {
	
	private final int numMessages;
	private final File outputDir;
	private final String prefix;
	private TrafficStreamWriter writer = null;
	private int fileCount = 0;
	private int messageCount = 0;
	private int totalCount = 0;
	
	public TrafficSplitterWriter(int numPairs, File outputDir, String prefix) {
		// each pair is two messages
		this.numMessages = numPairs * 2;
		this.outputDir = outputDir;
		this.prefix = prefix;
	}
	
	public void write(ITrafficMessage message) throws IOException {
		// Files are opened lazily, so no empty file is left after the last full group; fileCount
		// is incremented before use, so names start at 1.
		if(writer == null) {
			writer = new TrafficStreamWriter(new File(outputDir, prefix + "-" + ++fileCount + ".txt"), "http-v1", false);
		}
		writer.write(message);
		System.out.println("Processed message: " + ++totalCount);
		if(++messageCount == numMessages) {
			messageCount = 0;
			writer.close();
			writer = null;
			System.out.println("Finsished writing file: " + prefix + "-" + fileCount + ".txt");
		}
	}

	@Override
	public void close() throws IOException {
		// Closes a partly filled last file; a full one was already closed in write.
		if(writer != null) {
			writer.close();
		}
		System.out.println("Processed a total of: " + totalCount + " messages.");
		System.out.println("Created a toal of: " + fileCount + " files.");
	}

}
