/* Plain stand-in for the host platform (not its real code): a conversion rule, read from one rule object of the data file's "rules". */
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;

public class ConvertRuleElement {

    private final String id;
    private final String number;
    private final String name;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final boolean enabled;
    private final boolean visibled;
    private final boolean defRule;
    private final GroupByPolicy groupByPolicy;
    private FilterPolicy filterPolicy = new FilterPolicy();
    private final CRCondition runCondition;
    private final String sourceEntryKey;
    private final String targetEntryKey;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private final BillTypeMapPolicy billTypeMapPolicy = new BillTypeMapPolicy();
    private final Map<String, String> writeBack = new LinkedHashMap<>();
    private String cacheVersion;

    /** Reads the rule format of the data file (see the spec); enabled and visible default to true. */
    public ConvertRuleElement(Map<String, Object> json) {
        id = text(json.get("id"));
        number = json.get("number") == null ? id : text(json.get("number"));
        name = text(json.get("name"));
        sourceEntityNumber = text(json.get("source"));
        targetEntityNumber = text(json.get("target"));
        enabled = flag(json.get("enabled"), true);
        visibled = flag(json.get("visible"), true);
        defRule = flag(json.get("default"), false);
        GroupByMode mode = "field".equalsIgnoreCase(text(json.get("groupByMode"))) ? GroupByMode.GroupByField
                : GroupByMode.NoGroup;
        groupByPolicy = new GroupByPolicy(mode, text(json.get("groupByField")));
        CRCondition filter = condition(json.get("filter"));
        if (filter == null) {
            filter = new CRCondition();
        }
        if (filter.getFilterCondition() == null) {
            filter.setFilterCondition(new FilterCondition());
        }
        filterPolicy.setCondition(filter);
        runCondition = condition(json.get("runCondition"));
        sourceEntryKey = text(json.get("sourceEntry"));
        targetEntryKey = text(json.get("targetEntry"));
        Object maps = json.get("fieldMap");
        if (maps instanceof List) {
            for (Object item : (List<?>) maps) {
                Map<?, ?> map = (Map<?, ?>) item;
                fieldMapPolicy.getFieldMaps().add(new FieldMap(text(map.get("source")), text(map.get("target"))));
            }
        }
        Object back = json.get("writeBack");
        if (back instanceof Map) {
            for (Map.Entry<?, ?> item : ((Map<?, ?>) back).entrySet()) {
                writeBack.put(text(item.getKey()), text(item.getValue()));
            }
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static boolean flag(Object value, boolean absent) {
        return value == null ? absent : Boolean.parseBoolean(value.toString());
    }

    /** A condition object (or its JSON text) as a CRCondition bean; null when absent. */
    private static CRCondition condition(Object value) {
        if (value == null) {
            return null;
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(json, CRCondition.class);
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisibled() {
        return visibled;
    }

    public boolean isDefRule() {
        return defRule;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    public FilterPolicy getFilterPolicy() {
        return filterPolicy;
    }

    public void setFilterPolicy(FilterPolicy filterPolicy) {
        this.filterPolicy = filterPolicy;
    }

    /** Null when the rule has none. */
    public CRCondition getRunCondition() {
        return runCondition;
    }

    /** The source entry that the rule links (one target row per source entry row); null for a bill-level rule. */
    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    /** The target entry that takes the source entry rows; null when the target has none. */
    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public BillTypeMapPolicy getBillTypeMapPolicy() {
        return billTypeMapPolicy;
    }

    /** Names of the source row fields that take the target id, creation time and pushed flag ("billId", "createDate", "pushed"). */
    public Map<String, String> getWriteBack() {
        return writeBack;
    }

    public void setCacheVersion(String cacheVersion) {
        this.cacheVersion = cacheVersion;
    }
}
