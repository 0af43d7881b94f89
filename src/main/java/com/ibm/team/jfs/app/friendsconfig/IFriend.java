package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;
import java.util.List;

/**
 * Representation of a Jazz foundation server we'd be friends with; namely, a friend has one or more OAuth domains with which API consumers can sign OAuth requests and pass them through to the friend server. Additionally, a friend is
 * recognizable by URIs in that domain.
 * 
 * Note that the title is not necessary used in any way and can be null.
 * 
 * Note that the rootServicesLocation is not necessarily one of the /rootservices URIs for the friend server but may be. If not, it's an URI from which the /rootservices URI can be generated. It's best to think of this as the URI that
 * definitively identifies the friend.
 */
public interface IFriend {
    /**
     * FriendsConfig finds the entry to replace on update by comparing this value with equals.
     */
    public String getId();
	public String getTitle();
	/**
	 * FriendsConfig skips entries that are not absolute URIs; null means no OAuth domains.
	 */
	public List<String> getOauthDomainURIs();
	public URI getRootServicesLocation();
	public String getOauthConsumerKey();
	public String getOauthConsumerSecret();
	public boolean isInternal();
}
