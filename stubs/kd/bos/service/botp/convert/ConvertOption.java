/* Plain stand-in for the host platform (not its real code): the text variables (options) of one conversion. */
package kd.bos.service.botp.convert;

import java.util.HashMap;
import java.util.Map;

public class ConvertOption {

    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }
}
