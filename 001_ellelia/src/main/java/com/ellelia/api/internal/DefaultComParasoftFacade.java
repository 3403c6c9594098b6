/*
 * Implements the facade interface with inert defaults, so code written against it can run without
 * a host behind it. Most methods do nothing or return null, an empty string or an empty array. The
 * encoding helpers, reader creation, the wrapper factories and the transport-configuration factory
 * do real work. The nested wrapper holds content either as bytes or as a string, plus an optional
 * encoding, and converts lazily between the two, caching the result. Wherever an encoding is null
 * or unsupported, conversion falls back to the platform default charset.
 */
package com.ellelia.api.internal;

import com.ellelia.api.Action;
import com.ellelia.api.Context;
import com.ellelia.api.Hook;
import com.ellelia.api.IEvent;
import com.ellelia.api.ScriptingContext;
import com.ellelia.api.loadtest.output.LoadTestOutput;
import com.ellelia.api.message.ICustomXMLConverter;
import com.ellelia.api.transport.ICustomTransportConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DefaultComParasoftFacade implements IComParasoftFacade {

	public void addHttpHeader(String headerName, String headerValue, Context context) {
		// do nothing
	}

	public IByteStringWrapper createByteStringWrapper(byte[] data, String encoding) {
		// The byte and string factories both build the DOM-capable wrapper, so a caller holding
		// the byte-string type can still be handed an object that parses its content with getDom.
		return new DefaultDOMStringWrapper(data, encoding);
	}

	public IByteStringWrapper createByteStringWrapper(String data, String encoding) {
		return new DefaultDOMStringWrapper(data, encoding);
	}

	public IDOMStringWrapper createDOMStringWrapper(Document xml, String encoding) {
		return new DefaultDOMStringWrapper(xml, encoding);
	}

	public IDOMStringWrapper createDOMStringWrapper(InputSource source) throws IOException, ParserConfigurationException, SAXException {
		// The source is parsed with namespaces on and external entities disabled, then serialized
		// back to a string that has no encoding attached.
		return new DefaultDOMStringWrapper(source);
	}

	public IDOMStringWrapper createDOMStringWrapper(String xml, String encoding) {
		return new DefaultDOMStringWrapper(xml, encoding);
	}

	public void execute(String projectPath) {
		// do nothing
	}

	public Action getAction(String path) {
		return null;
	}

	public Connection getConnection(String driver, String url, String username, String password) throws SQLException {
		return null;
	}

	public ScriptingContext getContext() {
		// A new context is built on every call, so values put into one context are not visible
		// through the next call.
		return new DefaultScriptingContext();
	}

	public Driver getDriver(String driverPath) throws SQLException {
		return null;
	}

	/**
	 * A null string gives an empty array rather than null; a null or unsupported character set
	 * falls back to the platform default, e.g. "é" with "UTF-8" gives two bytes.
	 */
	public byte[] getEncodedBytes(String string, String characterSet) {
		if (null == string) {
			return new byte[0];
		} else {
			try {
				return (characterSet != null) ? string.getBytes(characterSet) : string.getBytes();
			} catch (UnsupportedEncodingException e) {
				return string.getBytes();
			}
		}
	}

	/**
	 * Mirrors getEncodedBytes: null bytes give an empty string, and a null or unsupported
	 * character set decodes with the platform default.
	 */
	public String getEncodedString(byte[] bytes, String characterSet) {
		if (null == bytes) {
			return new String();
		} else {
			try {
				return (characterSet != null) ? new String(bytes, characterSet) : new String(bytes);
			} catch (UnsupportedEncodingException e) {
				return new String(bytes);
			}
		}
	}

	/**
	 * The named encoding is used only when it is non-null and supported; otherwise ret stays null
	 * and the platform default reader is built instead.
	 */
	public InputStreamReader createReader(InputStream in, String fallBackEncoding) {
		InputStreamReader ret = null;
		if (null != fallBackEncoding) {
			try {
				ret = new InputStreamReader(in, fallBackEncoding);
			} catch (UnsupportedEncodingException e) {
				// do nothing
			}
		}
		if (null == ret) {
			ret = new InputStreamReader(in);
		} 
		return ret;
	}

	public Hook getHook(String name) {
		return null;
	}

	public String getMessageReporterError() {
		// All four reporter getters return the same shared empty-string constant.
		return EMPTY_STRING;
	}

	public String getMessageReporterInfo() {
		return EMPTY_STRING;
	}

	public String getMessageReporterWarn() {
		return EMPTY_STRING;
	}

	public String getMessageReporterDebug() {
		return EMPTY_STRING;
	}

	public IEvent getNewEvent(Object obj) {
		return null;
	}

	public ICustomTransportConfiguration newCustomTransportConfigurationImpl() {
		// Each call returns a fresh configuration with its own empty map, so settings are not
		// shared between instances.
		return new DefaultTransportConfig();
	}

	public Object newMetric(String type, String value, String id, String name) {
		return null;
	}

	public void onEvent(Object eventName, IEvent obj) {
		// do nothing
	}

	public void popupMessage(String message) {
		// do nothing
	}
	
	public byte[] readBinaryFile(File binaryFilePath) {
		// The file argument is ignored, and every call returns the same zero-length array.
		return EMPTY_BYTES;
	}

	public String readTextFile(File textFilePath) throws IOException {
		return EMPTY_STRING;
	}

	public void report(String id, String event, Object obj, int status, String details) {
		// do nothing
	}

	public String serialize(Document xmlObject) {
		return EMPTY_STRING;
	}

	public void setProfileRampUpTimes(String profileName, long[] rampUpTimesMs)	throws Exception {
		// do nothing
	}

	public void showMessage(String message) {
		// Both showMessage overloads print only the message to standard output; the level and flag
		// arguments are ignored.
		System.out.println(message);
	}

	public void showMessage(String message, int level, boolean sourceAsString) {
		System.out.println(message);
	}

	public Object testLatency(LoadTestOutput output, double testLatency, long diff) {
		return null;
	}

	public Object testLoss(LoadTestOutput output, int errors) {
		return null;
	}

	public Object testServerTime(LoadTestOutput output, double testServerTime) {
		return null;
	}

	public Object testThroughput(LoadTestOutput output, float throughput) {
		return null;
	}

	public void warn(Throwable error) {
		// do nothing
	}

	private final static String EMPTY_STRING = "";
	private final static byte[] EMPTY_BYTES = new byte[0];

	@Override
	public ICustomXMLConverter getXMLConverter(String idOrName) {
		return null;
	}

	/**
	 * Keeps content as bytes, as a string, or both, starting from whichever its constructor
	 * received. getBytes and getString fill in the other form on demand and cache it, so which
	 * form is present depends on the order of earlier calls.
	 */
	private static final class DefaultDOMStringWrapper implements IDOMStringWrapper {
		DefaultDOMStringWrapper(byte[] bytes, String characterEncoding) {
			this.bytes = bytes;
			this.characterEncoding = characterEncoding;
		}

		DefaultDOMStringWrapper(String string, String characterEncoding) {
			this.string = string;
			this.characterEncoding = characterEncoding;
		}

		/**
		 * A parse failure reaches the caller.
		 */
		DefaultDOMStringWrapper(InputSource source) throws IOException, ParserConfigurationException, SAXException {
			// The source is parsed first, then passed to the Document constructor. The null
			// encoding means later byte conversions use the platform default.
			this(getDom(source), null);
		}

		/**
		 * Serializes the document with a default Transformer into a string. If the transform
		 * fails, the stack trace is printed and the string keeps whatever the writer had received,
		 * possibly nothing.
		 */
		DefaultDOMStringWrapper(Document xml, String characterEncoding) {
			StringWriter writer = null;
			try {
				writer = new StringWriter();
				writeDocument(xml, new StreamResult(writer));
			} catch (TransformerException e) {
				e.printStackTrace();
			} finally {
				if (null != writer) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// writer is always non-null at this point, and closing a StringWriter leaves its
			// contents readable.
			this.string = writer.toString();
			this.characterEncoding = characterEncoding;
		}

		public String getString() {
			return getString(true);
		}

		/**
		 * getCurrentObject prefers bytes. Once getBytes has cached bytes, even a wrapper built
		 * from a string hands out a decoding InputStreamReader instead of a StringReader.
		 */
		public Reader getReader() {
			Reader ret = null;
			Object current = getCurrentObject();
			if (current instanceof String) {
				ret = new StringReader((String) current);
			} else {
				if (null != characterEncoding) {
					try {
						ret = new InputStreamReader(getInputStream(), characterEncoding);
					} catch (UnsupportedEncodingException e) {
						// do nothing
					}
				}
				if (null == ret) {
					ret = new InputStreamReader(getInputStream());
				}
			}
			return ret;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(getBytes());
		}

		public String getCharacterEncoding() {
			return characterEncoding;
		}

		/**
		 * The encoded result is stored in the bytes field, so later calls return the same array.
		 * For example, the string "é" with "UTF-8" caches two bytes.
		 */
		public byte[] getBytes() {
			if (null == bytes) {
				if (null != characterEncoding) {
					try {
						bytes = string.getBytes(characterEncoding);
					} catch (UnsupportedEncodingException e) {
						// do nothing
					}
				}
				if (null == bytes) {
					bytes = string.getBytes();
				}
			}
			return bytes;
		}

		/**
		 * Every call re-parses the string form, so each call returns a new Document. An
		 * IOException from the parser is rethrown wrapped in a SAXException.
		 */
		public Document getDom() throws SAXException, ParserConfigurationException {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			disableExternalEntities(builderFactory);
			try {
				return builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(getString())));
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}

		/**
		 * When setInternalString is false, the decoded string is returned without being cached, so
		 * toString can read the content without changing the wrapper's state.
		 */
		private String getString(boolean setInternalString) {
			String tmpString = this.string;
			if (null == tmpString) {
				if (null != characterEncoding) {
					try {
						tmpString = new String(bytes, characterEncoding);
					} catch (UnsupportedEncodingException e) {
						// do nothing
					}
				}
				if (null == tmpString) {
					tmpString = new String(bytes);
				}
				if (setInternalString) {
					string = tmpString;
				}
			}
			return tmpString;
		}

		@Override
		public String toString() {
			if (null == string) {
				return getString(false);
			}
			return string;
		}

		/**
		 * Bytes win over the string when both are present; this decides which kind of reader
		 * getReader builds.
		 */
		private Object getCurrentObject() {
			Object obj = bytes;
			if (null == obj) {
				obj = string;
			}
			return obj;
		}

		private static void writeDocument(Document document, Result result) throws TransformerException {
			DOMSource domSource = new DOMSource(document);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(domSource, result);
		}

		private static Document getDom(InputSource source) throws IOException, ParserConfigurationException, SAXException {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			disableExternalEntities(builderFactory);
			return builderFactory.newDocumentBuilder().parse(source);
		}

		// Keep the parser from resolving external entities and DTDs.
		private static void disableExternalEntities(DocumentBuilderFactory builderFactory) {
			// setFeature throws at the first unsupported feature, so any features after it are
			// left at the factory defaults and parsing still goes ahead.
			try {
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
		}

		/**
		 * Each constructor sets at least one of bytes and string; the other stays null until
		 * getBytes or getString(true) fills it. characterEncoding may be null.
		 */
		private byte[] bytes = null;
		private String string = null;
		private final String characterEncoding;
	}
	
	/**
	 * Stores string settings in a HashMap. remove leaves entries in place, and keep-alive is
	 * always reported as off.
	 */
	private static class DefaultTransportConfig implements ICustomTransportConfiguration {

		private final Map<String, String> _map = new HashMap<String, String>();

		@Override
		public boolean isConnectionKeepAlive() {
			return false;
		}

		public String get(String key, ScriptingContext context) {
			// The context argument is ignored, so this is the same lookup as getString.
			return _map.get(key);
		}

		public String getString(String key) {
			return _map.get(key);
		}

		public void setString(String key, String value) {
			_map.put(key, value);
		}

		/**
		 * Entries are never removed; the only way to make a lookup return null is setString(key,
		 * null), which the HashMap accepts.
		 */
		public void remove(String key) {
			// nothing to do
		}				
	}	
	
}
