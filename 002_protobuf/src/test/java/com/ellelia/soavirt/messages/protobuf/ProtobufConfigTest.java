/*
 * Tests that the log_level setting of ProtobufConfig sets the threshold of the logger it builds,
 * and that the values "debug", "0" and "5" are refused with a CustomConversionException naming the
 * value.
 */
package com.ellelia.soavirt.messages.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.message.CustomConversionException;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProtobufConfigTest {

	private static ProtobufConfig config(String logLevel) {
		// The stub configuration answers only log_level; every other key reads as the empty
		// string.
		return new ProtobufConfig(key -> "log_level".equals(key) ? logLevel : "");
	}

	@Test
	void logLevelSetsWhatTheLoggerPrints() throws Exception {
		assertTrue(config("4").getLogger().isDebugEnabled());

		Logger errorsOnly = config(" 1 ").getLogger();
		var out = new ByteArrayOutputStream();
		var stdout = System.out;
		// The logger prints to standard output, so a buffer takes its place here; the finally
		// block puts the real stream back even when a call throws.
		System.setOut(new PrintStream(out, true));
		try {
			errorsOnly.warn("not shown");
			errorsOnly.error("failed {} of {}", 2, 3);
		} finally {
			System.setOut(stdout);
		}
		// With level " 1 ", spaces included, the warning is dropped and only the error is printed,
		// its two {} placeholders filled in order with 2 and 3.
		assertEquals("ERROR Protobuf - failed 2 of 3", out.toString().strip());
	}

	@ParameterizedTest
	@ValueSource(strings = { "debug", "0", "5" })
	void badLogLevelRefused(String value) {
		var e = assertThrows(CustomConversionException.class, () -> config(value).getLogger());
		assertEquals("Incorrect value for log_level: " + value, e.getMessage());
	}
}
