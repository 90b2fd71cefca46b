package ads.jsbridge;

/** What the app sets up the SDK with, built once and handed to {@link AdManager#init}. */
public class AdConfig {
    private String appId;
    private String userId;
    private String channel;
    private boolean debug;
    /**
     * Requests get 5000 ms, that is 5 s, unless setNetTimeout is called.
     */
    private int netTimeout = 5000;
    private boolean imageFinal;
    private boolean imageFinalWebp;
    private boolean customCloseWarn;
    /**
     * Stays null unless set. fetchConfig then fails with "no server url" instead of connecting.
     */
    private String serverUrl;

    public String getAppId() {
        return appId;
    }

    /**
     * Each setter returns this so calls can be chained, as ExampleActivity does.
     */
    public AdConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public AdConfig setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public AdConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public AdConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** How long a request to the mediation server may take, in ms. */
    public int getNetTimeout() {
        return netTimeout;
    }

    public AdConfig setNetTimeout(int netTimeout) {
        this.netTimeout = netTimeout;
        return this;
    }

    public boolean isImageFinal() {
        return imageFinal;
    }

    public AdConfig setImageFinal(boolean imageFinal) {
        this.imageFinal = imageFinal;
        return this;
    }

    public boolean isImageFinalWebp() {
        return imageFinalWebp;
    }

    public AdConfig setImageFinalWebp(boolean imageFinalWebp) {
        this.imageFinalWebp = imageFinalWebp;
        return this;
    }

    public boolean isCustomCloseWarn() {
        return customCloseWarn;
    }

    public AdConfig setCustomCloseWarn(boolean customCloseWarn) {
        this.customCloseWarn = customCloseWarn;
        return this;
    }

    /** The flag handed to reward loads: the custom close warning, as the app's meta-data may set it. */
    public boolean getFlag() {
        // Reads the same field as isCustomCloseWarn, so setCustomCloseWarn also decides this flag.
        return customCloseWarn;
    }

    /** The mediation server's base address, such as http://127.0.0.1:8080. */
    public String getServerUrl() {
        return serverUrl;
    }

    public AdConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }
}
