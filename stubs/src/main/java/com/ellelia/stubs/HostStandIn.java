/*
 * Stand-in for the host application that loads custom tools (ICustomTool), message converters
 * (ICustomXMLConverter) and schema generators (ISchemaGenerator). It is not that application: it
 * only loads the named class, hands it a configuration made of key=value arguments and a context,
 * and prints what the class reports and outputs.
 */
package com.ellelia.stubs;

import com.ellelia.api.message.DefaultNativeMessage;
import com.ellelia.api.message.ICustomXMLConverter;
import com.ellelia.api.message.ICustomXMLConverterConfiguration;
import com.ellelia.api.message.IMessageType;
import com.ellelia.api.message.ISchemaGenerator;
import com.ellelia.api.message.IXMLMessage;
import com.ellelia.api.tool.DefaultTextInput;
import com.ellelia.api.tool.ICustomTool;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.api.tool.IOutputManager;
import com.ellelia.api.tool.ITextInput;
import com.ellelia.api.tool.IToolContext;
import com.ellelia.api.tool.IToolInput;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Forms:
 * <pre>
 * tool     TOOL_CLASS [key=value ...]
 * toxml    CONVERTER_CLASS NATIVE_FILE [key=value ...]
 * tonative CONVERTER_CLASS XML_FILE OUT_FILE [key=value ...]
 * schema   GENERATOR_CLASS TYPE_ID [key=value ...]
 * </pre>
 */
public final class HostStandIn {

	private HostStandIn() {
	}

	/**
	 * Ends with status 1 when the form fails or the class throws, also while threads it started
	 * still run.
	 */
	public static void main(String[] args) {
		boolean success;
		try {
			success = run(args);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		if (!success) {
			System.exit(1);
		}
	}

	/**
	 * Runs one form and tells whether it succeeded; what the class reports or outputs is printed.
	 */
	public static boolean run(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: tool TOOL_CLASS [key=value ...] | toxml CONVERTER_CLASS NATIVE_FILE [key=value ...]"
					+ " | tonative CONVERTER_CLASS XML_FILE OUT_FILE [key=value ...] | schema GENERATOR_CLASS TYPE_ID [key=value ...]");
			return false;
		}
		Object loaded = Class.forName(args[1]).getDeclaredConstructor().newInstance();
		switch (args[0]) {
		case "tool": {
			Settings settings = new Settings(args, 2);
			ICustomTool tool = (ICustomTool) loaded;
			if (!tool.isValidConfig(settings)) {
				System.out.println("Invalid configuration.");
				return false;
			}
			boolean success = tool.execute(new DefaultTextInput("", "UTF-8", "text/plain"), new ToolContext(settings));
			System.out.println("Tool result: " + success);
			return success;
		}
		case "toxml": {
			Settings settings = new Settings(args, 3);
			byte[] bytes = Files.readAllBytes(Path.of(args[2]));
			IXMLMessage xml = ((ICustomXMLConverter) loaded).toXML(new DefaultNativeMessage(bytes, null, null), () -> settings);
			System.out.println(xml.getString());
			return true;
		}
		case "tonative": {
			Settings settings = new Settings(args, 4);
			String xml = Files.readString(Path.of(args[2]));
			IXMLMessage message = new IXMLMessage() {
				public String getString() {
					return xml;
				}

				public IMessageType getMessageType() {
					return null;
				}
			};
			Files.write(Path.of(args[3]), ((ICustomXMLConverter) loaded).toNative(message, () -> settings).getBytes());
			System.out.println("Wrote " + args[3]);
			return true;
		}
		case "schema": {
			String id = args[2];
			IMessageType type = new IMessageType() {
				public String getName() {
					return id;
				}

				public String getId() {
					return id;
				}
			};
			URI uri = ((ISchemaGenerator) loaded).generateSchema(type, new Settings(args, 3));
			System.out.println(uri);
			if (uri == null) {
				return false;
			}
			// Prints the schemas in the folder of the URI: the message's schema and the ones it imports.
			try (Stream<Path> files = Files.list(Path.of(uri).getParent())) {
				for (Path file : (Iterable<Path>) files.sorted()::iterator) {
					System.out.println("Schema " + file.getFileName() + ":");
					System.out.println(Files.readString(file));
				}
			}
			return true;
		}
		default:
			System.err.println("Unknown form: " + args[0]);
			return false;
		}
	}

	/**
	 * Settings from key=value arguments. A key that is not given reads as "", as a settings form
	 * left empty does.
	 */
	private static final class Settings implements ICustomToolConfiguration, ICustomXMLConverterConfiguration {
		private final Map<String, String> values = new HashMap<>();

		Settings(String[] args, int from) {
			for (int i = from; i < args.length; i++) {
				int equals = args[i].indexOf('=');
				if (equals < 0) {
					throw new IllegalArgumentException("Not a key=value setting: " + args[i]);
				}
				values.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			}
		}

		public String getString(String key) {
			return values.getOrDefault(key, "");
		}
	}

	/**
	 * Reports and outputs of a tool go to standard output.
	 */
	private static final class ToolContext implements IToolContext, IOutputManager {
		private final Settings settings;

		ToolContext(Settings settings) {
			this.settings = settings;
		}

		public ICustomToolConfiguration getConfiguration() {
			return settings;
		}

		public void report(String message) {
			System.out.println("Report: " + message);
		}

		public IOutputManager getOutputManager() {
			return this;
		}

		public boolean runOutput(String name, IToolInput input, IToolContext context) {
			System.out.println("Output " + name + ":");
			System.out.println(((ITextInput) input).getString());
			return true;
		}
	}
}
