/*
 * The bill filters of a strategy: one simple QFilter per row of its "filterentry" (field f_field,
 * operator f_compare, value text f_value; an "in" value is split on commas), in a new list that the
 * caller may add to.
 */
package kd.fi.dcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.dcm.common.enums.CompareTypeEnum;

public class StrategyFilterUtils {

    public static List<QFilter> buildStrategyFilters(DynamicObject strategy) {
        DynamicObjectCollection filterEntry = strategy.getDynamicObjectCollection("filterentry");
        List<QFilter> filters = new ArrayList<>(filterEntry.size() + 3);
        for (DynamicObject row : filterEntry) {
            String field = row.getString("f_field");
            String compare = row.getString("f_compare");
            String value = row.getString("f_value");
            if (CompareTypeEnum.IN.getName().equalsIgnoreCase(compare)) {
                List<String> values = new ArrayList<>(8);
                for (String text : StringUtils.toSafeString(value).split(",")) {
                    values.add(text.trim());
                }
                filters.add(new QFilter(field, compare, values));
            } else {
                filters.add(new QFilter(field, compare, value));
            }
        }
        return filters;
    }
}
