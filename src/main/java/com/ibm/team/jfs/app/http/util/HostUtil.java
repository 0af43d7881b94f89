package com.ibm.team.jfs.app.http.util;

import java.net.URI;

/**
 * Host comparison helpers.
 */
public final class HostUtil {

	private static final String SCHEME_HTTP = "http"; //$NON-NLS-1$

	private static final String SCHEME_HTTPS = "https"; //$NON-NLS-1$

	private HostUtil() {
	}

	/**
	 * Returns true when both URIs name the same host, ignoring case, and the
	 * same port. A URI without a port takes its scheme's default port (80 for
	 * http, 443 for https). URIs without a host, such as mailto: or urn:, are
	 * compared by their missing host and do not throw.
	 */
	public static boolean authorityEquiv(URI first, URI second) {
		String firstHost = first.getHost();
		String secondHost = second.getHost();
		boolean sameHost = (firstHost == null) ? secondHost == null : firstHost.equalsIgnoreCase(secondHost);
		return sameHost && port(first) == port(second);
	}

	private static int port(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		if (SCHEME_HTTP.equalsIgnoreCase(uri.getScheme())) {
			return 80;
		}
		if (SCHEME_HTTPS.equalsIgnoreCase(uri.getScheme())) {
			return 443;
		}
		return -1;
	}
}
