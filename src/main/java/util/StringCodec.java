package util;

public class StringCodec {

    /** The SDK's strings are kept as given: hands its argument back unchanged. */
    public static String decode(String s) {
        // Identity: null gives null, any other string comes back as is.
        return s;
    }
}
