// Stand-in for the host platform: logs that write their lines to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return System.err::println;
    }
}
