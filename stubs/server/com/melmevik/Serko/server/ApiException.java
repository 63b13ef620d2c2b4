/*
 * Part of the stand-in for the app's API server (see ApiServer): an error answer with its status
 * and the body that the app's ErrorResponse parses.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.responses.ErrorResponse;

class ApiException extends RuntimeException {
    final int status;
    final String error;

    ApiException(int status, String error, String message) {
        super(message);
        this.status = status;
        this.error = error;
    }

    static ApiException badRequest(String message) {
        return new ApiException(400, "invalid_request", message);
    }

    static ApiException notFound(String message) {
        return new ApiException(404, "not_found", message);
    }

    ErrorResponse toErrorResponse() {
        ErrorResponse response = new ErrorResponse(getMessage());
        response.error = error;
        response.message = getMessage();
        response.friendlyMessage = getMessage();
        response.code = error;
        response.statusCode = String.valueOf(status);
        return response;
    }
}
