package callback;

/** Implemented by the web page's side: gets an ad's events, then its last one. */
public interface JsCallback<T> {
    void onEvent(T data);

    /**
     * Gets the ad's last event; before init, the bridge's error result arrives here.
     */
    void onFinish(T data);
}
