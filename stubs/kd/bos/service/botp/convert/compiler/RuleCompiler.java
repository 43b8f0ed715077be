/* Plain stand-in for the host platform (not its real code): compiles a rule's field maps into a LinkEntityMap. */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMap;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.DataStore;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.mapping.SourceFieldMapping;

public class RuleCompiler {

    private final LinkEntityMap linkEntityMap = new LinkEntityMap();

    /**
     * A source key "X.y" with X the rule's source entry is an entry field, any other key a header
     * path; a target key "X.y" with X the rule's target entry is an entry field, any other key a
     * head field. The source rows then carry "id", "X.id" and every mapped source key.
     */
    public RuleCompiler(ConvertRuleElement rule, BillEntityType sourceType, BillEntityType targetType) {
        LinkEntityMap map = linkEntityMap;
        String srcEntry = blank(rule.getSourceEntryKey()) ? null : rule.getSourceEntryKey();
        String tgtEntry = blank(rule.getTargetEntryKey()) ? null : rule.getTargetEntryKey();
        map.sourceLinkEntityKey = srcEntry == null ? sourceType.getName() : srcEntry;
        map.targetEntryKey = tgtEntry;
        map.srcBillIdReader = (props, row) -> toLong(row.get("id"));
        map.srcEntryIdReader = (props, row) -> srcEntry == null ? null : toLong(row.get(srcEntry + ".id"));
        Object srcBillType = DataStore.getMetadata(sourceType.getName()).get("billType");
        map.srcBillTypeReader = (props, row) -> srcBillType == null ? null : toLong(row.get(srcBillType.toString()));

        Map<String, EntityType> targetEntities = targetType.getAllEntities();
        EntityType head = targetEntities.getOrDefault(targetType.getName(), targetType);
        EntityType entry = null;
        if (tgtEntry != null) {
            entry = targetEntities.get(tgtEntry);
            if (entry == null) {
                throw new KDBizException(String.format("目标单%s没有分录%s（元数据 entries）", targetType.getName(), tgtEntry));
            }
        }
        Object mainOrg = DataStore.getMetadata(targetType.getName()).get("mainOrg");
        Object billType = DataStore.getMetadata(targetType.getName()).get("billType");
        for (FieldMap fieldMap : rule.getFieldMapPolicy().getFieldMaps()) {
            String source = fieldMap.getSourceFieldKey();
            String target = fieldMap.getTargetFieldKey();
            boolean entrySource = srcEntry != null && source.startsWith(srcEntry + ".");
            IMappingField field = new SourceFieldMapping(fieldMap, entrySource ? srcEntry : null);
            map.srcFldPropertys.put(source, source);
            if (!entrySource) {
                map.srcFldAlias.put(source, source);
            }
            boolean entryTarget = tgtEntry != null && target.startsWith(tgtEntry + ".");
            map.targetFields.computeIfAbsent(entryTarget ? entry : head, k -> new ArrayList<>()).add(field);
            if (!entryTarget && mainOrg != null && target.equals(mainOrg.toString())) {
                map.mappingMainOrg = field;
            }
            if (!entryTarget && billType != null && target.equals(billType.toString())) {
                map.mappingBillType = field;
            }
        }
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** A number, numeric text or referenced object as Long; null otherwise. */
    static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }

    public LinkEntityMap getLinkEntityMap() {
        return linkEntityMap;
    }

    public IMappingField getMappingMainOrg() {
        return linkEntityMap.getMappingMainOrg();
    }
}
