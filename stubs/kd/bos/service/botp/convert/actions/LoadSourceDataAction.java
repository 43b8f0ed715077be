/* Plain stand-in for the host platform (not its real code): a conversion step that loads the selected source rows from the store and notes the bills the rule took. */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.store.DataStore;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class LoadSourceDataAction extends AbstractConvertAction {

    public LoadSourceDataAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * One plain row per selected entry row of the rule's source entry (per bill for a bill-level
     * rule; a selected row without an entry pk takes all the bill's entry rows). A row holds "id"
     * (bill pk), "entry.id" (entry pk), every mapped source key, the group-by fields and the
     * source bill type field. Bills that give at least one row are marked as taken by the rule.
     */
    @Override
    protected void doAction() {
        ConvertRuleElement rule = ruleContext.getRule();
        String entity = context.getSourceMainType().getName();
        String entryKey = rule.getSourceEntryKey() == null || rule.getSourceEntryKey().trim().isEmpty() ? null
                : rule.getSourceEntryKey();
        Set<String> keys = new LinkedHashSet<>(ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys().keySet());
        if (rule.getGroupByPolicy().getGroupByMode() == GroupByMode.GroupByField) {
            for (String field : rule.getGroupByPolicy().getGroupByField().split(",")) {
                if (!field.trim().isEmpty()) {
                    keys.add(field.trim());
                }
            }
        }
        Object billType = DataStore.getMetadata(entity).get("billType");
        if (billType != null) {
            keys.add(billType.toString());
        }

        // bill pk text -> the selected entry pks (null: all entry rows)
        Map<String, Set<String>> selected = new LinkedHashMap<>();
        Map<String, Object> billPks = new LinkedHashMap<>();
        for (ListSelectedRow row : ((PushArgs) context.getInputArgs()).getSelectedRows()) {
            String billKey = String.valueOf(row.getPrimaryKeyValue());
            billPks.putIfAbsent(billKey, row.getPrimaryKeyValue());
            if (!selected.containsKey(billKey)) {
                selected.put(billKey, new HashSet<>());
            }
            Set<String> entryPks = selected.get(billKey);
            if (row.getEntryPrimaryKeyValue() == null) {
                selected.put(billKey, null);
            } else if (entryPks != null) {
                entryPks.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }

        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> bill : billPks.entrySet()) {
            DynamicObject obj = DataStore.read(entity, bill.getValue());
            if (obj == null) {
                continue;
            }
            int before = rows.size();
            if (entryKey == null) {
                rows.add(newRow(rowType, obj, null, null, keys));
            } else {
                Set<String> entryPks = selected.get(bill.getKey());
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(entryKey)) {
                    if (entryPks == null || entryPks.contains(String.valueOf(entryRow.getPkValue()))) {
                        rows.add(newRow(rowType, obj, entryKey, entryRow, keys));
                    }
                }
            }
            if (rows.size() > before) {
                resultManager.getReporter().setBillRule(bill.getValue(), rule.getId());
            }
        }
        ruleResultManager.setSourceRows(rows);
    }

    private static DynamicObject newRow(DynamicObjectType rowType, DynamicObject bill, String entryKey,
            DynamicObject entryRow, Set<String> keys) {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", bill.getPkValue());
        if (entryRow != null) {
            row.set(entryKey + ".id", entryRow.getPkValue());
        }
        for (String key : keys) {
            if (entryRow != null && key.startsWith(entryKey + ".")) {
                row.set(key, entryRow.get(key.substring(entryKey.length() + 1)));
            } else {
                row.set(key, bill.get(key));
            }
        }
        return row;
    }
}
