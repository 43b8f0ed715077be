/*
 * Job pushaction: collection records gain detail rows per staff member, each row becomes a
 * collection action, staff are reminded and customers of auto-executed actions are messaged.
 */
package kd.fi.dcm.business.task;

import static kd.fi.dcm.business.task.TaskTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

class PushActionTest {

    @BeforeEach
    void setUp() throws Exception {
        loadExample();
    }

    private static List<DynamicObject> actionsOf(long recordId) {
        return DataStore.list("dcm_collaction").stream()
            .filter(a -> a.getLong("sourcebillid") == recordId).collect(Collectors.toList());
    }

    @Test
    void recordsBecomeActionsWithStaffAndCustomerMessages() {
        DcmTask task = run("type=pushaction");
        assertFalse(task.isStop());

        // 7001's newest row is another strategy's, so it is handled; seq goes on after 3. Position
        // 301 has two staff of org 1 (the line's own auto flag, false), position 302 one (forced
        // auto); the org 2 staff are not used.
        List<DynamicObject> rows = entries("dcm_collrecord", 7001, "actiondetailentry");
        assertEquals(5, rows.size());
        List<DynamicObject> added = rows.subList(2, 5);
        assertEquals(List.of(4, 5, 6), added.stream().map(r -> r.getInt("seq")).sorted().collect(Collectors.toList()));
        assertEquals(List.of(201L, 202L, 204L), added.stream().map(r -> r.getLong("ac_inneruser.id")).sorted().collect(Collectors.toList()));
        for (DynamicObject row : added) {
            assertEquals(row.getLong("ac_inneruser.id") == 204L, row.getBoolean("ac_isautoexecute"));
            assertEquals(901L, row.getLong("ac_strategyid.id"));
            assertTrue(row.getBoolean("ac_ispush"));
            DynamicObject action = stored("dcm_collaction", row.getLong("ac_actiontbillid"));
            assertEquals(7001L, action.getLong("sourcebillid"));
            // customer A has an e-mail address: the auto-executed action's message went out
            assertEquals(row.getBoolean("ac_isautoexecute"), action.getBoolean("issendmessage"));
        }
        assertEquals(5, actionsOf(7001).size());
        // customer C has no e-mail address: its auto-executed action is not messaged
        assertEquals(3, actionsOf(7003).size());
        assertTrue(actionsOf(7003).stream().noneMatch(a -> a.getBoolean("issendmessage")));
        // 7004's newest row is already this strategy's; 7005 is not audited
        assertEquals(1, actionsOf(7004).size());
        assertEquals(0, actionsOf(7005).size());

        List<Map<String, Object>> customerMails = outbox("email");
        assertEquals(1, customerMails.size());
        assertEquals(List.of("finance@a.example.com"), customerMails.get(0).get("receivers"));
        assertEquals("尊敬的客户A：您有360.00元款项已逾期，请尽快付款。", customerMails.get(0).get("text"));
        // one reminder per record and reminder row, to every staff member of position 302
        List<Map<String, Object>> reminders = outbox("mcenter");
        assertEquals(2, reminders.size());
        assertEquals(List.of(204L, 206L), reminders.get(0).get("receivers"));
    }

    @Test
    void aSecondRunOnThePrintedStoreAddsNothing() {
        run("type=pushaction");
        DataStore.load(DataStore.dump());
        int actions = DataStore.list("dcm_collaction").size();
        DcmTask task = run("type=pushaction");
        assertFalse(task.isStop());
        assertEquals(actions, DataStore.list("dcm_collaction").size());
    }

    @Test
    void fullBatchesGoOnWithTheNextBatch() {
        DcmTask task = run("type=pushaction", "selectNum=1");
        assertFalse(task.isStop());
        assertEquals(5, actionsOf(7001).size());
        assertEquals(3, actionsOf(7003).size());
        assertEquals(1, actionsOf(7004).size());
    }

    @Test
    void aBatchThatPushesNoActionEndsWithoutError() {
        // no staff: no detail rows, so 7003's batch links to no action at all
        DataStore.list("dcm_colluser").clear();
        DcmTask task = run("type=pushaction", "selectNum=1");
        assertFalse(task.isStop());
        assertTrue(actionsOf(7003).isEmpty());
        assertEquals(2, actionsOf(7001).size());
    }

    @Test
    void strategyWithoutBillEntityStopsTheTask() {
        DataStore.list("dcm_actionstrategy").get(0).set("billentity", null);
        DcmTask task = run("type=pushaction");
        assertTrue(task.isStop());
        assertTrue(logged("催收政策[AS001]未配置[单据类型],请检查配置"));
        assertTrue(actionsOf(7003).isEmpty());
    }
}
