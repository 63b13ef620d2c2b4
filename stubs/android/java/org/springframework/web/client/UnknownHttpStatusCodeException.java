// Stand-in for Spring for Android (org.springframework.web.client.UnknownHttpStatusCodeException):
// spring-android 1.0.x lacks this class; it is thrown for an HTTP status code it does not know.
package org.springframework.web.client;

import org.springframework.http.HttpHeaders;

import java.nio.charset.Charset;

public class UnknownHttpStatusCodeException extends RestClientException {

    private static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    private final String statusText;
    private final byte[] responseBody;
    private final Charset responseCharset;

    public UnknownHttpStatusCodeException(int rawStatusCode, String statusText, HttpHeaders responseHeaders,
            byte[] responseBody, Charset responseCharset) {
        super("Unknown status code [" + rawStatusCode + "] " + statusText);
        this.statusText = statusText;
        this.responseBody = responseBody != null ? responseBody : new byte[0];
        this.responseCharset = responseCharset != null ? responseCharset : DEFAULT_CHARSET;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getResponseBodyAsString() {
        return new String(responseBody, responseCharset);
    }
}
