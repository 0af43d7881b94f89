package com.ibm.team.jfs.app.friendsconfig.internal;

import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Implementation-private class representing an external Friend of the Jazz Foundation Server.
 */
public class Friend implements IFriend {
    private final String id;
    private final String title;
    private final URI rootServicesLocation;
    private final String oauthConsumerKey;
    private final String oauthConsumerSecret;
    private final List<String> oauthDomainURIs;
    private final boolean internal;

    /**
     * Creates a friend. The new friend has no title set. 
     * Creates an ID with the UUID class.
     * 
     * @param rootServicesLocation - the root services URL for the friend.  Cannot be null.
     */
    protected Friend( URI rootServicesLocation ) {
    	// Each friend built this way gets a fresh random ID, so no two compare equal, and it is
    	// never internal.
    	this(UUID.randomUUID().toString(),  /* id */
    		 null,  /* title */
    		 null,  /* oauthDomainURIs */
    		 rootServicesLocation,  
    		 null,  /* oauthConsumerKey */
    		 null,  /* oauthConsumerSecret */
    		 false  /* internal */);
    }
	        
	/**
	 * Creates a friend and verifies the non-nullability of the root services location.
	 *  
	 * @param id - the identifier for the friend.  If it is null, a UUID is created.
	 * @param title - the title of the friend
	 * @param oauthDomainURIs - the set of Oauth domains for the friend.
	 * @param rootServicesLocation - the root services URL for the friend.  Cannot be null.
	 * @param oauthConsumerKey - the friend's Oauth consumer key this server uses to contact the friend.
	 * @param oauthConsumerSecret - the friend's Oauth consumer secret this server uses to contact the friend.
	 * @param internal - set to @true if this friend is supported by the internal Jazz Foundation Server.
	 */
    protected Friend( String id, 
    				  String title,
    				  List<String> oauthDomainURIs,
    				  URI rootServicesLocation,
    				  String oauthConsumerKey,
    				  String oauthConsumerSecret,
    				  boolean internal ) {
        super();
        
        // A null or empty root services location is rejected here, before any field is set.
        if (null == rootServicesLocation || rootServicesLocation.toString().equals("") )
        	throw new IllegalArgumentException("Argument rootServicesLocation must not be null or empty");
        	
        // Only a null ID is replaced with a random UUID; an empty string is kept as given.
        if (null == id) id = UUID.randomUUID().toString();
        this.id = id;
        
        this.title = title;
        this.oauthDomainURIs = oauthDomainURIs;
        this.rootServicesLocation = rootServicesLocation;
        
        this.oauthConsumerKey = oauthConsumerKey;
        this.oauthConsumerSecret = oauthConsumerSecret;
        
        this.internal = internal;
    }

	public String getTitle() {
		return title;
	}
	
	public List<String> getOauthDomainURIs() {
		return this.oauthDomainURIs;
	}
	
	public URI getRootServicesLocation() {
		return this.rootServicesLocation;
	}
	
	public String getOauthConsumerKey() {
        return this.oauthConsumerKey;
	}
	
	public String getOauthConsumerSecret() {
        return this.oauthConsumerSecret;
	}
	
    public boolean isInternal() {
        return this.internal;
    }    
	
	public String getId() {
		return this.id;
	}

	/**
	 * Equality rests on the ID alone, so two friends with the same ID but different titles or
	 * credentials are equal. The ID is never null after construction.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o) return false;
		if (! (o instanceof Friend) ) return false;
		
		Friend that = (Friend) o;
		return this.id.equals(that.id);
	}

	/**
	 * Uses the ID only, to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public String toString() {
		// Only the ID, title and root services location are printed; the OAuth consumer key and
		// secret never appear here.
		return String.format("Friend Id:'%s', Title: '%s', Root Services Location: '%s'",
						  this.id, this.title, this.rootServicesLocation);
	}
    
}
