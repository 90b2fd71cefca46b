/*
 * A plain stand-in for the SDK's native library (libadsdk), which cannot be had.
 * The pom builds it with gcc into target/native so that System.loadLibrary("adsdk")
 * finds a library; it does nothing.
 */
int adsdk_stub_version(void) {
    return 1;
}
