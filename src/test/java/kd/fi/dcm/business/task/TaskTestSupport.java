/*
 * Test support: loads example/data.json into the stand-in's store and runs DcmTask the way the
 * scheduler does, with the given key=value parameters.
 */
package kd.fi.dcm.business.task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.message.MessageSender;
import kd.bos.orm.store.DataStore;

public final class TaskTestSupport {

    private TaskTestSupport() {
    }

    /** Loads the example data afresh and empties the log and the outbox. */
    public static void loadExample() throws Exception {
        DataStore.load(new String(Files.readAllBytes(Paths.get("example/data.json")), StandardCharsets.UTF_8));
        LogFactory.getLines().clear();
        MessageSender.clear();
    }

    /** Runs DcmTask with "key=value" parameters and returns it, to read whether it stopped. */
    public static DcmTask run(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (String param : params) {
            String[] pair = param.split("=", 2);
            map.put(pair[0], pair[1]);
        }
        DcmTask task = new DcmTask();
        task.setTaskId("test");
        task.execute(RequestContext.get(), map);
        return task;
    }

    public static DynamicObject stored(String entity, long id) {
        return DataStore.read(entity, id);
    }

    public static List<DynamicObject> entries(String entity, long id, String entryKey) {
        return stored(entity, id).getDynamicObjectCollection(entryKey);
    }

    public static boolean logged(String text) {
        return LogFactory.getLines().stream().anyMatch(line -> line.contains(text));
    }

    public static List<Map<String, Object>> outbox(String channel) {
        return MessageSender.getOutbox().stream().filter(m -> channel.equals(m.get("channel"))).collect(Collectors.toList());
    }
}
