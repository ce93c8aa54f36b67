/*
 * Parses and builds the rewards SDK's FCM topic names; the factories build the fixed topic names
 * through the same parser.
 */
package com.belmelio.datarewards.firebase;

/**
 * An FCM topic of the rewards SDK, named "datarewards[_operation[_userId]]" (optionally under
 * "/topics/"); the operation tells config and update messages apart. Names of other SDKs are rejected with
 * IllegalArgumentException.
 */
public class FirebaseTopic {

    private static final String PREFIX = "datarewards";

    private final String name;
    private final String operation;
    private final String userId;

    public FirebaseTopic(String topic) {
        if (topic == null) {
            throw new IllegalArgumentException("No topic");
        }
        String name = topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
        // The limit of 3 keeps any further underscores in the user id:
        // "/topics/datarewards_update_ab_c" gives operation "update" and user id "ab_c", while
        // "datarewards" alone gives an empty operation and an empty user id.
        String[] parts = name.split("_", 3);
        // A name such as "datarewardsx", or an empty string, fails here, because the first part
        // must equal the prefix exactly.
        if (!PREFIX.equals(parts[0])) {
            throw new IllegalArgumentException("Not a rewards topic: " + topic);
        }
        // The stored name has the "/topics/" prefix removed.
        this.name = name;
        this.operation = parts.length > 1 ? parts[1] : "";
        this.userId = parts.length > 2 ? parts[2] : "";
    }

    public static FirebaseTopic primary() {
        return new FirebaseTopic(PREFIX);
    }

    public static FirebaseTopic secondary() {
        return new FirebaseTopic(PREFIX + "_android");
    }

    public static FirebaseTopic configTopic() {
        return new FirebaseTopic(PREFIX + "_config");
    }

    public static FirebaseTopic updateTopic() {
        return new FirebaseTopic(PREFIX + "_update");
    }

    public String getName() {
        return name;
    }

    public String getOperation() {
        return operation;
    }

    public String getUserId() {
        return userId;
    }
}
