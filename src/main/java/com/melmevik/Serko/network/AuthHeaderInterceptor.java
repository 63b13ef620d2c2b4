/*
 * Spring HTTP client interceptor that adds a bearer Authorization header, built from the value
 * fixed at construction, to each request before passing it on.
 */
package com.melmevik.Serko.network;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class AuthHeaderInterceptor implements ClientHttpRequestInterceptor {
    private final String headerValue;

    public AuthHeaderInterceptor(final String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution) throws IOException {
        final HttpHeaders headers = request.getHeaders();
        // add appends rather than replaces, so a request that already carries Authorization ends
        // up with two values.
        headers.add("Authorization", "Bearer " + headerValue);

        return execution.execute(request, body);
    }
}
