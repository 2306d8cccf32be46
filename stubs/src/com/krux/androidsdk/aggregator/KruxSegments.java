/*
 * Stand-in for the Krux ad-data SDK, which no registry serves: see README, "Stand-ins".
 */
package com.krux.androidsdk.aggregator;

/**
 * Receives the comma-separated Krux segments of the session.
 */
public interface KruxSegments {
	void getSegments(String segments);
}
