/*
 * Parses the first line of an HTTP proxy request out of a ByteBuffer and checks that its method,
 * target and version are acceptable. The constructor does all the work in order. readRequestLine
 * takes the bytes up to the first carriage return and the line is split into three parts.
 * updateMethod then picks the scheme, updateUrl extracts host, port and path, and checkIfHttp
 * checks the version. After that it builds an origin-form copy of the line when a path exists and
 * scans the bytes after the line for chunked-encoding markers. Any rejection throws
 * SAWebProxyBadRequestException, so a constructed object has method, host, port and scheme filled
 * in.
 */
package com.samsung.accessory.sawebproxy;

import com.samsung.accessory.utils.logging.SASPLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

public class SAWebProxyRequestLine {
    private static final String TAG = "SAWebProxyRequestLine";

    private static final byte CARRIAGE_RETURN = '\r';
    private static final String REQUEST_LINE_SEPARATOR = " ";
    private static final int NUM_REQUEST_LINE_COMPONENTS = 3;
    private static final int MAX_URI_COMPONENETS = 2;
    private static final String HOST_PORT_SEPARATOR = ":";
    private static final String HTTP_VERSION_PREFIX = "HTTP/";

    private String mRequestLine;
    private String mAbsPathRequestLine;
    private String mMethod;
    private String mHost;
    private int mPort;
    private String mAbsolutePath;
    private boolean mIsChunked = false;
    private String mScheme;

    public SAWebProxyRequestLine(ByteBuffer buff) throws SAWebProxyBadRequestException {
        mRequestLine = readRequestLine(buff);
        SASPLog.d(TAG, "RequestLine:");
        String[] components = mRequestLine.split(REQUEST_LINE_SEPARATOR, NUM_REQUEST_LINE_COMPONENTS);

        if (components == null) {
            throw new SAWebProxyBadRequestException("Invalid request line:null");
        }

        // A line such as "GET /" gives only two parts and is rejected here.
        if (components.length < NUM_REQUEST_LINE_COMPONENTS) {
            throw new SAWebProxyBadRequestException("Invalid request line:" + mRequestLine);
        }

        // validate request method
        updateMethod(components[0]);

        // validate request url
        updateUrl(components[0], components[1]);

        // validate request protocol
        checkIfHttp(components[2]);

        if (mAbsolutePath != null && !"".equalsIgnoreCase(mAbsolutePath)) {
            SASPLog.d(TAG, "Updating to absolute path");
            mAbsPathRequestLine = String.format("%s %s %s", components[0], mAbsolutePath, components[2]);
        } else {
            SASPLog.d(TAG, "No absolute path");
        }

        // Runs after readRequestLine, which leaves the buffer positioned on the carriage return,
        // so the scan covers the line ending, the headers and anything after them.
        handleChunkEncoding(buff);

    }

    public boolean isChunked() {
        return mIsChunked;
    }

    /**
     * Sets mIsChunked when both words appear, in any letter case, anywhere after the request line,
     * not necessarily in the same header. Reads up to the end of the backing array, not the
     * buffer's limit.
     */
    private void handleChunkEncoding(ByteBuffer buff) throws SAWebProxyBadRequestException {
        SASPLog.d(TAG, "handleChunkEncoding");

        int startIndex = buff.position();
        int length = buff.array().length;
        if (buff.position() == length || length == 0) {
            throw new SAWebProxyBadRequestException(
                    "Request does not contain valid Http request line");
        } else {
            String body = new String(buff.array(), startIndex, length - startIndex,
                    Charset.forName("US-ASCII")).toLowerCase(Locale.ROOT);
            if (body.contains("transfer-encoding") && body.contains("chunked")) {
                SASPLog.d(TAG, "handleChunkEncoding chunked encoding supported");
                mIsChunked = true;
            }
        }
    }

    /**
     * Advances the buffer to the first carriage return between position and limit and returns the
     * bytes before it, decoded as US-ASCII. On success the position is left on the carriage return
     * itself. Indices are taken directly into the backing array.
     */
    private String readRequestLine(ByteBuffer buff) throws SAWebProxyBadRequestException {
        int length = buff.limit();
        int startIndex = buff.position();
        while (buff.position() < length) {
            if (buff.get() == CARRIAGE_RETURN) {
                break;
            }
        }

        // Reached when no carriage return exists, and also when the carriage return is the last
        // byte before the limit, because get() has already moved the position past it. Both cases
        // are rejected.
        if (buff.position() == length) {
            throw new SAWebProxyBadRequestException(
                    "Request does not contain valid Http request line");
        } else {
            ((Buffer) buff).position(buff.position() - 1);
            return new String(buff.array(), startIndex, buff.position() - startIndex,
                    Charset.forName("US-ASCII"));
        }
    }

    /**
     * Accepts only methods present in SAWebProxyConfig.sHttpMethods. CONNECT, matched without
     * regard to case, gives the https scheme, and every other accepted method gives http.
     */
    private void updateMethod(String components) throws SAWebProxyBadRequestException {
        if (components == null || !SAWebProxyConfig.sHttpMethods
                .contains(components)) {
            SASPLog.e(TAG,
                    "Bad HTTP method detected:" + components);
            throw new SAWebProxyBadRequestException("Invalid request method:" + components);
        }
        mMethod = components;
        if (components.equalsIgnoreCase("CONNECT")) {
            mScheme = "https";
        } else {
            mScheme = "http";
        }
    }

    /**
     * Takes the raw method text rather than mMethod, so it relies on updateMethod having already
     * validated it.
     */
    private void updateUrl(String method, String component) throws SAWebProxyBadRequestException {
        if (method.equalsIgnoreCase("CONNECT")) {
            // CONNECT targets are host and port only: "example.com:443" gives host "example.com"
            // and port 443. The limit of two splits only at the first colon, so everything after
            // it must parse as an integer, and "example.com:443:1" is rejected.
            String[] uri = component.split(HOST_PORT_SEPARATOR, MAX_URI_COMPONENETS);
            // A target without any colon, such as "example.com", is rejected.
            if (uri.length < MAX_URI_COMPONENETS) {
                SASPLog.e(TAG,
                        "invalid destination uri:" + component);
                throw new SAWebProxyBadRequestException("Invalid URI:" + component);
            }
            mHost = uri[0];
            try {
                mPort = Integer.parseInt(uri[1]);
            } catch (NumberFormatException e) {
                SASPLog.e(TAG,
                        "Invalid Port in uri:" + component);
                throw new SAWebProxyBadRequestException("Invalid port in uri:" + component);
            }
            // if connect, then request line has only host and port for the
            // destination
            mAbsolutePath = null;
        } else {
            try {
                URL url = new URL(component);
                // getFile returns the path together with any query string, without the fragment.
                mAbsolutePath = url.getFile();
                mHost = url.getHost();
                mPort = (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            } catch (MalformedURLException e) {
                SASPLog.e(TAG, "Bad URI detected:" + component);
                throw new SAWebProxyBadRequestException("Invalid URI:" + component, e);
            }

        }
    }

    /**
     * The prefix check is case-sensitive, so "http/1.1" fails while "HTTP/2.0" passes.
     */
    private void checkIfHttp(String components) throws SAWebProxyBadRequestException {
        if (components == null || !components.startsWith(HTTP_VERSION_PREFIX)) {
            SASPLog.e(TAG, "Bad HTTP version:" + components);
            throw new SAWebProxyBadRequestException("Invalid version:" + components);
        }
    }

    public String getMethod() {
        return mMethod;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getRequestLine() {
        return mRequestLine;
    }

    /**
     * Null for CONNECT requests and for targets without a path.
     */
    public String getAbsoluteRequestLine() {
        return mAbsPathRequestLine;
    }

    public String getScheme() {
        return mScheme;
    }


}
