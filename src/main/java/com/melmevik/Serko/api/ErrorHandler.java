/*
 * Callback that receives an error message and error response and returns a boolean.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.responses.ErrorResponse;

public interface ErrorHandler {

   public boolean onError(String message, ErrorResponse errorResponse);
}
