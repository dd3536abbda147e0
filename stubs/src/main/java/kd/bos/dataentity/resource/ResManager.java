// Stand-in for the host platform: texts are not looked up, only formatted with their arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String app, Object... args) {
        return String.format(text, args);
    }
}
