/* Plain stand-in for the host platform (not its real code): the "pushandsave" operation: saves the bills, pushes each not yet linked source entry row to one target bill through the enabled rule from the entity, writes the link back onto the row. */
package kd.bos.service.operation;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMap;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PushAndSaveOperation {

    /**
     * Uses the enabled rule whose source is the entity (a default rule first). For each bill, each
     * row of the rule's source entry whose write-back "billId" field is 0 or absent becomes one new
     * target bill: the field map gives its fields (a source key "entry.x" from the row, any other
     * key a header path of the bill, references resolved), "sourcebillid"/"sourceentryid" keep the
     * link when the map does not fill them, "createtime" is now. The target is saved and the row
     * takes its id, the creation time and true under the names the rule's "writeBack" gives; the
     * bills are saved again. Success carries the bills' pks; a failure carries a message.
     */
    public static OperationResult execute(String entity, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        try {
            ConvertRuleElement rule = null;
            for (ConvertRuleElement item : ConvertRuleCache.loadRules(entity, null)) {
                if (item.isEnabled() && (rule == null || (!rule.isDefRule() && item.isDefRule()))) {
                    rule = item;
                }
            }
            String entryKey = rule == null ? null : rule.getSourceEntryKey();
            if (entryKey == null || entryKey.trim().isEmpty()) {
                result.setSuccess(false);
                result.setMessage(String.format("没有源单为%s且指定源单分录的启用转换规则", entity));
                return result;
            }
            SaveServiceHelper.save(objs);
            Map<String, String> writeBack = rule.getWriteBack();
            for (DynamicObject bill : objs) {
                DynamicObject source = DataStore.read(entity, bill.getPkValue());
                if (source == null) {
                    source = bill;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    String billIdField = writeBack.get("billId");
                    if (billIdField != null && row.getLong(billIdField) != 0) {
                        continue;
                    }
                    DynamicObject sourceRow = row;
                    for (DynamicObject item : source.getDynamicObjectCollection(entryKey)) {
                        if (item.getLong("id") == row.getLong("id")) {
                            sourceRow = item;
                        }
                    }
                    DynamicObject target = DataStore.newObject(rule.getTargetEntityNumber());
                    for (FieldMap fieldMap : rule.getFieldMapPolicy().getFieldMaps()) {
                        String key = fieldMap.getSourceFieldKey();
                        Object value = key.startsWith(entryKey + ".") ? sourceRow.get(key.substring(entryKey.length() + 1))
                                : source.get(key);
                        target.set(fieldMap.getTargetFieldKey(), value);
                    }
                    if (target.getLong("sourcebillid") == 0) {
                        target.set("sourcebillid", bill.getPkValue());
                    }
                    if (target.getLong("sourceentryid") == 0) {
                        target.set("sourceentryid", row.getPkValue());
                    }
                    Date now = new Date();
                    target.set("createtime", now);
                    Object targetId = DataStore.save(target);
                    setIfNamed(row, writeBack.get("billId"), targetId);
                    setIfNamed(row, writeBack.get("createDate"), now);
                    setIfNamed(row, writeBack.get("pushed"), Boolean.TRUE);
                }
            }
            SaveServiceHelper.save(objs);
            result.setSuccess(true);
            for (DynamicObject bill : objs) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void setIfNamed(DynamicObject row, String field, Object value) {
        if (field != null) {
            row.set(field, value);
        }
    }
}
