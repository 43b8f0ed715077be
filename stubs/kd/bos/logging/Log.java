/* Plain stand-in for the host platform (not its real code): a logger that writes "[LEVEL] msg" to standard error and to LogFactory's line list. */
package kd.bos.logging;

public class Log {
    public void info(String msg) {
        write("INFO", msg);
    }

    public void error(String msg) {
        write("ERROR", msg);
    }

    private void write(String level, String msg) {
        String line = "[" + level + "] " + msg;
        LogFactory.getLines().add(line);
        System.err.println(line);
    }
}
