/*
 * Tests the friends configuration: loading an RDF document of friends; looking them up by id,
 * title, rootservices URI and OAuth domain; changing the list; and writing public and private
 * documents. doc and friend build the documents as strings from the namespace URIs that
 * FriendsConfig publishes, and load parses them. getFriendsConfig(InputStream) returns the same
 * shared object each time and refills it, so each test begins by loading DOC to start from known
 * friends.
 */
package com.ibm.team.jfs.app.friendsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FriendsConfigTest {

    /**
     * DOC has three friends. jts is internal and has no OAuth values. ccm's domain list mixes a
     * relative entry, an entry with a space that does not parse, and a usable https entry with an
     * upper-case host and port 9443. qm names port 443 explicitly and is marked not internal.
     */
    private static final String DOC = doc(
            friend("jts", "Local JTS", "https://jts.example.org/jts/rootservices", null, "true"),
            friend("ccm", "CCM", "https://ccm.example.org:9443/ccm/rootservices",
                    "relative/ccm, http://bad host/x, https://CCM.example.org:9443/ccm", null),
            friend("qm", "QM", "https://qm.example.org/qm/rootservices", "https://qm.example.org:443/qm", "false"));

    /**
     * Null domains leave out the OAuth domain, key and secret elements, and null internal leaves
     * out the internal element. Key and secret are the id followed by -key and -secret, which
     * publicDocumentHoldsNoSecrets searches for.
     */
    private static String friend(String id, String title, String rootServices, String domains, String internal) {
        return "<jd:Friend><jfs:id>" + id + "</jfs:id><dc:title>" + title + "</dc:title>"
                + "<jd:rootServices rdf:resource=\"" + rootServices + "\"/>"
                + (domains == null ? "" : "<jfs:oauthDomain>" + domains + "</jfs:oauthDomain>"
                        + "<jfs:oauthConsumerKey>" + id + "-key</jfs:oauthConsumerKey>"
                        + "<jfs:oauthConsumerSecret>" + id + "-secret</jfs:oauthConsumerSecret>")
                + (internal == null ? "" : "<jfs:internal>" + internal + "</jfs:internal>")
                + "</jd:Friend>";
    }

    private static String doc(String... friends) {
        return "<rdf:RDF xmlns:rdf=\"" + FriendsConfig.URI_RDF_NS + "\" xmlns:dc=\"" + FriendsConfig.URI_DC_NS
                + "\" xmlns:jd=\"" + FriendsConfig.URI_DISCOVERY_NS + "\" xmlns:jfs=\"" + FriendsConfig.URI_JFS_NS + "\">"
                + String.join("", friends) + "</rdf:RDF>";
    }

    private static FriendsConfig load(String rdf) throws IOException {
        return FriendsConfig.getFriendsConfig(new ByteArrayInputStream(rdf.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Flattens each friend's fields into one string keyed by id, so two friend lists compare equal
     * regardless of order.
     */
    private static Map<String, String> byId(List<IFriend> friends) {
        Map<String, String> values = new HashMap<String, String>();
        for (IFriend f : friends) {
            values.put(f.getId(), f.getTitle() + "|" + f.getRootServicesLocation() + "|" + f.getOauthDomainURIs() + "|"
                    + f.getOauthConsumerKey() + "|" + f.getOauthConsumerSecret() + "|" + f.isInternal());
        }
        return values;
    }

    @Test
    public void reloadReplacesFriendsInPlaceAndAFailedReloadKeepsThem() throws IOException {
        FriendsConfig config = load(DOC);
        // The no-argument getFriendsConfig returns the object just loaded, and a second load
        // returns that same object with its friends replaced.
        assertSame(config, FriendsConfig.getFriendsConfig());
        assertSame(config, load(doc(friend("rm", "RM", "https://rm.example.org/rm/rootservices", null, null))));
        assertEquals("rm", config.getFriends(true).get(0).getId());
        try {
            // The broken document throws, and the assertions below expect the friends of the last
            // good load to remain.
            load("<rdf:RDF xmlns:rdf=\"" + FriendsConfig.URI_RDF_NS + "\"><broken");
            fail("a document that does not parse must throw");
        } catch (RuntimeException expected) {
            // kept below
        }
        assertEquals(1, config.getFriends(true).size());
        assertNotNull(config.getFriendById("rm"));
    }

    @Test
    public void getFriendsLeavesInternalFriendsOut() throws IOException {
        FriendsConfig config = load(DOC);
        // Three friends count with internal ones and two without. jts is internal; ccm has no
        // internal element and counts as not internal; qm says false.
        assertEquals(3, config.getFriends(true).size());
        assertEquals(2, config.getFriends().size());
        for (IFriend friend : config.getFriends()) {
            assertFalse(friend.isInternal());
        }
        assertTrue(config.getFriendById("jts").isInternal());
    }

    @Test
    public void oauthDomainMatchesHostPortAndWholePathSegments() throws IOException {
        FriendsConfig config = load(DOC);
        // host case ignored, relative and unparsable domain entries skipped
        assertEquals("ccm", config.getFriendMatchForOauthDomain("https://ccm.EXAMPLE.org:9443/ccm/oauth").getId());
        // The URI overload matches ccm's usable domain entry; the entry's upper-case host still
        // matches.
        assertEquals("ccm", config.getFriendMatchForOauthDomain(URI.create("https://ccm.example.org:9443/ccm")).getId());
        // ccmx does not match although ccm is its prefix, because the domain path must match whole
        // segments. The next line fails on the port, since https without a port means 443, not
        // 9443.
        assertNull(config.getFriendMatchForOauthDomain("https://ccm.example.org:9443/ccmx"));
        assertNull(config.getFriendMatchForOauthDomain("https://ccm.example.org/ccm/oauth"));
        // default port of the scheme
        assertEquals("qm", config.getFriendMatchForOauthDomain("https://qm.example.org/qm/web").getId());
        // http to qm means port 80, while qm's domain names 443, so there is no match. A mailto
        // URI has no host and also gives null.
        assertNull(config.getFriendMatchForOauthDomain("http://qm.example.org/qm/web"));
        assertNull(config.getFriendMatchForOauthDomain("mailto:qm@qm.example.org"));
    }

    @Test
    public void oauthDomainLookupRejectsBadInput() throws IOException {
        FriendsConfig config = load(DOC);
        // The String overload returns null for null, relative or unparsable input. The URI
        // overload below throws IllegalArgumentException for a null or relative URI.
        assertNull(config.getFriendMatchForOauthDomain((String) null));
        assertNull(config.getFriendMatchForOauthDomain("/ccm/oauth"));
        assertNull(config.getFriendMatchForOauthDomain("https://ccm example/"));
        for (URI bad : new URI[] { null, URI.create("/ccm/oauth") }) {
            try {
                config.getFriendMatchForOauthDomain(bad);
                fail("must throw for " + bad);
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }

    @Test
    public void findsFriendsByRootServicesTitleAndId() throws IOException {
        FriendsConfig config = load(DOC);
        // The rootservices lookup compares whole URIs, so a trailing slash is enough to miss. The
        // title lookup on the next lines is case-sensitive.
        assertEquals("qm", config.getFriendMatchForRootServicesLocation(URI.create("https://qm.example.org/qm/rootservices")).getId());
        assertNull(config.getFriendMatchForRootServicesLocation(URI.create("https://qm.example.org/qm/rootservices/")));
        assertEquals("ccm", config.getFriendMatchForTitle("CCM").getId());
        assertNull(config.getFriendMatchForTitle("ccm"));
        assertEquals("Local JTS", config.getFriendById("jts").getTitle());
        assertNull(config.getFriendById("none"));
    }

    @Test
    public void addRemoveAndUpdateChangeTheFriends() throws IOException {
        FriendsConfig config = load(DOC);
        IFriend rm = IFriendFactory.INSTANCE.createFriend("RM", Arrays.asList("https://rm.example.org/rm"),
                URI.create("https://rm.example.org/rm/rootservices"), "rm-key", "rm-secret");
        config.addNewFriend(rm);
        // The added friend is found by OAuth domain at once, and the lookup returns the same
        // object that was added.
        assertSame(rm, config.getFriendMatchForOauthDomain("https://rm.example.org/rm/x"));

        // After removing qm, three friends remain: jts, ccm and the rm just added.
        config.removeFriend(config.getFriendById("qm"));
        assertNull(config.getFriendById("qm"));
        assertEquals(3, config.getFriends(true).size());

        // The update finds ccm by id. Its null domain list is expected to drop ccm's OAuth domain,
        // so the domain lookup two lines down finds nothing.
        config.applyUpdatesToFriend(IFriendFactory.INSTANCE.createFriend("ccm", "CCM 2", null,
                URI.create("https://ccm.example.org:9443/ccm/rootservices"), "k2", "s2", false));
        assertEquals("CCM 2", config.getFriendById("ccm").getTitle());
        assertNull(config.getFriendMatchForOauthDomain("https://ccm.example.org:9443/ccm"));
        try {
            // The single-argument factory form makes a friend with a fresh id that matches no
            // friend, so the update throws and the count stays at three.
            config.applyUpdatesToFriend(IFriendFactory.INSTANCE.createFriend(URI.create("https://x.example.org/rootservices")));
            fail("an unknown id must throw");
        } catch (IllegalArgumentException expected) {
            assertEquals(3, config.getFriends(true).size());
        }
    }

    @Test
    public void publicDocumentHoldsNoSecrets() throws IOException {
        FriendsConfig config = load(DOC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.emitPublicFriendsDocument(out);
        String text = out.toString("UTF-8");
        // The public document keeps rootservices URLs, titles and the internal flag. The loop
        // below checks that consumer keys, secrets, OAuth domains and the jfs:id element are
        // absent.
        assertTrue(text, text.contains("https://ccm.example.org:9443/ccm/rootservices") && text.contains("Local JTS")
                && text.contains("internal>true<"));
        for (String hidden : new String[] { "-key", "-secret", "oauthDomain", "jfs:id" }) {
            assertFalse(hidden, text.contains(hidden));
        }
    }

    @Test
    public void privateDocumentLoadsBackToTheSameFriends() throws IOException {
        FriendsConfig config = load(DOC);
        // Adds friends of each factory form, removes one, and updates jts. The friends left are
        // jts, ccm, qm, D and E, which makes the five counted below.
        config.addNewFriend(IFriendFactory.INSTANCE.createFriend(URI.create("https://c.example.org/c/rootservices")));
        config.addNewFriend(IFriendFactory.INSTANCE.createFriend("D", Arrays.asList("https://d.example.org/d", "https://d2.example.org"),
                URI.create("https://d.example.org/d/rootservices"), "d-key", "d-secret"));
        config.removeFriend(config.getFriendMatchForRootServicesLocation(URI.create("https://c.example.org/c/rootservices")));
        config.addNewFriend(IFriendFactory.INSTANCE.createFriend("E", null, URI.create("https://e.example.org/e/rootservices"), null, null));
        IFriend jts = config.getFriendById("jts");
        // The update keeps jts internal, renames it to JTS, and sets null domains, key and secret,
        // so the round trip also covers empty OAuth values.
        config.applyUpdatesToFriend(IFriendFactory.INSTANCE.createFriend("jts", "JTS", null, jts.getRootServicesLocation(), null, null, true));
        Map<String, String> before = byId(config.getFriends(true));
        assertEquals(5, before.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.emitPrivateDocument(out);
        // Loading the written document refills the shared config, but before holds the field
        // values as strings, so the comparison is unaffected.
        assertEquals(before, byId(load(out.toString("UTF-8")).getFriends(true)));
    }

    @Test
    public void friendsAddedWhileThePrivateDocumentIsWrittenAreAllKept() throws Exception {
        final FriendsConfig config = load(DOC);
        // Two threads each add 100 friends while the other two write the private document and look
        // a friend up by id. Any exception is collected in errors.
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int n = t;
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 100; i++) {
                        // Even-numbered threads add and odd-numbered threads write, so both kinds
                        // run at the same time.
                        if (n % 2 == 0) {
                            config.addNewFriend(IFriendFactory.INSTANCE.createFriend(URI.create("https://f" + n + "-" + i + ".example.org/rootservices")));
                        } else {
                            config.emitPrivateDocument(new ByteArrayOutputStream());
                            config.getFriendById("none");
                        }
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(errors.toString(), 0, errors.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.emitPrivateDocument(out);
        // 203 is DOC's three friends plus two adding threads times 100 adds each. A lost add would
        // change the count, and a broken write would fail the load.
        assertEquals(203, load(out.toString("UTF-8")).getFriends(true).size());
    }

    @Test
    public void factoryCreatesFriendsInItsThreeForms() {
        // The rootservices-only form gives a non-null id and a null title.
        IFriend plain = IFriendFactory.INSTANCE.createFriend(URI.create("https://a.example.org/rootservices"));
        assertNotNull(plain.getId());
        assertNull(plain.getTitle());
        IFriend titled = IFriendFactory.INSTANCE.createFriend("A", Arrays.asList("https://a.example.org"),
                URI.create("https://a.example.org/rootservices"), "k", "s");
        // The titled form gets an id different from the plain friend's and is not internal.
        assertFalse(titled.getId().equals(plain.getId()) || titled.isInternal());
        IFriend full = IFriendFactory.INSTANCE.createFriend("id-1", "A", null, URI.create("https://a.example.org/rootservices"), "k", "s", true);
        assertEquals("id-1", full.getId());
        assertTrue(full.isInternal());
        // Null and empty rootservices URIs are both rejected with IllegalArgumentException.
        for (URI bad : new URI[] { null, URI.create("") }) {
            try {
                IFriendFactory.INSTANCE.createFriend(bad);
                fail("must reject " + bad);
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }
}
