/* Plain stand-in for the host platform (not its real code): SMS, e-mail and message centre are outside services; each message sent is kept in an outbox. */
package kd.bos.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageSender {
    private static final List<Map<String, Object>> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    public static void send(String channel, List<Object> receivers, String title, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("channel", channel);
        message.put("receivers", receivers == null ? new ArrayList<>() : new ArrayList<>(receivers));
        message.put("title", title);
        message.put("text", text);
        OUTBOX.add(message);
    }

    /** The messages sent so far, each {"channel","receivers","title","text"} (live list). */
    public static List<Map<String, Object>> getOutbox() {
        return OUTBOX;
    }

    public static void clear() {
        OUTBOX.clear();
    }
}
