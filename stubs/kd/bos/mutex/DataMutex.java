/* Plain stand-in for the host platform (not its real code): data locks; nothing is locked here, so every release succeeds. */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Each request's "dataObjId" -> true. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requires) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> require : requires) {
            result.put(String.valueOf(require.get("dataObjId")), Boolean.TRUE);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
    }
}
