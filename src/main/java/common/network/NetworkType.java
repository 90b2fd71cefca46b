package common.network;

/** The kind of the active network; NONE when there is no connection. */
public enum NetworkType {
    /**
     * OTHER covers connected networks that are neither wifi nor mobile.
     */
    NONE, WIFI, MOBILE, OTHER
}
