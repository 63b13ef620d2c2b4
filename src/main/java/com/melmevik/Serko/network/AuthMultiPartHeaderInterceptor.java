package com.melmevik.Serko.network;

import java.io.IOException;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * To intercept multi part interceptor to add authentication key
 */
public class AuthMultiPartHeaderInterceptor implements ClientHttpRequestInterceptor {
    private final String headerValue;

    public AuthMultiPartHeaderInterceptor(final String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution) throws IOException {

        // Besides the bearer header, this forces a multipart form-data content type and asks for
        // gzip. Authorization is appended to any existing value, Accept-Encoding is replaced, and
        // an existing multipart form-data content type (with its boundary) is kept.
        final HttpHeaders headers = request.getHeaders();
        headers.add("Authorization", "Bearer " + headerValue);
        if (headers.getContentType() == null || !MediaType.MULTIPART_FORM_DATA.includes(headers.getContentType())) {
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        }
        headers.setAcceptEncoding(ContentCodingType.GZIP);

        return execution.execute(request, body);
    }
}
