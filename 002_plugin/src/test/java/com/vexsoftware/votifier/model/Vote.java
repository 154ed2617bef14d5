// Test-only stand-in for NuVotifier's vote, packed into a fake nuvotifier jar by VelocityIT.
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
