/* Plain stand-in for the host platform (not its real code): returns the given text (no translations), formatted only when parameters are given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... params) {
        if (params == null || params.length == 0) {
            return text;
        }
        return String.format(text, params);
    }
}
