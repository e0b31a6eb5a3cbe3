/*
 * STAND-IN for the pay library's string table. Its real strings are hidden from us; each method
 * returns a fixed key of this stand-in's own, which the plugin side (tests, ./start pay) and the
 * stand-in pay server use alike.
 */
package app.strings;

public class StringTable {

    /** Intent extra: the pay server address. */
    public static String buildPath() {
        return "standin.payUrl";
    }

    /** Intent extra: the pay parameters (HashMap). */
    public static String buildQuery() {
        return "standin.payParams";
    }

    /** Intent extra: the order id. */
    public static String buildHost() {
        return "standin.orderId";
    }

    /** Path appended to the pay server address for the pay request. */
    public static String buildScheme() {
        return "/toPay";
    }

    /** Intent extra: the response intent that the result is broadcast with. */
    public static String buildHeaderName() {
        return "standin.responseIntent";
    }

    /** Response extra: the result code. */
    public static String buildHeaderValue() {
        return "standin.resultCode";
    }

    /** Response extra: the result message. */
    public static String buildKey() {
        return "standin.resultMessage";
    }
}
