/*
 * Stand-in for the HTTP client service, which no registry serves: only the
 * member that this library calls.
 */
package com.ibm.team.http.client;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Sends HTTP requests.
 */
public interface IHttpClientService {

	/**
	 * Sends the request, whose request line holds an absolute URI, and returns
	 * the response. Headers that the caller set, Host among them, go out as set.
	 */
	HttpResponse send(HttpRequest request) throws IOException;
}
