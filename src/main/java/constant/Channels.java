package constant;

/**
 * MEDIATION is a prefix only, matched against the start of a channel's name.
 */
public class Channels {
    /** The prefix of mediation channels' names. */
    public static final String MEDIATION = "mediation_";
}
