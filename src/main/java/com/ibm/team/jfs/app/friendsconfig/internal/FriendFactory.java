/*
 * Builds IFriend instances by passing each createFriend overload to a Friend constructor, which
 * handles validation and id generation.
 */
package com.ibm.team.jfs.app.friendsconfig.internal;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.IFriendFactory;

import java.net.URI;
import java.util.List;

/**
 * Creates friends.
 */
public class FriendFactory
	implements IFriendFactory {

	/**
	 * The new friend gets a random UUID id, no title, no domains or OAuth credentials, and is not
	 * internal.
	 */
	public IFriend createFriend(URI rootServicesLocation) {
		return new Friend(rootServicesLocation);
	}
		    

    public IFriend createFriend(String title,
			    			    List<String> oauthDomainURIs, 
			    			    URI           rootServicesLocation,
			    			    String        oauthConsumerKey, 
			    			    String        oauthConsumerSecret) {
    	// A null id makes Friend generate a UUID, and internal is set to false.
    	return createFriend(null, title, oauthDomainURIs, rootServicesLocation, oauthConsumerKey, oauthConsumerSecret, false);
    }
        
	public IFriend createFriend(String id, String title,
								List<String> oauthDomainURIs,
								URI rootServicesLocation,
								String oauthConsumerKey,
								String oauthConsumerSecret,
								boolean internal) {
		// Throws IllegalArgumentException when rootServicesLocation is null or its string form is
		// empty.
		return new Friend( id, title, oauthDomainURIs, rootServicesLocation, oauthConsumerKey, oauthConsumerSecret, internal);
	}

}
