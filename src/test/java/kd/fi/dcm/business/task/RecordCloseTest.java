/*
 * Jobs close and unclose: collection record entries follow their source entry's write-back flag.
 */
package kd.fi.dcm.business.task;

import static kd.fi.dcm.business.task.TaskTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

class RecordCloseTest {

    @BeforeEach
    void setUp() throws Exception {
        loadExample();
    }

    /**
     * Gives the e_isclose flags of a record's rows in row order, for example [true, false, true]
     * for 7001 after a close.
     */
    private static List<Boolean> closed(long recordId) {
        return entries("dcm_collrecord", recordId, "entryentity").stream()
            .map(r -> r.getBoolean("e_isclose")).collect(Collectors.toList());
    }

    /**
     * Every entry row with this id is changed, in any ar_bill; the rows are changed on the objects
     * DataStore.list returns, which the next run reads.
     */
    private static void setCollected(long srcEntryId, boolean collected) {
        for (DynamicObject bill : DataStore.list("ar_bill")) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (row.getLong("id") == srcEntryId) {
                    row.set("e_collected", collected);
                }
            }
        }
    }

    @Test
    void closeClosesOpenEntriesWhoseSourceIsDone() {
        DcmTask task = run("type=close");
        assertFalse(task.isStop());
        // Rows 1 and 3 have collected sources (100001 and 100103) and are closed; row 2 stays
        // open.
        assertEquals(List.of(true, false, true), closed(7001));
        // 7005's entry is a disabled strategy's: it stays open although its source is done
        assertEquals(List.of(false), closed(7005));
    }

    @Test
    void uncloseReopensClosedEntriesWhoseSourceIsNoLongerDone() {
        run("type=close");
        // The store is round-tripped through its own dump, so the unclose run reads what the close
        // run saved.
        DataStore.load(DataStore.dump());
        // Only row 1's source is now not collected, so row 1 reopens and row 3 stays closed
        // because 100103 is still collected.
        setCollected(100001L, false);
        DcmTask task = run("type=unclose");
        assertFalse(task.isStop());
        assertEquals(List.of(false, false, true), closed(7001));
    }

    @Test
    void uncloseReopensAllWhenNoSourceOfTheStrategyIsDone() {
        // No close is run first: the example's already closed row 3 reopens too, because neither
        // source is collected, giving three false flags.
        setCollected(100103L, false);
        setCollected(100001L, false);
        run("type=unclose");
        assertEquals(List.of(false, false, false), closed(7001));
    }

    @Test
    void noCandidatesChangeNothing() {
        // With no collection records in the store, the close job has no candidates, finishes
        // without stopping and creates nothing.
        DataStore.list("dcm_collrecord").clear();
        DcmTask task = run("type=close");
        assertFalse(task.isStop());
        assertTrue(DataStore.list("dcm_collrecord").isEmpty());
    }
}
