/*
 * Turns the kinds of tool input the platform delivers into one string. canProcessInput tells
 * whether an input is one of the five handled types, and getInputString dispatches on the runtime
 * type to a parse method per kind, each also usable alone. Failures reading or converting the
 * input are rethrown as CustomToolException with the cause attached.
 */
package com.ellelia.soavirt.util;

import com.ellelia.api.Application;
import com.ellelia.api.UserMethodException;
import com.ellelia.api.tool.CustomToolException;
import com.ellelia.api.tool.IBrowserContentsInput;
import com.ellelia.api.tool.IDataInput;
import com.ellelia.api.tool.IDomInput;
import com.ellelia.api.tool.ITextInput;
import com.ellelia.api.tool.IToolContext;
import com.ellelia.api.tool.IToolInput;
import com.ellelia.api.tool.ITrafficInput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class InputUtil {

    /**
     * Null and any other input type give false; getInputString throws for those same cases.
     */
    public static boolean canProcessInput(IToolInput input) {
        if (input == null) {
            return false;
        }

        if (input instanceof IBrowserContentsInput || input instanceof IDataInput || input instanceof IDomInput || input instanceof ITextInput || input instanceof ITrafficInput) {
            return true;
        }

        return false;
    }

    /**
     * The instanceof checks run in order and the first match wins, so an input implementing
     * several of these interfaces is read as the earliest, text before data, DOM, traffic and
     * browser contents.
     */
    public static String getInputString(IToolInput input, IToolContext context) throws CustomToolException {
        if (input == null) {
            throw new CustomToolException("Recieved null input!");
        } else if (input instanceof ITextInput) {
            return ((ITextInput) input).getString();
        } else if (input instanceof IDataInput) {
            return parseDataInput((IDataInput) input, context);
        } else if (input instanceof IDomInput) {
            return parseDomInput((IDomInput) input);
        } else if (input instanceof ITrafficInput) {
            return parseTrafficInput((ITrafficInput) input);
        } else if (input instanceof IBrowserContentsInput) {
            return parseBrowserContentsInput((IBrowserContentsInput) input);
        }

        throw new CustomToolException("Could not parse input, unknown input type: " + input.getClass().getName());
    }

    /**
     * Reads line by line and ends every line with '\n', so "a\r\nb" becomes "a\nb\n"; a null
     * stream yields an empty string.
     */
    public static String parseDataInput(IDataInput input, IToolContext context) throws CustomToolException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            InputStream stream = input.getInputStream(context);
            if (stream != null) {
                reader = new BufferedReader(input.getReader(context));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            throw new CustomToolException("Error parsing data input into string.", e);
        } finally {
            // A failure while closing only shows a message, so text already read is still
            // returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Application.showMessage(e.getLocalizedMessage());
                }
            }
        }

        return sb.toString();
    }

    public static String parseDomInput(IDomInput input) throws CustomToolException {
        Document doc = input.getDOM();
        try {
            return XMLUtil.getStringFromDocument(doc);
        } catch (TransformerException e) {
            throw new CustomToolException("Error transforming XML document into string.", e);
        }
    }

    /**
     * Joins the non-null parts in a fixed order, endpoint, request header, request body, response
     * header, response body, with a blank line after each but the body; absent parts leave no gap,
     * so a lone response body comes back unchanged.
     */
    public static String parseTrafficInput(ITrafficInput input) {
        String endpoint = input.getEndpoint();
        String requestHeader = input.getRequestHeader();
        String requestBody = input.getRequestBody();
        String responseHeader = input.getResponseHeader();
        String responseBody = input.getResponseBody();
        StringBuilder sb = new StringBuilder();

        if (endpoint != null) {
            sb.append(endpoint).append("\n\n");
        }
        if (requestHeader != null) {
            sb.append(requestHeader).append("\n\n");
        }
        if (requestBody != null) {
            sb.append(requestBody).append("\n\n");
        }
        if (responseHeader != null) {
            sb.append(responseHeader).append("\n\n");
        }
        if (responseBody != null) {
            sb.append(responseBody);
        }

        return sb.toString();
    }

    public static String parseBrowserContentsInput(IBrowserContentsInput input) throws CustomToolException {
        try {
            // Rewraps UserMethodException as CustomToolException so callers handle one exception
            // type.
            return input.getHTML();
        } catch (UserMethodException e) {
            throw new CustomToolException("Error getting the HTML string from the browser contents input.", e);
        }
    }

}
