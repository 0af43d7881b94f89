package com.ibm.team.jfs.app.friendsconfig;

import com.ibm.team.jfs.app.friendsconfig.internal.FriendFactory;

import java.net.URI;
import java.util.List;

/**
 * Factory interface for creating IFriend objects. Note that the IFriend created will not, at this point, be persisted anywhere; to do that,
 * the code handling the new IFriend must put it into an RDF Model (such as, but not limited to, a FriendsConfig object) then serialize the
 * Model someplace.
 * 
 */
public interface IFriendFactory {
	/**
	 * Shared factory that FriendsConfig uses to rebuild friends from the loaded RDF, always
	 * through the seven-argument form below. In that form the id, title, domains, key and secret
	 * may be null when the document lacks those statements, the domain entries are already
	 * trimmed, and internal is false unless the document says "true". The root services location
	 * is the only value FriendsConfig guarantees is present.
	 */
	public static final IFriendFactory INSTANCE = new FriendFactory();

	/**
	 * The simplest way to create a new friend. Will automatically set the other values and try to connect to the rootservicesLocationToUse to get
	 * its info via the rootservices page.
	 * 
	 * @param rootservicesLocationToUse
	 *            Any URI that recognizes the org.eclipse.jazz.discovery.rootservice relation type will be accepted. If it is not the /rootservices
	 *            URI, this IFriend object will explicitly set what that URI is.
	 * 
	 * @return The new IFriend or null if it could not be created for some reason.
	 * 
	 * @throws IllegalArgumentException
	 *             if the rootservicesLocationToUse is null.
	 */
	public IFriend createFriend(URI rootservicesLocationToUse);

	/**
	 * For code where you wish to explicitly set all of the values of the IFriend.
	 * 
	 * @param title
	 *            The title to use. Can be null.
	 * @param oauthDomainURIs
	 *            The list of domains for which this friend will authorize use of their community.
	 * @param rootservicesLocationToUse
	 *            The URI to which this friend is mapped.
	 * @param oauthConsumerKey
	 *            The consumer key for their OAuth service provider.
	 * @param oauthConsumerSecret
	 *            The consumer secret for their OAuth service provider.
	 * 
	 * @return the new IFriend.
	 */
	public IFriend createFriend(String title, List<String> oauthDomainURIs, URI rootservicesLocationToUse, String oauthConsumerKey, String oauthConsumerSecret);
	
	/**
     * For code where you wish to explicitly set all of the values of the IFriend.
     * 
	 * @param id
     *            The existing id.
     * @param title
     *            The title to use. Can be null.
     * @param oauthDomainURIs
     *            The list of domains for which this friend will authorize use of their community.
     * @param rootservicesLocationToUse
     *            The URI to which this friend is mapped.
     * @param oauthConsumerKey
     *            The consumer key for their OAuth service provider.
     * @param oauthConsumerSecret
     *            The consumer secret for their OAuth service provider.
     * @param internal
     *            Whether the friend is internal.
     * 
     * @return the new IFriend.
     */public IFriend createFriend(String id, String title, List<String> oauthDomainURIs, URI rootservicesLocationToUse, String oauthConsumerKey, String oauthConsumerSecret, boolean internal);
}
