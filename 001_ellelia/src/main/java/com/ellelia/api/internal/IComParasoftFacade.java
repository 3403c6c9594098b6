/*
 * Declares the facade that scripting code calls for host services: HTTP headers, wrapping of byte,
 * string and XML content, charset conversion, database connections, context, action and hook
 * lookup, reporting and messages, events, metrics, load-test checks, and XML converters and
 * transport configurations. Callers reach everything through this interface, so an implementation
 * can back it with real services or with inert defaults. Each wrapper factory accepts either raw
 * content plus an encoding or an XML source.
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface IComParasoftFacade {
	void addHttpHeader(String headerName, String headerValue, Context scriptingContext);
	/**
	 * The byte and string variants return the byte-string type; the Document, InputSource and
	 * XML-string variants return the DOM-capable type.
	 */
	IByteStringWrapper createByteStringWrapper(byte[] bytes, String characterEncoding);
	IByteStringWrapper createByteStringWrapper(String string, String characterEncoding);
	IDOMStringWrapper createDOMStringWrapper(Document xml, String characterEncoding);
	/**
	 * The only factory that declares parse and I/O exceptions, because it must read and parse the
	 * source before it can build a wrapper.
	 */
	IDOMStringWrapper createDOMStringWrapper(InputSource source) throws IOException, ParserConfigurationException, SAXException;
	IDOMStringWrapper createDOMStringWrapper(String xmlString, String characterEncoding);
	void execute(String projectPath);
	Action getAction(String path);
	Connection getConnection(String driver, String url, String username, String password) throws SQLException;
	ScriptingContext getContext();
	Driver getDriver(String driverPath) throws SQLException;
	/**
	 * getEncodedBytes and getEncodedString are inverse conversions between text and bytes in a
	 * named character set.
	 */
	byte[] getEncodedBytes(String str, String characterEncoding);
	String getEncodedString(byte[] bytes, String characterEncoding);
	/**
	 * The encoding is named a fallback, which leaves implementations room to choose a different
	 * one.
	 */
	InputStreamReader createReader(InputStream in, String fallBackEncoding);
	Hook getHook(String name);
	String getMessageReporterError();
	String getMessageReporterInfo();
	String getMessageReporterWarn();
	String getMessageReporterDebug();
	IEvent getNewEvent(Object t);
	ICustomTransportConfiguration newCustomTransportConfigurationImpl();
	Object newMetric(String metricName, String metricValue, String metricId, String metricDescription);
	void onEvent(Object message, IEvent messageEvent);
	void popupMessage(String message);
	byte[] readBinaryFile(File binaryFilename);
	String readTextFile(File filename) throws IOException;
	void report(String id, String event, Object obj, int status, String details);
	String serialize(Document xmlObject);
	void setProfileRampUpTimes(String profileUid, long[] timesMs) throws Exception;
	void showMessage(String dialogTitle);
	void showMessage(String message, int status, boolean showTime);
	/**
	 * The four load-test checks each take the output being checked and one measured quantity, and
	 * return a plain Object.
	 */
	Object testLatency(LoadTestOutput loadTestOutput, double d, long ms);
	Object testLoss(LoadTestOutput loadTestOutput, int lossOfMessage);
	Object testServerTime(LoadTestOutput loadTestOutput, double maxResponseTimeMs);
	Object testThroughput(LoadTestOutput loadTestOutput, float throughputHps);
	void warn(Throwable ex);
	ICustomXMLConverter getXMLConverter(String idOrName);
}
