/*
 * Adds an Authorization header holding a Bearer value and an X-Request-Id header to every request
 * that passes through this Spring HTTP client interceptor, then continues the execution chain.
 * Both values are fixed when the interceptor is built, so each instance serves one token and one
 * request id.
 */
package com.melmevik.Serko.network;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Expense request Interceptor which adds header with key and value to each request.
 */

public class PostExpenseHeaderInterceptor implements ClientHttpRequestInterceptor {

    private String xRequestId;
    private final String headerValue;

    public PostExpenseHeaderInterceptor(final String headerValue, String xRequestId) {
        this.headerValue = headerValue;
        this.xRequestId = xRequestId;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        final HttpHeaders httpRequestHeaders = httpRequest.getHeaders();
        // HttpHeaders.add appends a value, so a header already present under the same name keeps
        // its existing value alongside this one.
        httpRequestHeaders.add("Authorization", "Bearer " + headerValue);
        httpRequestHeaders.add("X-Request-Id", xRequestId);
        // The request body bytes are forwarded unchanged.
        return clientHttpRequestExecution.execute(httpRequest, bytes);
    }
}
