package com.ibm.team.jfs.app;

import org.apache.http.params.HttpParams;

/**
 * Names and readers of the parameters that the web application puts into a
 * request's {@link HttpParams}.
 */
@SuppressWarnings("deprecation")
public final class RequestParams {

	/**
	 * The parameter that holds the web application's context path, such as
	 * "/jts".
	 */
	public static final String CONTEXT_PATH = "com.ibm.team.jfs.app.contextPath"; //$NON-NLS-1$

	private RequestParams() {
	}

	/**
	 * Returns the context path held in the given params, or "" when none is
	 * set.
	 */
	public static String getContextPath(HttpParams params) {
		Object contextPath = params.getParameter(CONTEXT_PATH);
		return contextPath == null ? "" : contextPath.toString(); //$NON-NLS-1$
	}
}
