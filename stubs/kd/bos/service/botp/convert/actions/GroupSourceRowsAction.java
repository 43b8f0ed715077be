/* Plain stand-in for the host platform (not its real code): a conversion step that groups the source rows: root -> one group per target bill -> one group per source row. */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;

public class GroupSourceRowsAction extends AbstractConvertAction {

    public GroupSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * Bill groups are keyed by the group-by field values (a referenced object by its pk) when the
     * rule groups by field, else by the source bill pk; each source row (one source entry row, or
     * one bill for a bill-level rule) is a child group of its own. A group holds all its rows.
     */
    @Override
    protected void doAction() {
        GroupByPolicy policy = ruleContext.getRule().getGroupByPolicy();
        String[] fields = policy.getGroupByMode() == GroupByMode.GroupByField && !policy.getGroupByField().trim().isEmpty()
                ? policy.getGroupByField().split(",") : new String[] {"id"};
        String entryIdKey = ruleContext.getRuleCompiler().getLinkEntityMap().getSourceLinkEntityKey() + ".id";
        SourceRowsGroup root = new SourceRowsGroup(new SourceRowsGroupKey(new ArrayList<>()));
        Map<SourceRowsGroupKey, SourceRowsGroup> billGroups = new LinkedHashMap<>();
        for (DynamicObject row : ruleResultManager.getSourceRows()) {
            List<Object> values = new ArrayList<>();
            for (String field : fields) {
                values.add(keyValue(row.get(field.trim())));
            }
            SourceRowsGroup billGroup = billGroups.computeIfAbsent(new SourceRowsGroupKey(values), SourceRowsGroup::new);
            SourceRowsGroup rowGroup = new SourceRowsGroup(
                    new SourceRowsGroupKey(Arrays.asList(keyValue(row.get("id")), keyValue(row.get(entryIdKey)))));
            rowGroup.getSourceRows().add(row);
            billGroup.getChildGroupList().add(rowGroup);
            billGroup.getSourceRows().add(row);
            root.getSourceRows().add(row);
        }
        root.getChildGroupList().addAll(billGroups.values());
        ruleResultManager.setSourceRowsGroupRoot(root);
    }

    private static Object keyValue(Object value) {
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value == null ? null : String.valueOf(value);
    }
}
