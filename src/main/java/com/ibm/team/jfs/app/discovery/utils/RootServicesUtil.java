package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Root Services Utility class. Users of this class should use the
 * {@link #instance} methods to get an instance of the utility. The
 * {@link RootServicesUtil} constructor should not be called directly.
 * 
 */
@SuppressWarnings("javadoc")
// SourceQualityIgnore - usage of Log
// SourceQualityIgnore - multiple returns
// SourceQualityIgnore - UnreleasedMethodCheck
public class RootServicesUtil {

	private static final String INFOCENTER_ROOT = "infocenterRoot"; //$NON-NLS-1$

	private static final String COLON_SLASH_SLASH = "://"; //$NON-NLS-1$

	private static final String BASE_SERVICES = "baseServices"; //$NON-NLS-1$

	private static final String QUERY = "query"; //$NON-NLS-1$

	private static final String RESOURCE = "resource"; //$NON-NLS-1$

	private static final String STORAGE = "storage"; //$NON-NLS-1$

	private static final String SEARCH = "search"; //$NON-NLS-1$

	private static final String CURRENT_USER = "currentUser"; //$NON-NLS-1$

	private static final String USERS = "users"; //$NON-NLS-1$

	private static final String HEADER_HOST = "Host"; //$NON-NLS-1$

	private static final String PROJECT_AREAS = "projectAreas"; //$NON-NLS-1$

	private static final String OAUTH_ACCESS_TOKEN_URL = "oauthAccessTokenUrl"; //$NON-NLS-1$

	private static final String OAUTH_APPROVAL_MODULE_URL = "oauthApprovalModuleUrl"; //$NON-NLS-1$

	private static final String OAUTH_DOMAIN = "oauthDomain"; //$NON-NLS-1$

	private static final String OAUTH_REALM_NAME = "oauthRealmName"; //$NON-NLS-1$

	private static final String OAUTH_REQUEST_TOKEN_URL = "oauthRequestTokenUrl"; //$NON-NLS-1$

	private static final String OAUTH_USER_AUTHORIZATION_URL = "oauthUserAuthorizationUrl"; //$NON-NLS-1$

	private static final String OAUTH_REQUEST_CONSUMER_KEY_URL = "oauthRequestConsumerKeyUrl"; //$NON-NLS-1$

	private static final String VIEWLET_SERVICE_ROOT = "viewletServiceRoot"; //$NON-NLS-1$

	private static final String VIEWLET_WEBUI_ROOT = "viewletWebUIRoot"; //$NON-NLS-1$



	private static final String XMLNS_JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	private static final String XMLNS_JD = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$

	private static final String XMLNS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	private static final String XMLNS_JP_06 = "http://galbenia.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$

	private static final String PATH_ROOT_SERVICES = "/rootservices"; //$NON-NLS-1$

	private final static Log logger = LogFactory.getLog(RootServicesUtil.class);

	private final static Map<Key, RootServicesUtil> instances = new HashMap<Key, RootServicesUtil>();

	private String rootServicesUriStr = null;
	private HttpHost httpHost = null;
	private volatile Document rootServicesDoc = null;
	private final Object docLock = new Object();

	private RootServicesUtil(String physicalUrl) {
		this(physicalUrl, null);
	}

	private RootServicesUtil(String physicalUrl, HttpHost logicalHost) {
		rootServicesUriStr = physicalUrl;
		httpHost = logicalHost;
	}

	/**
	 * Creates RootServiceUtil instance using the provided http request,
	 * specifically it looks at the request parameters to determine which
	 * context path is being used to identify the webapp, the requestLine to
	 * identify the host name and port number, and the protocol used to
	 * determine if http or https protocol. Returns a {@link RootServicesUtil}
	 * instance or null if one cannot be created.
	 */
	public static RootServicesUtil instance(HttpRequest httpRequest) {
		synchronized (instances) {
			RootServicesUtil util = null;
			try {
				String contextPath = RequestParams.getContextPath(httpRequest.getParams());
				// An empty context path throws IllegalArgumentException. Only URISyntaxException
				// is caught below, so this one reaches the caller instead of producing null.
				if (contextPath.length() == 0) {
					throw new IllegalArgumentException("Referenced httpRequest must contain a context path"); //$NON-NLS-1$
				}
				// Get the request Uri so we can find the scheme and Authority
				URI requestUri = new URI(httpRequest.getRequestLine().getUri());
				StringBuilder sb = new StringBuilder(String.valueOf(requestUri.getScheme()));
				sb.append(COLON_SLASH_SLASH).append(requestUri.getAuthority());
				sb.append(contextPath);
				String hostName = sb.toString();
				util = RootServicesUtil.instance(hostName
						+ PATH_ROOT_SERVICES);
			} catch (URISyntaxException urise) {
				// A malformed request URI is logged and the method returns null.
				logger.error("URISyntaxException while fetching URI from request"); //$NON-NLS-1$
			}
			return util;
		}
	}

	/**
	 * Creates RootServiceUtil instance using the provided physical servicesUrl,
	 * returns the RootServicesUtil instance or null if one cannot be created
	 */
	public static RootServicesUtil instance(String physicalUrl) {
		return instance(physicalUrl, null);
	}

	/**
	 * Creates RootServiceUtil instance using the provided physical servicesUrl
	 * and logical host instance, returns the RootServicesUtil instance or null
	 * if one cannot be created
	 */
	public static RootServicesUtil instance(String physicalUrl, HttpHost logicalHost) {
		synchronized (instances) {
			RootServicesUtil instance = null;
			// A null URL yields null and nothing is cached.
			if (physicalUrl != null) {
				Key mapKey = new Key(physicalUrl, logicalHost);
				instance = instances.get(mapKey);
				if (instance == null) {
					// One instance per (physical URL, logical host) pair, created and looked up
					// under the map lock, and kept until refresh removes it.
					instances.put(mapKey, instance = new RootServicesUtil(physicalUrl, logicalHost));
				}
			}
			return instance;
		}
	}

	/**
	 * Refreshes the cache by clearing all cached instances that match the
	 * passed in root services URL string.
	 */
	public static void refresh(String rootServicesUrl) {
		synchronized (instances) {
			for (Iterator<Key> keyIterator = instances.keySet().iterator(); keyIterator.hasNext();) {
				Key curKey = keyIterator.next();
				if (rootServicesUrl.equals(curKey.physicalUrl) ||
						(curKey.logicalHost != null && rootServicesUrl.startsWith(curKey.logicalHost.toURI()))) {
					keyIterator.remove();
				}
			}
		}
	}

	/**
	 * Returns the URL to the Infocenter root
	 */
	public String getInfoCenterRoot() {
		return getRdfResourceUrl(XMLNS_JD, INFOCENTER_ROOT);
	}

	/**
	 * Returns the URL to the JFS storage service or <code>null</code> if it is
	 * not provided by the application.
	 */
	public String getStorageService() {
		String url = getRdfResourceUrl(XMLNS_JFS, STORAGE);
		if (url == null) {
			// The base services document is reached through instance(String), so it is cached
			// separately under its URL with no logical host. Its own baseServices link is followed
			// in the same way.
			RootServicesUtil baseServices = getBaseServicesUtil();
			if (baseServices != null) {
				url = baseServices.getStorageService();
			}
		}
		return url;
	}
	
	/**
	 * Returns the URL to the site query service or <code>null</code> if it is
	 * not provided by the application.
	 */
	public String getQueryService() {
		String url = getRdfResourceUrl(XMLNS_JFS, QUERY);
		if (url == null) {
			RootServicesUtil baseServices = getBaseServicesUtil();
			if (baseServices != null) {
				url = baseServices.getQueryService();
			}
		}
		return url;
	}

	/**
	 * Returns the URL for the site search service or <code>null</code> if it is
	 * not provided by the application.
	 */
	public String getSearchService() {
		String url = getRdfResourceUrl(XMLNS_JFS, SEARCH);
		if (url == null) {
			RootServicesUtil baseServices = getBaseServicesUtil();
			if (baseServices != null) {
				url = baseServices.getSearchService();
			}
		}
		return url;
	}

	/**
	 * Returns the URL for the current user service, or <code>null</code> if it
	 * is not provided by the application.
	 */
	public String getCurrentUserService() {
		String url = getRdfResourceUrl(XMLNS_JFS, CURRENT_USER);
		if (url == null) {
			RootServicesUtil baseServices = getBaseServicesUtil();
			if (baseServices != null) {
				url = baseServices.getCurrentUserService();
			}
		}
		return url;
	}

	/**
	 * Returns the URL for the Viewlet service root or <code>null</code> if it
	 * is not provided by the application.
	 */
	public String getViewletServiceRoot() {
		return getRdfResourceUrl(XMLNS_JD, VIEWLET_SERVICE_ROOT);
	}

	/**
	 * Returns the URL to the Viewlet web ui root
	 */
	public String getViewletWebUIRoot() {
		return getRdfResourceUrl(XMLNS_JD, VIEWLET_WEBUI_ROOT);
	}


	/**
	 * Returns the URL for the JFS user service. If there is no such service, it
	 * returns <code>null</code>.
	 */
	public String getUsersService() {
		return getRdfResourceUrl(XMLNS_JFS, USERS);
	}

	/**
	 * Returns the URL for the Project Areas Service
	 * 
	 */
	public String getProjectAreasService() {
		return getRdfResourceUrl(XMLNS_JP_06, PROJECT_AREAS);
	}

	/**
	 * Returns the OAuth Request Token URL
	 */
	public String getOauthRequestTokenUrl() {
		return getRdfResourceUrl(XMLNS_JFS, OAUTH_REQUEST_TOKEN_URL);
	}

	/**
	 * Returns the OAuth Request Consumer Key Token URL
	 */
	public String getOauthRequestConsumerKeyUrl() {
		return getRdfResourceUrl(XMLNS_JFS, OAUTH_REQUEST_CONSUMER_KEY_URL);
	}

	/**
	 * Returns the OAuth User Authorization URL
	 */
	public String getOauthUserAuthorizationUrl() {
		return getRdfResourceUrl(XMLNS_JFS, OAUTH_USER_AUTHORIZATION_URL);
	}
	
	/**
	 * Returns the OAuth Access Token URL
	 */
	public String getOauthAccessTokenUrl() {
		return getRdfResourceUrl(XMLNS_JFS, OAUTH_ACCESS_TOKEN_URL);
	}

	/**
	 * Returns the OAuth Approval Module URL
	 */
	public String getOAuthApprovalModuleUrl() {
		return getRdfResourceUrl(XMLNS_JFS, OAUTH_APPROVAL_MODULE_URL);
	}

	/**
	 * Returns the OAuth realm name
	 */
	public String getOauthRealmName() {
		String realmName = null;
		// There should only be one realm name
		NodeList realmList = getNodeList(XMLNS_JFS, OAUTH_REALM_NAME);
		if (realmList != null && realmList.getLength() > 0) {
			// Only the first realm element is read.
			realmName = realmList.item(0).getFirstChild().getNodeValue();
		}
		return realmName;
	}

	/**
	 * Returns a list of domains as specified in the Root Services document
	 */
	public List<String> getOauthDomains() {
		// Stays null, not an empty list, when the document has no domain elements or is
		// unavailable.
		List<String> domains = null;
		// Domains may be a list delimited by commas or a list of domain elements
		NodeList domainList = getNodeList(XMLNS_JFS, OAUTH_DOMAIN);
		if (domainList != null && domainList.getLength() > 0) {
			int domainCount = domainList.getLength();
			domains = new ArrayList<String>(domainCount);
			for (int i = 0; i < domainCount; i++) {
				String domainString = domainList.item(i).getFirstChild()
						.getNodeValue();
				// Each element may hold several domains separated by a comma and optional
				// whitespace. For example, "a.com, b.com" adds "a.com" and "b.com".
				String[] parts = domainString.split(",\\s*"); //$NON-NLS-1$
				for (String curDomain : parts) {
					domains.add(curDomain.trim());
				}
			}
		}
		return domains;
	}

	/**
	 * Parses the rootservices.xml from the application's
	 * "/&lt;context-root&gt;/rootservices" path.
	 */
	public void initRootServicesDoc() {
		// A failed fetch or non-200 status leaves the document null, so the next lookup through
		// getNodeList tries the fetch again. Once parsed, the document is kept for the life of
		// this instance.
		if (rootServicesDoc == null) {
			synchronized (docLock) {
				if (rootServicesDoc != null) {
					return;
				}
				HttpHost curHost = httpHost;
				try {
					IHttpClientService httpClientService = new HttpClientService();
					URI rootServicesUri = new URI(rootServicesUriStr);
					if (curHost == null) {
						// A URI without an explicit port gives -1 here, which HttpHost treats as
						// the scheme default, so the Host header then carries only the host name.
						curHost = new HttpHost(rootServicesUri.getHost(), rootServicesUri.getPort(), rootServicesUri.getScheme());
					}
					HttpRequest rootServicesRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), rootServicesUri.toString());
					// The Host header comes from the logical host when one was given, so the
					// server sees that name while the connection goes to the physical URL. Without
					// a logical host it is the URL's own host and port.
					rootServicesRequest.setHeader(HEADER_HOST, curHost.toHostString());
					HttpResponse rootServicesResponse = httpClientService.send(rootServicesRequest);
					if (rootServicesResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						rootServicesDoc = XmlUtil.parse(rootServicesResponse.getEntity().getContent());
					} else {
						// The document could not be fetched, so log an error.
						logger.error(MessageFormat.format("While fetching the root services document from \"{0}\" a \"{1}\" HTTP status code was recieved", //$NON-NLS-1$
								rootServicesUriStr, rootServicesResponse.getStatusLine().getStatusCode()));
					}
				} catch (Exception e) {
					// Failures for URLs containing "_iframeproxy" are deliberately not logged.
					// Every other failure is logged, with the host when one is known.
					if (rootServicesUriStr.contains("_iframeproxy") == false) { //$NON-NLS-1$
						if (curHost != null) {
							logger.error(MessageFormat.format("Error while fetching and parsing the root services document from \"{0}\" with host \"{1}\"", //$NON-NLS-1$
										rootServicesUriStr, curHost.toHostString()), e);
						} else {
							logger.error(MessageFormat.format("Error while fetching and parsing the root services document from \"{0}\", host is null", //$NON-NLS-1$
											rootServicesUriStr), e);
						}
					}
				}
			}
		}
	}

	private NodeList getNodeList(String namespaceUri, String elementName) {
		// Every lookup goes through here; after a successful parse it is only a null check.
		initRootServicesDoc();
		NodeList nodes = null;
		if (rootServicesDoc != null) {
			nodes = rootServicesDoc.getElementsByTagNameNS(namespaceUri, elementName);
		}
		return nodes;
	}

	private String getRdfResourceUrl(String namespaceUri, String elementName) {
		String resourceUrl = null;
		NodeList nodes = getNodeList(namespaceUri, elementName);
		if (nodes != null && nodes.getLength() > 0) {
			// Only the first matching element is used. Null means the element is absent or the
			// document could not be loaded.
			resourceUrl = ((Element) nodes.item(0)).getAttributeNS(XMLNS_RDF, RESOURCE);
		}
		return resourceUrl;
	}

	private RootServicesUtil getBaseServicesUtil() {
		String baseServicesUri = getRdfResourceUrl(XMLNS_JFS, BASE_SERVICES);
		if (baseServicesUri != null) {
			return instance(baseServicesUri);
		}
		return null;
	}

	private static class XmlUtil {
		public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for getElementsByTagNameNS to match elements by
			// namespace URI.
			docBuilderFactory.setNamespaceAware(true);
			// The document comes from a remote server, so refuse DTDs and external entities
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			return docBuilder.parse(in);
		}
	}

	static class Key {
		public final String physicalUrl;
		public final HttpHost logicalHost;
		Key(String physicalUrl, HttpHost logicalHost) {
			this.physicalUrl = physicalUrl;
			this.logicalHost = logicalHost;
		}
		@Override
		public int hashCode() {
			// physicalUrl is never null here because instance(String, HttpHost) rejects null
			// before building a Key. The XOR with the host hash keeps keys that differ only in
			// logical host apart.
			int hashCode = physicalUrl.hashCode();
			if (logicalHost != null) {
				hashCode = hashCode ^ logicalHost.hashCode();
			}
			return hashCode;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Key) {
				Key otherKey = (Key) obj;
				if (this.physicalUrl.equals(otherKey.physicalUrl) == false) {
					return false;
				}
				// Two null hosts are equal; a null host never equals a non-null one.
				if (this.logicalHost != otherKey.logicalHost &&
						(this.logicalHost == null || !this.logicalHost.equals(otherKey.logicalHost))) {
					return false;
				}
				return true;
			}
			return false;
		}
	}
}
