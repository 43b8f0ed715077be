/*
 * Job pushrecord: source bill entries become collection record entries, merged by customer.
 */
package kd.fi.dcm.business.task;

import static kd.fi.dcm.business.task.TaskTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

class PushRecordTest {

    /**
     * Each test reloads example/data.json and clears the log and the outbox, so a strategy, rule
     * or flag edited by one test does not carry into the next.
     */
    @BeforeEach
    void setUp() throws Exception {
        loadExample();
    }

    /**
     * Gives every stored collection record of one customer; "customer.id" reads the id through the
     * record's customer value.
     */
    private static List<DynamicObject> recordsOf(long customerId) {
        return DataStore.list("dcm_collrecord").stream()
            .filter(r -> r.getLong("customer.id") == customerId).collect(Collectors.toList());
    }

    @Test
    void pushesEachCustomersEntriesOntoItsOwnRecord() {
        // Each "key=value" string is split at its first "=" and passed to DcmTask.execute in a
        // map, so startDate reaches the job as the text "2026-11-15".
        DcmTask task = run("type=pushrecord", "startDate=2026-11-15");
        assertFalse(task.isStop());

        // A's open record gains A's two open entries of AR-1001; AR-1000 and AR-1003 are older
        // than the start date, and the collected entry 100103 is left out.
        List<DynamicObject> rowsOfA = entries("dcm_collrecord", 7001, "entryentity");
        // Record 7001 holds 3 rows before the push (see the tests that merge nothing), so 3 old
        // rows plus A's 2 new entries give 5.
        assertEquals(5, rowsOfA.size());
        // New rows go after the existing rows in source entry order, so index 3 is the first
        // pushed row (100101) and index 4 the second (100102).
        DynamicObject row = rowsOfA.get(3);
        assertEquals(1001L, row.getLong("e_srcbillid"));
        assertEquals(100101L, row.getLong("e_srcentryid"));
        // compareTo ignores scale, so a stored 100.00 still matches 100, where BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("e_amount")));
        assertEquals("R_AR_REC", row.getString("e_botpruleid"));
        // The pushed row keeps the rule it was converted by and the strategy that selected it, and
        // it starts open.
        assertEquals(801L, row.getLong("e_recordstrategy.id"));
        assertFalse(row.getBoolean("e_isclose"));
        assertEquals(100102L, rowsOfA.get(4).getLong("e_srcentryid"));

        // B had no record: it gets a new one holding only its own entry.
        List<DynamicObject> recordsOfB = recordsOf(2);
        assertEquals(1, recordsOfB.size());
        List<DynamicObject> rowsOfB = recordsOfB.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, rowsOfB.size());
        assertEquals(100201L, rowsOfB.get(0).getLong("e_srcentryid"));
        assertEquals(1L, recordsOfB.get(0).getLong("org.id"));
    }

    @Test
    void withoutAGroupFieldMappingNoRecordIsMergedInto() {
        // With the group field rows of the first stored strategy removed, A's entries no longer
        // match record 7001.
        DataStore.list("dcm_recordstrategy").get(0).getDynamicObjectCollection("groupentry").clear();
        run("type=pushrecord", "startDate=2026-11-15");
        // Nothing is merged: 7001 keeps its 3 rows and customer 1 gets a second, new record.
        assertEquals(3, entries("dcm_collrecord", 7001, "entryentity").size());
        assertEquals(2, recordsOf(1).size());
    }

    @Test
    void strategyWithoutARulePushesThroughTheRuleFromSourceToTarget() {
        // With no rule on the strategy the result is the same as in the first test: 5 rows on 7001
        // and one new record for customer 2.
        DataStore.list("dcm_recordstrategy").get(0).set("ruleid", null);
        DcmTask task = run("type=pushrecord", "startDate=2026-11-15");
        assertFalse(task.isStop());
        assertEquals(5, entries("dcm_collrecord", 7001, "entryentity").size());
        assertEquals(1, recordsOf(2).size());
    }

    @Test
    void disabledRuleFailsThePushAndStopsTheTask() {
        // The rule maps are changed in the store itself, so the next run finds no enabled rule.
        for (Map<String, Object> rule : DataStore.getRules()) {
            rule.put("enabled", false);
        }
        DcmTask task = run("type=pushrecord");
        assertTrue(task.isStop());
        // logged matches by substring, so this passes when any log line contains the message.
        assertTrue(logged("无匹配规则"));
        // The failed push leaves 7001 with its 3 original rows.
        assertEquals(3, entries("dcm_collrecord", 7001, "entryentity").size());
    }

    @Test
    void nothingSelectedIsLoggedWithoutStopping() {
        // With this later start date strategy RS001 selects no ar_bill data; the empty result is
        // only logged, the task keeps running and customer 2 gets no record.
        DcmTask task = run("type=pushrecord", "startDate=2030-01-01");
        assertFalse(task.isStop());
        assertTrue(logged("档案抽取规则[RS001]未过滤到源单[ar_bill]数据"));
        assertTrue(recordsOf(2).isEmpty());
    }
}
