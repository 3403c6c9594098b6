/*
 * Checks that InputUtil.getInputString turns each kind of tool input into one string, and that
 * null, unknown and failing inputs become CustomToolExceptions. Text and browser contents come
 * back as they are, data is read through its Reader, a DOM is serialized, and traffic is joined
 * into five parts.
 */
package com.ellelia.soavirt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.UserMethodException;
import com.ellelia.api.tool.CustomToolException;
import com.ellelia.api.tool.IBrowserContentsInput;
import com.ellelia.api.tool.IDataInput;
import com.ellelia.api.tool.IDomInput;
import com.ellelia.api.tool.ITextInput;
import com.ellelia.api.tool.IToolContext;
import com.ellelia.api.tool.IToolInput;
import com.ellelia.api.tool.ITrafficInput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class InputUtilTest {

    @Test
    void eachInputKindBecomesOneString() throws Exception {
        assertEquals("text", InputUtil.getInputString((ITextInput) () -> "text", null));

        IDataInput data = new IDataInput() {
            public InputStream getInputStream(IToolContext context) {
                return new ByteArrayInputStream(new byte[1]);
            }

            public Reader getReader(IToolContext context) {
                return new StringReader("a\r\nb");
            }
        };
        // CRLF becomes LF and the last line also gets a newline, so the reader is read line by
        // line and the one-byte stream plays no part in the result.
        assertEquals("a\nb\n", InputUtil.getInputString(data, null));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("root"));
        // Only the end is checked, since an XML declaration may come before the element.
        assertTrue(InputUtil.getInputString((IDomInput) () -> doc, null).endsWith("<root/>"));

        ITrafficInput traffic = new ITrafficInput() {
            public String getEndpoint() {
                return "E";
            }

            public String getRequestHeader() {
                return null;
            }

            public String getRequestBody() {
                return "Q";
            }

            public String getResponseHeader() {
                return null;
            }

            public String getResponseBody() {
                return "B";
            }
        };
        // Endpoint, request header, request body, response header and response body are joined by
        // newlines, with each null header giving an empty part: E, "", Q, "", B.
        assertEquals("E\n\nQ\n\nB", InputUtil.getInputString(traffic, null));

        assertEquals("<html/>", InputUtil.getInputString((IBrowserContentsInput) () -> "<html/>", null));
    }

    @Test
    void failuresBecomeCustomToolExceptions() {
        // Null input gives a CustomToolException, not a NullPointerException.
        assertThrows(CustomToolException.class, () -> InputUtil.getInputString(null, null));
        assertFalse(InputUtil.canProcessInput(null));
        IToolInput unknown = new IToolInput() {
        };
        // An IToolInput of none of the known kinds cannot be processed.
        assertFalse(InputUtil.canProcessInput(unknown));
        assertThrows(CustomToolException.class, () -> InputUtil.getInputString(unknown, null));
        IBrowserContentsInput broken = () -> {
            throw new UserMethodException("closed");
        };
        // The UserMethodException is kept as the cause, so its message survives.
        assertEquals("closed", assertThrows(CustomToolException.class, () -> InputUtil.getInputString(broken, null)).getCause().getMessage());
    }
}
