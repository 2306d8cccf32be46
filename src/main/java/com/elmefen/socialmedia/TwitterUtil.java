/*
 * A process-wide singleton that lazily builds one twitter4j client with the consumer key and
 * secret from SocialMediaUtil. It also caches the OAuth request token from the first request that
 * succeeds. Both getters synchronize on the instance, so concurrent callers share one client and
 * one token.
 */
package com.elmefen.socialmedia;

import com.elmefen.Config;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Holds the Twitter client of the SDK, with the app keys set by AdControl.setTwitterKey, and the
 * request token of the login, which the verifier step must use again.
 */
public final class TwitterUtil {

	private static final TwitterUtil instance = new TwitterUtil();

	private Twitter twitter;
	private RequestToken requestToken;

	public static TwitterUtil getInstance() {
		return instance;
	}

	public synchronized Twitter getTwitter() {
		if (twitter == null) {
			twitter = new TwitterFactory().getInstance();
			// The keys are read once, when the client is created; values changed later in
			// SocialMediaUtil do not reach this client.
			twitter.setOAuthConsumer(SocialMediaUtil.twitter_appkey, SocialMediaUtil.twitter_appsecret);
		}
		return twitter;
	}

	/**
	 * Asks for the token once, with TWITTER_CALLBACK_URL, and keeps it. Returns null while Twitter
	 * refuses it.
	 */
	public synchronized RequestToken getRequestToken() {
		// A refused request leaves the field null, so the next call asks again.
		if (requestToken == null) {
			try {
				requestToken = getTwitter().getOAuthRequestToken(SocialMediaUtil.TWITTER_CALLBACK_URL);
			} catch (TwitterException ex) {
				Config.LogDebug("TwitterUtil", "request token refused: " + ex.getMessage());
			}
		}
		return requestToken;
	}
}
