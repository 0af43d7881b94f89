/*
 * Tests the rootservices reader against a local HTTP server that serves documents held in a map
 * keyed by path. Each test first registers a document with serve, which returns the full URL, then
 * gets a RootServicesUtil instance and checks what its getters return. The server also records the
 * Host header of each request, so a test can see which host name went out. Instances are cached
 * per URL, so each test uses its own path; reusing a path would return an earlier cached instance.
 */
package com.ibm.team.jfs.app.discovery.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.message.BasicHttpRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RootServicesUtilTest {

    /**
     * serve writes documents here from the test thread, and the server's handler reads them on its
     * own thread, so the map must be safe to share between threads.
     */
    private static final Map<String, String> DOCS = new ConcurrentHashMap<String, String>();
    /**
     * Holds the last Host header seen for each path, which lets logicalHostGoesOutAsHostHeader
     * check what was actually sent.
     */
    private static final Map<String, String> HOSTS = new ConcurrentHashMap<String, String>();
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        // A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            HOSTS.put(path, exchange.getRequestHeaders().getFirst("Host"));
            // A path with no registered document gets a 404 with a short body, which
            // missingDocumentGivesNull relies on.
            String doc = DOCS.get(path);
            byte[] body = (doc == null ? "not found" : doc).getBytes(StandardCharsets.UTF_8);
            // The body is never empty, so passing its length sends a fixed Content-Length rather
            // than a chunked response.
            exchange.sendResponseHeaders(doc == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Serves a rootservices document at the path, made of the given elements. */
    private static String serve(String path, String... elements) {
        // Wraps the elements in an rdf:Description that declares the four prefixes the tests use.
        // Calling serve again for a path replaces its document, as
        // instancesAreCachedUntilRefreshed does.
        DOCS.put(path, "<rdf:Description xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\""
                + " xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\""
                + " xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">"
                + String.join("", elements) + "</rdf:Description>");
        return base + path;
    }

    private static String link(String element, String url) {
        return "<" + element + " rdf:resource=\"" + url + "\"/>";
    }

    @Test
    public void readsServiceUrlsFallingBackToBaseServices() {
        // The base document has storage, query, search and currentUser, plus a users link that the
        // root document overrides.
        String baseServices = serve("/svc/base", link("jfs:storage", "S"), link("jfs:query", "Q"),
                link("jfs:search", "SE"), link("jfs:currentUser", "CU"), link("jfs:users", "not read"));
        RootServicesUtil util = RootServicesUtil.instance(serve("/svc/rootservices", link("jfs:baseServices", baseServices),
                link("jfs:query", "Q-own"), link("jfs:users", "U"), link("jp06:projectAreas", "PA"),
                link("jd:infocenterRoot", "IC"), link("jd:viewletServiceRoot", "VS"), link("jd:viewletWebUIRoot", "VW")));
        // Storage, search and currentUser are expected to come from the base document. Query and
        // users come from the root document's own links even though the base document has them
        // too. The rest exist only in the root document.
        assertEquals(Arrays.asList("S", "Q-own", "SE", "CU", "U", "PA", "IC", "VS", "VW"),
                Arrays.asList(util.getStorageService(), util.getQueryService(), util.getSearchService(),
                        util.getCurrentUserService(), util.getUsersService(), util.getProjectAreasService(),
                        util.getInfoCenterRoot(), util.getViewletServiceRoot(), util.getViewletWebUIRoot()));
    }

    @Test
    public void readsOauthValuesSplittingDomainLists() {
        // The first oauthDomain element holds a comma-separated list with extra spaces, and a
        // second oauthDomain element adds one more entry.
        RootServicesUtil util = RootServicesUtil.instance(serve("/oauth/rootservices",
                "<jfs:oauthRealmName>Realm</jfs:oauthRealmName>",
                "<jfs:oauthDomain>https://a.example.org/jts,  https://b.example.org</jfs:oauthDomain>",
                "<jfs:oauthDomain>https://c.example.org</jfs:oauthDomain>",
                link("jfs:oauthRequestTokenUrl", "RT"), link("jfs:oauthRequestConsumerKeyUrl", "CK"),
                link("jfs:oauthUserAuthorizationUrl", "UA"), link("jfs:oauthAccessTokenUrl", "AT"),
                link("jfs:oauthApprovalModuleUrl", "AM")));
        assertEquals("Realm", util.getOauthRealmName());
        // The expected list shows the entries split on commas, trimmed, and gathered across both
        // elements in document order.
        assertEquals(Arrays.asList("https://a.example.org/jts", "https://b.example.org", "https://c.example.org"),
                util.getOauthDomains());
        assertEquals(Arrays.asList("RT", "CK", "UA", "AT", "AM"), Arrays.asList(util.getOauthRequestTokenUrl(),
                util.getOauthRequestConsumerKeyUrl(), util.getOauthUserAuthorizationUrl(),
                util.getOauthAccessTokenUrl(), util.getOAuthApprovalModuleUrl()));
    }

    @Test
    public void missingDocumentGivesNull() {
        // Nothing is served at this path, so the fetch gets a 404, and every getter is expected to
        // return null rather than throw.
        RootServicesUtil util = RootServicesUtil.instance(base + "/missing/rootservices");
        assertNull(util.getOauthRealmName());
        assertNull(util.getOauthDomains());
        assertNull(util.getStorageService());
    }

    @Test
    public void logicalHostGoesOutAsHostHeader() {
        String url = serve("/logical/rootservices", "<jfs:oauthRealmName>L</jfs:oauthRealmName>");
        HttpHost logical = new HttpHost("jts.example.org", 9443, "https");
        RootServicesUtil util = RootServicesUtil.instance(url, logical);
        // An instance made with a logical host is cached apart from the one for the same URL
        // without it.
        assertNotSame(RootServicesUtil.instance(url), util);
        assertEquals("L", util.getOauthRealmName());
        assertEquals("jts.example.org:9443", HOSTS.get("/logical/rootservices"));
    }

    @Test
    public void instancesAreCachedUntilRefreshed() {
        String url = serve("/cached/rootservices", "<jfs:oauthRealmName>First</jfs:oauthRealmName>");
        RootServicesUtil util = RootServicesUtil.instance(url);
        assertEquals("First", util.getOauthRealmName());
        serve("/cached/rootservices", "<jfs:oauthRealmName>Second</jfs:oauthRealmName>");
        // The same instance comes back, still with the first realm after the document changed, so
        // the document is not read again until refresh(url).
        assertSame(util, RootServicesUtil.instance(url));
        assertEquals("First", RootServicesUtil.instance(url).getOauthRealmName());
        RootServicesUtil.refresh(url);
        assertEquals("Second", RootServicesUtil.instance(url).getOauthRealmName());
        // The cast picks the String overload of instance; a null URL is expected to yield null,
        // not throw.
        assertNull(RootServicesUtil.instance((String) null));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void instanceForRequestUsesItsContextPath() {
        serve("/ctx/rootservices", "<jfs:oauthRealmName>Ctx</jfs:oauthRealmName>");
        // The request URI is absolute. With context path /ctx, the expected result is the same
        // cached instance as for base + /ctx/rootservices.
        BasicHttpRequest request = new BasicHttpRequest("GET", base + "/ctx/web/page?x=1");
        request.getParams().setParameter(RequestParams.CONTEXT_PATH, "/ctx");
        RootServicesUtil util = RootServicesUtil.instance(request);
        assertSame(RootServicesUtil.instance(base + "/ctx/rootservices"), util);
        assertEquals("Ctx", util.getOauthRealmName());
        try {
            // No CONTEXT_PATH parameter is set here, and the call is expected to throw
            // IllegalArgumentException.
            RootServicesUtil.instance(new BasicHttpRequest("GET", base + "/ctx/web/page"));
            fail("a request without a context path must throw");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }
}
