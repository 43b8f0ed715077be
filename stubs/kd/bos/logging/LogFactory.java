/* Plain stand-in for the host platform (not its real code): hands out loggers; every line logged is also kept in memory (getLines). */
package kd.bos.logging;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public class LogFactory {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    public static Log getLog(Class<?> clazz) {
        return new Log();
    }

    /** The lines logged so far, "[LEVEL] msg" (live list; clear() it to start over). */
    public static List<String> getLines() {
        return LINES;
    }
}
