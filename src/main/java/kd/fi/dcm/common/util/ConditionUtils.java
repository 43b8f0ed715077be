/*
 * Turns the fastjson text of a conversion rule condition (CRCondition) into one QFilter: a simple
 * filter per filter row, joined left to right by each row's logic ("0" and, "1" or). The row's
 * compare-type code gives the operator through CompareTypeEnum; an "in" row's value text is split
 * on commas. No rows give null.
 */
package kd.fi.dcm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.fi.dcm.common.enums.CompareTypeEnum;

public class ConditionUtils {

    /**
     * @param conditionJson CRCondition的json文本
     * @param entityNumber  条件所属实体编码(字段名已是该实体的属性路径，此处不再转换)
     * @return 过滤条件，没有过滤行时为null
     */
    public QFilter buildQFilter(String conditionJson, String entityNumber) {
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        CRCondition condition = JSON.parseObject(conditionJson, CRCondition.class);
        if (condition == null || condition.getFilterCondition() == null
                || CollectionUtils.isEmpty(condition.getFilterCondition().getFilterRow())) {
            return null;
        }
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
            QFilter filter = buildRowFilter(row);
            if (result == null) {
                result = filter;
            } else if ("1".equals(row.getLogic())) {
                // 逻辑"1"为或，其余为且
                result.or(filter);
            } else {
                result.and(filter);
            }
        }
        return result;
    }

    private QFilter buildRowFilter(SimpleFilterRow row) {
        String operator = CompareTypeEnum.getNameByValue(row.getCompareType());
        List<String> texts = new ArrayList<>(1);
        if (row.getValue() != null) {
            for (FilterValue filterValue : row.getValue()) {
                texts.add(filterValue.getValue());
            }
        }
        if (CompareTypeEnum.IN.getName().equals(operator)) {
            // in的值为逗号分隔的文本
            List<String> values = new ArrayList<>(8);
            for (String text : texts) {
                for (String value : StringUtils.toSafeString(text).split(",")) {
                    values.add(value.trim());
                }
            }
            return new QFilter(row.getFieldName(), operator, values);
        }
        return new QFilter(row.getFieldName(), operator, texts.isEmpty() ? null : texts.get(0));
    }
}
