/*
 * Turns failed API calls into a single error object: HTTP failures are decoded from the error
 * body, and other exceptions become an object that holds only their message.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.util.JsonUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

	public ErrorResponse() {
	}

	public ErrorResponse(String message) {
		error_description = message;
	}

	public String error_description;

    public String error;
	public String message;
	public String code;
	public String friendlyMessage;
	public String statusCode;
	
	/**
	 * An HttpException is passed on to the Response overload; any other throwable yields an
	 * ErrorResponse whose error_description is its localized message.
	 */
	public static ErrorResponse parseError(Throwable e) {
		if (e instanceof HttpException) {
			return parseError(((HttpException) e).response());
		}
		
		return new ErrorResponse(e.getLocalizedMessage());
	}
	
	/**
	 * Returns null when the response has no error body or when reading it throws an IOException,
	 * so callers must handle a null result.
	 */
	public static ErrorResponse parseError(Response<?> response) {
		ErrorResponse errorResponse = null;
		ResponseBody body = response.errorBody();
		if (body != null) {
			try {
				// Asks ApiClient for a converter to ErrorResponse first; if conversion gives null,
				// the body string is parsed with JsonUtils as a fallback.
				Converter<ResponseBody, ?> converter = ApiClient.responseBodyConverter(ErrorResponse.class, new Annotation[0]);
				errorResponse = (ErrorResponse) converter.convert(body);
				if (errorResponse == null) {
					errorResponse = (ErrorResponse) JsonUtils.getJsonObject(body.string(), ErrorResponse.class);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return errorResponse;
	}
}
