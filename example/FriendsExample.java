/*
 * Reads a friends document from the file named by the first argument. It prints every friend with
 * its internal flag and OAuth domains, then prints which friend matches the OAuth domain URL given
 * second. It then adds a friend and writes the public document to standard output. Last, it
 * fetches the rootservices document at the URL given third and prints its OAuth and service
 * entries. Arguments are read by position with no checks, so fewer than three throws
 * ArrayIndexOutOfBoundsException.
 */
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.IFriendFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

/**
 * Loads a friends document, looks a friend up by an OAuth domain URL, adds a
 * friend and prints the public document; then reads a server's rootservices.
 * Arguments: friends document, OAuth domain URL, rootservices URL.
 */
public class FriendsExample {

	public static void main(String[] args) throws Exception {
		FriendsConfig config;
		try (InputStream in = new FileInputStream(args[0])) {
			config = FriendsConfig.getFriendsConfig(in);
		}
		// getFriends(true) includes friends flagged internal; the tests show that getFriends()
		// without the flag leaves them out.
		for (IFriend friend : config.getFriends(true)) {
			System.out.println(friend + ", internal: " + friend.isInternal() + ", OAuth domains: " + friend.getOauthDomainURIs());
		}
		// Prints null when no friend's OAuth domain matches the given URL's host, port and leading
		// whole path segments.
		System.out.println("Friend for " + args[1] + ": " + config.getFriendMatchForOauthDomain(args[1]));

		// The five-argument factory form takes the title, OAuth domains, rootservices URI,
		// consumer key and consumer secret. The new friend gets an id of its own and is not
		// internal.
		config.addNewFriend(IFriendFactory.INSTANCE.createFriend("Requirements Management",
				Arrays.asList("https://rm.example.org/rm"), URI.create("https://rm.example.org/rm/rootservices"),
				"rm-key", "rm-secret"));
		System.out.println("Public friends document:");
		// The public document leaves out consumer keys, secrets, OAuth domains and ids, so the
		// friend added above appears only by title, rootservices URL and internal flag.
		config.emitPublicFriendsDocument(System.out);

		// The instance is cached per URL, so a later call with the same URL reuses this fetch
		// until refresh is called.
		RootServicesUtil rootServices = RootServicesUtil.instance(args[2]);
		System.out.println("Root services of " + args[2] + ":");
		System.out.println("  OAuth realm:                 " + rootServices.getOauthRealmName());
		System.out.println("  OAuth domains:               " + rootServices.getOauthDomains());
		System.out.println("  OAuth request token URL:     " + rootServices.getOauthRequestTokenUrl());
		System.out.println("  OAuth request consumer key:  " + rootServices.getOauthRequestConsumerKeyUrl());
		System.out.println("  OAuth user authorization:    " + rootServices.getOauthUserAuthorizationUrl());
		System.out.println("  OAuth access token URL:      " + rootServices.getOauthAccessTokenUrl());
		System.out.println("  OAuth approval module URL:   " + rootServices.getOAuthApprovalModuleUrl());
		System.out.println("  Storage service:             " + rootServices.getStorageService());
		System.out.println("  Query service:               " + rootServices.getQueryService());
	}
}
