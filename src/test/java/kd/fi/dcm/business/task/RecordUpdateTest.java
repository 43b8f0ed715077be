/*
 * Job update: open collection record entries take their source entry's mapped values again.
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

class RecordUpdateTest {

    @BeforeEach
    void setUp() throws Exception {
        loadExample();
    }

    private static List<Integer> amounts(long recordId) {
        return entries("dcm_collrecord", recordId, "entryentity").stream()
            .map(r -> r.getBigDecimal("e_amount").intValue()).collect(Collectors.toList());
    }

    @Test
    void openEntriesTakeTheChangedSourceAmount() {
        DcmTask task = run("type=update");
        assertFalse(task.isStop());
        // 700102's source now says 180; the closed 700103 and the other strategy's 700501 keep theirs
        assertEquals(List.of(120, 180, 60), amounts(7001));
        assertEquals(List.of(100), amounts(7005));

        DynamicObject stored = DataStore.list("dcm_collrecord").get(0);
        run("type=update");
        assertSame(stored, DataStore.list("dcm_collrecord").get(0), "nothing differs: nothing is saved");
    }
}
