package kd.fi.ar.util;

/**
 * Batch numbers of the receivables app.
 */
public class UUID {

    /**
     * A new unique batch number: the 32 hex digits of a random UUID.
     */
    public static String getBatchNumber() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
