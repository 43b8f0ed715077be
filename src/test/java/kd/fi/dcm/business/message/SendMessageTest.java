/*
 * A customer message goes out only when the customer has contact data for the method's channel.
 */
package kd.fi.dcm.business.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.message.MessageSender;
import kd.bos.orm.store.DataStore;
import kd.fi.dcm.business.task.TaskTestSupport;

class SendMessageTest {

    @BeforeEach
    void setUp() throws Exception {
        TaskTestSupport.loadExample();
    }

    /**
     * The method carries only its channel code in collectionmethod, which is all the sender reads
     * here.
     */
    private static DynamicObject method(String channel) {
        DynamicObject method = new DynamicObject(new DynamicObjectType("dcm_collectionmethod"));
        method.set("collectionmethod", channel);
        return method;
    }

    @Test
    void customerContactIsCheckedPerChannel() {
        SendMessageImpl sender = new SendMessageImpl();
        // Template 501 and record 7001 come from the example data, and each channel is checked
        // with both.
        DynamicObject tpl = DataStore.read("dcm_collectiontpl", 501L);
        DynamicObject record = DataStore.read("dcm_collrecord", 7001L);
        // Each triple is the channel code, the action field holding that channel's contact, and
        // the contact value.
        String[][] channels = {{"sms", "guestphone", "13900000001"}, {"email", "guestemail", "a@b.example.com"}, {"mcenter", "guestuser", "205"}};
        for (String[] channel : channels) {
            DynamicObject action = new DynamicObject(new DynamicObjectType("dcm_collaction"));
            // A new action with no contact yields false for every channel.
            assertFalse(sender.sendMsgToCustomer(method(channel[0]), tpl, action, record));
            // Filling only the matching field is enough to make the send succeed.
            action.set(channel[1], channel[2]);
            assertTrue(sender.sendMsgToCustomer(method(channel[0]), tpl, action, record));
            List<Map<String, Object>> sent = MessageSender.getOutbox();
            // One successful send puts exactly one message in the outbox, on the method's channel,
            // addressed only to the action's contact.
            assertEquals(1, sent.size());
            assertEquals(channel[0], sent.get(0).get("channel"));
            assertEquals(List.of(channel[2]), sent.get(0).get("receivers"));
            // The text is the template filled with the customer name, record number and overdue
            // amount 360.00.
            assertEquals("客户A的催收档案CR-7001逾期金额360.00，请跟进。", sent.get(0).get("text"));
            // The outbox is emptied so the next channel's count starts from zero.
            MessageSender.clear();
        }
        DynamicObject action = new DynamicObject(new DynamicObjectType("dcm_collaction"));
        action.set("guestphone", "13900000001");
        // An unknown channel fails even though a phone number is set.
        assertFalse(sender.sendMsgToCustomer(method("fax"), tpl, action, record));
        // A null template fails as well, and neither failed call leaves anything in the outbox.
        assertFalse(sender.sendMsgToCustomer(method("sms"), null, action, record));
        assertTrue(MessageSender.getOutbox().isEmpty());
    }
}
