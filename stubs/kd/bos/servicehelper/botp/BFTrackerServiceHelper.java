/* Plain stand-in for the host platform (not its real code): finds the bills pushed from source bills, through the links pushandsave keeps in the target's "sourcebillid". */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class BFTrackerServiceHelper {

    /**
     * Target entity -> ids of its stored bills whose "sourcebillid" is one of the given source
     * bill ids; a target entity is present only when one of its bills links. Read from the store,
     * so the links survive a dump and reload.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntityNumber, Long[] sourceBillIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(sourceBillIds));
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (ConvertRuleElement rule : ConvertRuleCache.loadRules(sourceEntityNumber, null)) {
            QFilter[] filters = {new QFilter("sourcebillid", "in", ids)};
            for (DynamicObject target : DataStore.query(rule.getTargetEntityNumber(), filters)) {
                result.computeIfAbsent(rule.getTargetEntityNumber(), k -> new HashSet<>()).add(target.getLong("id"));
            }
        }
        return result;
    }
}
