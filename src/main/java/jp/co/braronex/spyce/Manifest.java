package jp.co.braronex.spyce;

/**
 * Holds the names of the custom permissions used by this package.
 */
public final class Manifest {

    public static final class permission {

        /** Permission to receive push notifications from Google Cloud Messaging. */
        public static final java.lang.String C2D_MESSAGE = "jp.co.braronex.spyce.permission.C2D_MESSAGE";
    }

}
