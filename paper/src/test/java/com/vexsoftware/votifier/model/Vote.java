// Test-only stand-in for Votifier's vote, packed into fake Votifier and NuVotifier jars by the integration tests.
package com.vexsoftware.votifier.model;

public class Vote {

    private final String text;

    public Vote(String serviceName, String username, String address, String timeStamp) {
        text = username + " from " + serviceName;
    }

    @Override
    public String toString() {
        return text;
    }
}
