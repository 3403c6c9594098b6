/*
 * Reads parts of an HTTP message through the IHttpHeaders and IHttpMessage interfaces: the start
 * line, single header values, and the charset named in Content-Type. The start-line helpers split
 * the first line on single spaces and pick tokens by position. isRequest decides whether that line
 * is a request line or a status line. The absolute-URI path joins the request target with the Host
 * header, and the body helper decodes raw body bytes with the charset from the headers or a
 * fallback.
 */
package com.ellelia.api.traffic.http.internal;

import com.ellelia.api.traffic.http.IHttpHeader;
import com.ellelia.api.traffic.http.IHttpHeaders;
import com.ellelia.api.traffic.http.IHttpMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class HttpMessageUtil {
    private static final String HTTP_SLASH = "HTTP/";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String HOST = "Host";

    private static final String CHARSET_EQUALS = "charset=";
    /**
     * Matched as a suffix of the port text in Host, so both port 443 and port 8443 select the
     * https scheme.
     */
    private static final String HTTPS_PORT_SUFFIX = "443";

    private HttpMessageUtil() {
    }

    public static boolean isRequest(IHttpMessage msg) {
        return HttpMessageUtil.isRequest(msg.getHeaders());
    }

    /**
     * A status line such as "HTTP/1.1 200 OK" starts with "HTTP/"; any other first line, including
     * an empty one, counts as a request.
     */
    public static boolean isRequest(IHttpHeaders headers) {
        return !headers.getFirstLine().startsWith(HTTP_SLASH);
    }

    /**
     * For a response line this returns the protocol version, and an empty first line yields an
     * empty string because split keeps one empty element.
     */
    public static String getRequestMethodName(IHttpHeaders headers) {
        String[] firstLineParts = headers.getFirstLine().split(" ");
        return firstLineParts.length > 0 ? firstLineParts[0] : null;
    }

    /**
     * Request lines hold the version third ("GET /x HTTP/1.1") and status lines hold it first
     * ("HTTP/1.1 200 OK"); null when that token is absent.
     */
    public static String getHttpVersion(IHttpHeaders headers) {
        String[] firstLineParts = headers.getFirstLine().split(" ");
        if (HttpMessageUtil.isRequest(headers)) {
            return firstLineParts.length > 2 ? firstLineParts[2] : null;
        } else {
            return firstLineParts.length > 0 ? firstLineParts[0] : null;
        }
    }

    public static String getRequestResource(IHttpHeaders headers) {
        String[] firstLineParts = headers.getFirstLine().split(" ");
        return firstLineParts.length > 1 ? firstLineParts[1] : null;
    }

    public static String getAbsoluteRequestResource(IHttpHeaders headers) throws URISyntaxException {
        URI uri = HttpMessageUtil.getAbsoluteResourceUri(headers);
        return uri != null ? uri.toString() : null;
    }

    public static URI getAbsoluteResourceUri(IHttpHeaders headers) throws URISyntaxException {
        return HttpMessageUtil.getAbsoluteResourceUri(HttpMessageUtil.getRequestResource(headers), headers);
    }

    /**
     * A null target gives null and an absolute target is returned as parsed; a relative one is
     * resolved against a base built from Host, and stays relative when Host is missing or empty.
     */
    private static URI getAbsoluteResourceUri(String requestUri, IHttpHeaders headers) throws URISyntaxException {
        if (requestUri == null) {
            return null;
        }

        URI uri = new URI(requestUri);

        if (!uri.isAbsolute()) {
            String host = HttpMessageUtil.getHeader(headers, HttpMessageUtil.HOST);
            if (host != null && !host.isEmpty()) {
                String scheme = HTTP;
                String hostName = host;
                int port = -1;
                int colIndex = host.indexOf(':');
                // Port parsing runs only when the colon follows at least one character; if the
                // text after it is not a number, the exception is swallowed and the scheme, host
                // name and port keep their defaults, so the whole Host value becomes the host
                // name.
                if (colIndex > 0) {
                    try {
                        String portStr = host.substring(colIndex + 1, host.length());
                        port = Integer.parseInt(portStr);
                        if (portStr.endsWith(HTTPS_PORT_SUFFIX)) {
                            scheme = HTTPS;
                        }
                        hostName = host.substring(0, colIndex);
                    } catch (NumberFormatException e) {
                        // ignored
                    }
                }
                uri = new URI(scheme, null, hostName, port, null, null, null).resolve(uri);
            }
        }

        return uri;
    }

    /**
     * The fallback name goes through Charset.forName before the headers are read, so an illegal or
     * unsupported name throws even when Content-Type names a valid charset.
     */
    public static String getBodyString(IHttpMessage message, String fallbackEncoding) {
        return new String(message.getBody(), HttpMessageUtil.getCharSet(message.getHeaders(),
                                                                        Charset.forName(fallbackEncoding)));
    }

    public static Charset getCharSet(IHttpHeaders headers, Charset fallback) {
        String name = HttpMessageUtil.getCharSet(headers);

        if (name != null) {
            // Charset.forName signals illegal or unsupported names with IllegalArgumentException
            // subclasses; these are swallowed so the fallback is used instead.
            try {
                return Charset.forName(name);
            } catch (IllegalArgumentException e) {
                // ignored
            }
        }

        // A null fallback becomes UTF-8, so this overload never returns null.
        if (fallback == null) {
            fallback = StandardCharsets.UTF_8;
        }
        return fallback;
    }

    public static String getCharSet(IHttpHeaders headers) {
        String contentType = getContentType(headers);
        if (contentType == null || contentType.isEmpty()) {
            return null;
        }

        return HttpMessageUtil.getCharSetFromContentType(contentType);
    }

    private static String getCharSetFromContentType(String contentType) {
        String ret = null;
        int idx = contentType.toLowerCase().indexOf(CHARSET_EQUALS);
        if (idx > -1) {
            ret = contentType.substring(idx + CHARSET_EQUALS.length());

            int semiColon = ret.indexOf(";");
            if (semiColon != -1) {
                // stop at the first ;
                ret = ret.substring(0, semiColon);
            }

            // Quotes are stripped from both ends after the cut at ';': 'text/html;
            // charset="utf-8"; q=1' becomes '"utf-8"' and then 'utf-8'. Spaces are not trimmed.
            while (ret.endsWith("\"")) {
                ret = ret.substring(0, ret.length() - 1);
            }

            while (ret.startsWith("\"")) {
                ret = ret.substring(1, ret.length());
            }
        }
        return ret;
    }

    public static String getContentType(IHttpHeaders headers) {
        return HttpMessageUtil.getHeader(headers, "Content-Type");
    }

    public static String getContentEncoding(IHttpHeaders headers) {
        return HttpMessageUtil.getHeader(headers, "Content-Encoding");
    }

    /**
     * A null or empty name returns the start line instead of a header; otherwise only the first
     * value of the named header is returned, or null when there is none.
     */
    public static String getHeader(IHttpHeaders headers, String name) {
        if (name == null || name.isEmpty()) {
            return headers.getFirstLine();
        }
        List<IHttpHeader> header = headers.getHeader(name);
        return header != null && !header.isEmpty() ? header.get(0).getValue() : null;
    }
}
