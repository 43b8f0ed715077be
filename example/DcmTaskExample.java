/*
 * Plays the host scheduler's part for one run: loads a JSON data file into the stand-in's store,
 * turns the key=value arguments into the task's custom parameters, runs DcmTask with a task id,
 * then prints the store as JSON on standard output (in the format it loads, so it can feed the
 * next run) and, on standard error, the messages sent and whether the task was stopped. The log
 * goes to standard error as it is written.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.message.MessageSender;
import kd.bos.orm.store.DataStore;
import kd.fi.dcm.business.task.DcmTask;

public class DcmTaskExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: DcmTaskExample <data.json> [type=...] [selectNum=...] [startDate=yyyy-MM-dd]");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        // Only the JSON object: Maven's console writes a colour reset after a printed store.
        DataStore.load(json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1));
        Map<String, Object> map = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            map.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        DcmTask task = new DcmTask();
        task.setTaskId("example-" + System.currentTimeMillis());
        task.execute(RequestContext.get(), map);

        System.out.println(DataStore.dump());
        for (Map<String, Object> message : MessageSender.getOutbox()) {
            System.err.println("message sent: " + message);
        }
        System.err.println("task stopped: " + task.isStop());
    }
}
