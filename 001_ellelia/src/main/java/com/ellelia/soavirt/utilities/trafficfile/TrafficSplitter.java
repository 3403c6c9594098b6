/*
 * Command-line tool that splits one traffic file into several smaller ones. The constructor
 * registers the -f, -d, -n, -p and -h options. process then parses the stored arguments and checks
 * that the input file and the output directory exist. It then streams every message from a
 * TrafficStreamReader into a TrafficSplitterWriter, which starts a new file after each group of
 * pairs.
 */
package com.ellelia.soavirt.utilities.trafficfile;

import com.ellelia.api.traffic.ITrafficMessage;
import com.ellelia.api.traffic.TrafficStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class TrafficSplitter {

	private final Options options = new Options();
	private final Option file;
	private final Option dir;
	private final Option num;
	private final Option prefix;
	private final Option help;
	/**
	 * Kept from the constructor and parsed only when process runs.
	 */
	private final String[] args;

	public TrafficSplitter(String[] args) {
		this.args = args;
		
		this.file = Option.builder("f").argName("file").hasArg()
				.desc("Traffic file to be processed [must be absolute path][required]").build();
		options.addOption(file);

		this.dir = Option.builder("d").argName("dir").hasArg().desc("The output directory for the split traffic files [must be absolute path][required]").build();
		options.addOption(dir);
		
		this.num = Option.builder("n").argName("num").hasArg().desc("The number of message pairs to be written to each traffic file [default: 1]").build();
		options.addOption(num);
		
		this.prefix = Option.builder("p").argName("prefix").hasArg().desc("A prefix to use when creating traffic files [default: Traffic]").build();
		options.addOption(prefix);
		
		this.help = Option.builder("h").argName("help").desc("Prints help").build();
		options.addOption(help);
	}

	public static void main(String[] args) throws FileNotFoundException, IOException {
		new TrafficSplitter(args).process();
	}
	
	// Print help options
	private void printHelp() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar", options);
	}

	public void process() throws FileNotFoundException, IOException {
		// CLI arg processing and verification
		
		CommandLineParser parser = new DefaultParser();
		File trafficFile = null;
		File dest = null;
		int pairs = 1;
		String trafficPrefix = "Traffic";
		
		try {
			// parse the command line arguments
			CommandLine line = parser.parse(options, args);

			// Help is checked before the other options, so -h prints usage and returns even when
			// -f or -d is missing.
			if (line.hasOption(help.getOpt())) {
				printHelp();
				return;
			}

			// None of the options is marked required, so a missing -f or -d is reported here with
			// a message and an early return rather than by a ParseException.
			if (!line.hasOption(file.getOpt())) {
				System.err.println("Missing required option: " + file.getArgName());
				return;
			}
			trafficFile = new File(line.getOptionValue(file.getOpt()));
			if (!trafficFile.exists()) {
				System.err.println("Traffic file doesn't exist. " + trafficFile.getAbsolutePath());
				return;
			}
			
			if(!line.hasOption(dir.getOpt())) {
				System.err.println("Missing required option" + dir.getArgName());
				return;
			}
			dest = new File(line.getOptionValue(dir.getOpt()));
			if(!dest.exists()) {
				System.err.println("Destination directory does not exist: " + dest.getAbsolutePath());
				return;
			}
			
			if(line.hasOption(num.getOpt())) {
				String sPairs = line.getOptionValue(num.getOpt());
				// A non-numeric -n only prints an error; pairs keeps its default of 1 and
				// processing continues.
				try {
					pairs = Integer.parseInt(sPairs);
				} catch(NumberFormatException e) {
					System.err.println("Invalid number specified for " + num.getArgName() + " = " + sPairs);
				}
			}
			
			if(line.hasOption(prefix.getOpt())) {
				trafficPrefix = line.getOptionValue(prefix.getOpt());
			}
			
		} catch (ParseException e) {
			// DefaultParser throws here for an unknown option or an option whose argument is
			// missing.
			System.err.println("CLI args parsing failed. Reason: " + e.getMessage());
			return;
		}
		
		// Traffic Split and Processing
		
		try (FileInputStream fis = new FileInputStream(trafficFile);
			 TrafficStreamReader reader = new TrafficStreamReader(fis);
			 TrafficSplitterWriter writer = new TrafficSplitterWriter(pairs, dest, trafficPrefix)){
			 // Resources close in reverse order, so the writer closes first, closing any partly
			 // filled last file and printing totals, before the reader and the input stream close.
			 Iterator<ITrafficMessage> iter = reader.iterator();
			 while (iter.hasNext()) {
				 // Each message is closed right after it has been written.
				 try (ITrafficMessage message = iter.next()){
					 writer.write(message);
				 }
			 }
		} 
	}

}
