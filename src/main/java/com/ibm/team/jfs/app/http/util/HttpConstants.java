package com.ibm.team.jfs.app.http.util;

/**
 * HTTP constants.
 */
public final class HttpConstants {

	private HttpConstants() {
	}

	/**
	 * HTTP request methods; toString gives the method as it goes on the
	 * request line.
	 */
	public enum HttpMethod {
		GET
	}
}
