package util;

import java.util.UUID;

public class RequestIds {

    /** A new unique id for one request. */
    public static String create() {
        // A random version 4 UUID: 36 characters, dashes included.
        return UUID.randomUUID().toString();
    }
}
