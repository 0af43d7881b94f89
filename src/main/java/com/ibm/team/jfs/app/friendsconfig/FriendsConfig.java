package com.ibm.team.jfs.app.friendsconfig;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This class provides access to the current friends configuration.
 * 
 */
public final class FriendsConfig
{
    // All the URIs we'll need.
    public static final String URI_TITLE                   = "http://purl.org/dc/terms/title";
    /**
     * Predicate URIs from the discovery namespace; the two namespace constants further down are
     * the prefixes of these full URIs.
     */
    public static final String URI_ROOT_SERVICES           = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/rootServices";
    public static final String URI_OAUTH_CONSUMER_KEY      = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/oauthConsumerKey";
    public static final String URI_OAUTH_CONSUMER_SECRET   = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/oauthConsumerSecret";
    public static final String URI_OAUTH_DOMAIN            = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/oauthDomain";
    public static final String URI_INTERNAL                = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/internal";
    public static final String URI_ID                      = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/id";
    public static final String URI_RDF_TYPE                = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    public static final String URI_FRIEND                  = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Friend";
    public static final String URI_RDF_NS                  = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String URI_DC_NS                   = "http://purl.org/dc/terms/";
    public static final String URI_DISCOVERY_NS            = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
    public static final String URI_JFS_NS                  = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";

    private static final String NS_PREFIX_RDF       = "rdf";
    private static final String NS_PREFIX_DC        = "dc";
    private static final String NS_PREFIX_DISCOVERY = "jd";
    private static final String NS_PREFIX_JFS       = "jfs";

    /**
     * Built once in the static block and shared by every instance; Jena compares properties by
     * URI, so they match statements in any model.
     */
    private static Property DC_TITLE_PREDICATE;
    private static Property ROOT_SERVICE_PREDICATE;
    private static Property CONSUMER_KEY_PREDICATE;
    private static Property CONSUMER_SECRET_PREDICATE;
    private static Property OAUTH_DOMAIN_PREDICATE;
    private static Property INTERNAL_PREDICATE;
    private static Property ID_PREDICATE;
    private static Property RDF_TYPE_PREDICATE;
    private static Property FRIEND_TYPE;
	private static final Object lock = new Object();
    /**
     * Replaced by load() before use, so this first model is never the one that gets read or
     * queried.
     */
    private Model friendsModel = ModelFactory.createMemModelMaker().createFreshModel();
    private List<IFriend> friends;
    private static FriendsConfig INSTANCE = null;
    /**
     * Bound on both output models so RDF/XML-ABBREV writes rdf, dc, jd and jfs prefixes instead of
     * generated ones.
     */
    private static Map<String, String> prefixes = null;
    private static final String SLASH = "/";

    private static final Log _logger = LogFactory.getLog(FriendsConfig.class);

    static {
        // Throwaway model used only as a property factory; nothing is ever added to it.
        Model tempModel = ModelFactory.createMemModelMaker().createFreshModel();

        DC_TITLE_PREDICATE = tempModel.createProperty(URI_TITLE);
        ROOT_SERVICE_PREDICATE = tempModel.createProperty(URI_ROOT_SERVICES);
        CONSUMER_KEY_PREDICATE = tempModel.createProperty(URI_OAUTH_CONSUMER_KEY);
        CONSUMER_SECRET_PREDICATE = tempModel.createProperty(URI_OAUTH_CONSUMER_SECRET);
        INTERNAL_PREDICATE = tempModel.createProperty(URI_INTERNAL);
        ID_PREDICATE = tempModel.createProperty(URI_ID);
        OAUTH_DOMAIN_PREDICATE = tempModel.createProperty(URI_OAUTH_DOMAIN);
        RDF_TYPE_PREDICATE = tempModel.createProperty(URI_RDF_TYPE);
        FRIEND_TYPE = tempModel.createProperty(URI_FRIEND);

        prefixes = new HashMap<String, String>();
        prefixes.put(NS_PREFIX_RDF, URI_RDF_NS);
        prefixes.put(NS_PREFIX_DC, URI_DC_NS);
        prefixes.put(NS_PREFIX_DISCOVERY, URI_DISCOVERY_NS);
        prefixes.put(NS_PREFIX_JFS, URI_JFS_NS);
    }

    /**
     * Returns the singleton instance of the FriendsConfig object.
     * 
     * @param in
     *            An InputStream which contains an RDF document describing the friend relationships. This cannot be null.
     * @return
     * @throws IOException
     */
    public static FriendsConfig getFriendsConfig(InputStream in) throws IOException {
        // The first call builds the singleton; later calls reload it in place, so callers holding
        // the instance see the new config.
        synchronized (lock) {
            if (INSTANCE == null) {
                INSTANCE = new FriendsConfig(in);
            } else {
             // Refresh the singleton with our latest config
                INSTANCE.reload(in);
            }
            return INSTANCE;
        }
    }

    /**
     * Reload friends config. In case of exception the preexisting config is preserved.
     * @param in
     * @throws IOException
     */
    private void reload(InputStream in) throws IOException {
        // load() replaces both fields before reading, so both are saved here and put back if
        // parsing or building fails.
        List<IFriend> oldFriends = friends;
        Model oldModel = friendsModel;
        try {
            load(in);
        } catch (IOException ex) {
            friends = oldFriends;
            friendsModel = oldModel;
            throw ex;
        } catch (RuntimeException ex) {
            friends = oldFriends;
            friendsModel = oldModel;
            throw ex;
        }
    }

    /**
     * Returns the singleton instance of the FriendsConfig object.
     * 
     * @return The FriendsConfig, or null if it has not been loaded yet.
     */
    public static FriendsConfig getFriendsConfig() {
        synchronized (lock) {
            return INSTANCE;
        }
    }

    /**
     * Returns the IFriend whose OAuth domains matches the given URI.
     * 
     * @param ref
     *            The URI to match.
     * @return The first matching IFriend or null if no match is found, the argument is null or not an absolute URI.
     */
    public IFriend getFriendMatchForOauthDomain(String ref) {
    	// Unlike the URI overload, bad input here yields null instead of an exception: null,
    	// unparsable and relative refs all return null.
    	if (ref == null) {
    		return null;
    	}
    	URI uri = null;
    	try {
			uri = new URI(ref);
		} catch (URISyntaxException e) {
			_logger.warn(String.format("Error constructing java.net.URI from referenced URI \"%s\"", ref));
			return null;
		}
    	if (!uri.isAbsolute()) {
    		return null;
    	}
    	return getFriendMatchForOauthDomain(uri);
    }

    /**
     * Returns the IFriend whose OAuth domains matches the given URI.
     * 
     * @param uri
     *            The URI to match. Cannot be null.
     * @return The first matching IFriend or null if no match is found.
     * @throws IllegalArgumentException if the uri is null or not absolute.
     */
    public IFriend getFriendMatchForOauthDomain(URI uri) {
        // Callers that can pass relative or null URIs should use the String overload, which
        // returns null instead.
        if (uri == null) {
        	throw new IllegalArgumentException("argument uri must not be null");
        }
        if (! uri.isAbsolute()) {
        	throw new IllegalArgumentException("argument uri must be an absolute URI");
        }
        synchronized (lock) {
            for (IFriend friend : friends) {
            	List<String> domains = friend.getOauthDomainURIs();
            	if (domains == null) {
            		continue;
            	}
            	for (String domain : domains) {
            		try {
						URI domainURI = new URI(domain);
						// Relative domain entries cannot match an absolute URI, so they are
						// skipped rather than treated as errors.
						if (! domainURI.isAbsolute()) {
							continue;
						}
						if (HostUtil.authorityEquiv(uri, domainURI)) {
							// getPath() is null for opaque URIs such as mailto:, and those never
							// match.
							String domainPath = domainURI.getPath();
							String uriPath = uri.getPath();
							if ((domainPath != null) && (uriPath != null)) {
								// Both paths get a trailing slash so matching stops at segment
								// boundaries: domain /jts matches /jts/oauth ("/jts/" prefixes
								// "/jts/oauth/") but not /jtsx ("/jtsx/"). An empty path becomes
								// "/", so a bare host domain matches every path on it.
								if (!domainPath.endsWith(SLASH)) {
									domainPath = domainPath + SLASH;
								}
								if (!uriPath.endsWith(SLASH)) {
									uriPath = uriPath + SLASH;
								}
								if (uriPath.startsWith(domainPath)) {
									return friend;
								}
							}
						}
					} catch (URISyntaxException e) {
						// A bad entry is logged and skipped; the remaining domains and friends are
						// still checked.
						_logger.warn(String.format("The URI \"%s\" could not be parsed as a valid URI. Exception message: \"%s\"",
								domain, e.getMessage()));
					}
            	}
            }
        }

        return null;
    }

    /**
     * Returns the IFriend whose rootServiceLocation matches the given URI
     * 
     * @param rootservicelocation
     *            The URI to match.
     * @return The first matching IFriend or null if no match is found.
     */
    public IFriend getFriendMatchForRootServicesLocation(URI rootservicelocation) {
        if (rootservicelocation != null) {
            synchronized (lock) {
                for (IFriend friend : friends) {
                    // Exact URI.equals with no normalisation, so a difference such as a trailing
                    // slash means no match.
                    if (rootservicelocation.equals(friend.getRootServicesLocation())) {
                        return friend;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the IFriend whose title matches the given string
     * 
     * @param title
     *            The title to match by.
     * @return The first matching IFriend or null if no match is found.
     */
    public IFriend getFriendMatchForTitle(String title) {
        if (title != null) {
            synchronized (lock) {
                for (IFriend friend : friends) {
                    if (title.equals(friend.getTitle())) {
                        return friend;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Get a configured friend by its ID.
     * @param id The id of the friend; cannot be null.
     * @return A friend with the specified ID or null if the friend could not be found.
     */
    public IFriend getFriendById(String id) {
        if (id == null) {
            throw new IllegalArgumentException("The id must not be null.");
        }
        // applyUpdatesToFriend calls it while holding the lock, which is reentrant.
        synchronized (lock) {
            for (IFriend oldFriend : this.friends) {
                if (oldFriend.getId().equals(id)) {
                    return oldFriend;
                }
            }
        }
        return null;
    }
    
    /**
     * Apply updated configuration for the given IFriend.
     * @param updatedfriend
     * @throws IllegalArgumentException if no old configuration for the given friend was found.
     */
    public void applyUpdatesToFriend(IFriend updatedfriend) {
        synchronized (lock) {
            IFriend oldFriend = getFriendById(updatedfriend.getId());
            if (oldFriend == null) {
                throw new IllegalArgumentException(MessageFormat.format("No friend with the \"{0}\" ID could be found.", updatedfriend.getId()));
            }
            // Removed first so the model holds only one resource for this rootServices location
            // once the update is added.
            removeFriend(oldFriend);
            addNewFriend(updatedfriend);
        }
    }

    /**
     * Add a new friend to the config.
     * 
     * @param friend
     *            The IFriend to add to the config. Cannot be null and must have a rootServices URI.
     */
    public void addNewFriend(IFriend friend) {
        if (friend == null) {
            throw new IllegalArgumentException("Argument friend must not be null");
        }
        if (friend.getRootServicesLocation() == null) {
        	throw new IllegalArgumentException("Invalid value for IFriend. Must contain a valid rootServices URI");
        }

        synchronized (lock) {
            // A blank node of its own, which Jena makes unique, so added friends never share a node.
            Resource newFriend = friendsModel.createResource();

            // These statements mirror what buildFriendsListFromGraphs reads back; a null value gets
            // no statement, as the loader reads a missing statement as null.
            newFriend.addProperty(RDF.type, friendsModel.createResource(FRIEND_TYPE.toString()));
            newFriend.addProperty(ROOT_SERVICE_PREDICATE, friendsModel.createResource(friend.getRootServicesLocation().toString()));
            addValue(newFriend, ID_PREDICATE, friend.getId());
            addValue(newFriend, DC_TITLE_PREDICATE, friend.getTitle());
            // Domains are stored as one comma-joined literal; load splits on commas and trims each
            // part.
            addValue(newFriend, OAUTH_DOMAIN_PREDICATE, concatDomains(friend));
            addValue(newFriend, CONSUMER_KEY_PREDICATE, friend.getOauthConsumerKey());
            addValue(newFriend, CONSUMER_SECRET_PREDICATE, friend.getOauthConsumerSecret());
            newFriend.addProperty(INTERNAL_PREDICATE, Boolean.toString(friend.isInternal()));

            friends.add(friend);
        }
    }

    /**
     * Adds the statement (subject, predicate, value) unless the value is null.
     */
    private static void addValue(Resource subject, Property predicate, String value) {
        if (value != null) {
            subject.addProperty(predicate, value);
        }
    }

    /**
     * Removes the IFriend from the current set of friends.
     * 
     * @param friend
     *            The IFriend to be removed. Cannot be null.
     */
    public void removeFriend(IFriend friend) {
        if (friend == null) {
            throw new IllegalArgumentException("Argument friend must not be null");
        }
        synchronized (lock) {
	        // List.contains and remove use the IFriend implementation's equals.
	        if (friends.contains(friend)) {
	            friends.remove(friend);
	            // Only the first resource with this rootServices location has its statements
	            // removed; any further resources with the same location stay in the model.
	            ResIterator ri = friendsModel.listResourcesWithProperty(ROOT_SERVICE_PREDICATE, friendsModel.createResource(friend.getRootServicesLocation().toString()));
	            if (ri.hasNext()) {
	                friendsModel.remove(friendsModel.listStatements(new SimpleSelector(ri.next(), null, (RDFNode) null)));
	            }
	        }
        }
    }

    /**
     * Emits the public friends document. This can be exposed out as a public document for other Jazz instances to read.
     * 
     * @param out
     *            The output stream to send the contents to. Cannot be null.
     * @throws IOException
     */
    public void emitPublicFriendsDocument(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Argument out must not be null");
        }

        Model currModel = ModelFactory.createMemModelMaker().createFreshModel();

        synchronized (lock) {
	        // Only type, title, rootServices and internal statements are copied; consumer key,
	        // consumer secret, OAuth domains and id never reach this document.
	        currModel.add(friendsModel.listStatements(new SimpleSelector(null, RDF_TYPE_PREDICATE, (RDFNode) null)));
	        currModel.add(friendsModel.listStatements(new SimpleSelector(null, DC_TITLE_PREDICATE, (RDFNode) null)));
	        currModel.add(friendsModel.listStatements(new SimpleSelector(null, ROOT_SERVICE_PREDICATE, (RDFNode) null)));
	        currModel.add(friendsModel.listStatements(new SimpleSelector(null, INTERNAL_PREDICATE, (RDFNode) null)));
        }
        
        currModel.setNsPrefixes(prefixes);

        // Serialised outside the lock, from the private copy taken above.
        currModel.write(out, "RDF/XML-ABBREV");
    }

    /**
     * Emits the private discovery document. This is the complete set of friends with all their values.
     * 
     * @param out
     *            The output stream to send the contents to. Cannot be null.
     * @throws IOException
     */
    public void emitPrivateDocument(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Argument out must not be null");
        }

        synchronized (lock) {
            // The private document contains everything.
            friendsModel.setNsPrefixes(prefixes);

            // Writes every statement of the live model, including consumer keys and secrets.
            friendsModel.write(out, "RDF/XML-ABBREV");
        }
    }

    /**
     * Private constructor
     */
    private FriendsConfig() {
    }

    /**
     * Private constructor
     * 
     * @throws IllegalArgumentException
     *             if the input stream parameter is null
     * @throws IOException
     */
    private FriendsConfig(InputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Argument in must not be null");
        }

        load(in);
    }

    /**
     * Loads the FriendsConfig from the given InputStream
     */
    private void load(InputStream in) throws IOException {
        // Use a fresh model so a failed load leaves the previous model intact.
        friendsModel = ModelFactory.createMemModelMaker().createFreshModel();
        // An empty base URI leaves relative references in the document unresolved against any
        // base.
        friendsModel.read(in, "");
        // A fresh list per load, so a reload never mixes old and new friends.
        friends = Collections.synchronizedList(new ArrayList<IFriend>());

        buildFriendsListFromGraphs();

    }

    /**
     * Build the list of friends from the graph representation.
     */
    private void buildFriendsListFromGraphs() {
        IFriend friend = null;
        // Only subjects typed as Friend are read; other resources in the document are ignored.
        StmtIterator iter = friendsModel.listStatements(new SimpleSelector(null, RDF_TYPE_PREDICATE, friendsModel.createResource(FRIEND_TYPE.toString())));

        while (iter.hasNext()) {
            Statement statement = iter.nextStatement();

            String rootServicesLocation = getObjectURIValueForFirstMatch(friendsModel, statement.getSubject(), ROOT_SERVICE_PREDICATE);

            // A rootServices value that is a literal rather than a URI resource also ends up here
            // and is skipped.
            if (rootServicesLocation == null) {
                continue; // we can't have a Friend object without this property;
            }

            String title = getObjectValueForFirstMatch(friendsModel, statement.getSubject(), DC_TITLE_PREDICATE);

            String oauthDomain = getObjectValueForFirstMatch(friendsModel, statement.getSubject(), OAUTH_DOMAIN_PREDICATE);
            List<String> oauthDomainURIs = oauthDomain == null ? null : Arrays.asList(oauthDomain.split(","));
            oauthDomainURIs = oauthDomainURIs == null ? null : trimDomainURIs(oauthDomainURIs);
            
            String oauthConsumerKey = getObjectValueForFirstMatch(friendsModel, statement.getSubject(), CONSUMER_KEY_PREDICATE);
            String oauthConsumerSecret = getObjectValueForFirstMatch(friendsModel, statement.getSubject(), CONSUMER_SECRET_PREDICATE);

            // Missing or any value other than "true" (ignoring case) gives false.
            boolean internal = Boolean.parseBoolean(getObjectValueForFirstMatch(friendsModel, statement.getSubject(), INTERNAL_PREDICATE));
            
            // Null when the document has no id statement for this friend.
            String id = getObjectValueForFirstMatch(friendsModel, statement.getSubject(), ID_PREDICATE);

            try {
                friend = IFriendFactory.INSTANCE.createFriend(id, title, oauthDomainURIs, new URI(rootServicesLocation), oauthConsumerKey, oauthConsumerSecret, internal);
                friends.add(friend);
            } catch (URISyntaxException e) {
                // A friend whose rootServices value is not a valid java.net.URI is left out, and
                // loading continues with the rest.
                e.printStackTrace();
            }

        }

    }

    /**
     * Gets the value of the RDFNode for the first Statement that matches the SVO triple given. Note that the value of any RDFNode will be returned, not just Literal values.
     * 
     * @param model
     *            The Model to use.
     * @param subject
     *            The Resource that acts as the subject.
     * @param predicate
     *            The Property that acts as the predicate.
     *            
     * @return The RDFNode value, represented as a String; null if no Statements matched.
     */
    private String getObjectValueForFirstMatch(Model model, Resource subject, Property predicate) {
        // Only the first matching statement counts; if there are more, which one comes first
        // depends on the model's iteration order.
        StmtIterator iter = model.listStatements(new SimpleSelector(subject, predicate, (RDFNode) null));

        if (iter.hasNext()) {
            // get the first one and return it
            RDFNode node = iter.nextStatement().getObject();

            return node.toString();
        } else {
            // no match, so bail with null to let the consumer know there wasn't a match
            return null;
        }
    }

    /**
     * Gets the object URI value (as a String) of the first Statement that matches the SVO triple given.
     * 
     * @param model
     *            The Model to use.
     * @param subject
     *            The Resource that acts as the subject.
     * @param predicate
     *            The Property that acts as the predicate.
     * @return The URI value, as a String; null if the RDFNode wasn't a URI or no Statements matched.
     */
    private String getObjectURIValueForFirstMatch(Model model, Resource subject, Property predicate) {
        StmtIterator iter = model.listStatements(new SimpleSelector(subject, predicate, (RDFNode) null));

        if (iter.hasNext()) {
            // get the first one and return it
            RDFNode node = iter.nextStatement().getObject();

            // Literal and blank-node objects give null, which the caller treats as a missing
            // value.
            if (node.isURIResource()) {
                return node.toString();
            } else {
                // not a URI, bail
                return null;
            }
        } else {
            // no match, so bail with null to let the consumer know there wasn't a match
            return null;
        }
    }

    /**
     * Concatenate the domains in friend into a stringified list for addition to the RDF model.
     * @param friend
     * @return Comma-separated list of domains, or null if the friend has no domains.
     */
    private String concatDomains(IFriend friend) {
        List<String> oauthDomainURIs = friend.getOauthDomainURIs();
        // Empty and null lists both give null; a single entry gives that entry with no comma.
        if (oauthDomainURIs == null || oauthDomainURIs.isEmpty()) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer(128);
            boolean first = true;
            for (String uri : oauthDomainURIs) {
                if (!first) {
                    sb.append(',');
                } else {
                    first = false;
                }
                sb.append(uri);
            }
            return sb.toString();
        }
    }

    /**
     * Filter the domains in the given List to trim all leading and trailing white space.
     * @throws IllegalArgumentException is oauthDomainURIs is null
     */
    private List<String> trimDomainURIs(List<String> oauthDomainURIs) {
        if (oauthDomainURIs == null) {
            throw new IllegalArgumentException("Argument oauthDomainURIs must not be null");
        }
        List<String> uris = new ArrayList<String>();
        for (String uri : oauthDomainURIs) {
            uris.add(uri.trim());
        }
        return uris;
    }
    
    /**
     * Returns the IFriends configured as friends.
     * 
     * @return the list of configured friends. The returned list is unmodifiable.
     *         
     *         The returned List will not contain any internal IFriend entries.
     */
    public List<IFriend> getFriends() {
        // The default leaves internal friends out.
        return getFriends(false);
    }
    
    /**
     * Returns the IFriends configured as friends.
     * 
     * @param includeInternal Whether internal IFriend entries are to be included in the returned List.
     * 
     * @return the list of configured friends. The returned list is unmodifiable.
     */
    public List<IFriend> getFriends(boolean includeInternal) {
        synchronized (lock) {
            if (friends.isEmpty()) {
                // The shared immutable empty list, so callers cannot add to it either.
                return Collections.emptyList();
            }

            // A copy, so later adds and removes on the config do not show up in a list already
            // returned.
            List<IFriend> resultList = new ArrayList<IFriend>(friends.size());
            for (IFriend friend : friends) {
            	if (! includeInternal && friend.isInternal()) {
            		continue;
            	}
            	
            	resultList.add(friend);
            }

            return Collections.unmodifiableList(resultList);
        }
    }
}
