/*
 * Stand-in for the HTTP client service, which no registry serves: it hands the
 * request to Apache HttpClient 4.5.
 */
package com.ibm.team.http.client.impl;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends each request over a connection to the scheme, host and port of the
 * request's URI, keeping the Host header that the caller set.
 */
public class HttpClientService implements IHttpClientService {

	public HttpResponse send(HttpRequest request) throws IOException {
		URI uri = URI.create(request.getRequestLine().getUri());
		HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(target, request)) {
			// Read the body now, so that it stays readable once the connection is closed.
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		}
	}
}
