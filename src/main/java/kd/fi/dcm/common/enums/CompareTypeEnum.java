/*
 * QFilter operators against the compare-type codes that a SimpleFilterRow carries. PushHelper
 * turns an operator into its code, ConditionUtils turns a code back into its operator.
 */
package kd.fi.dcm.common.enums;

public enum CompareTypeEnum {
    EQUAL("=", "10"),
    NOT_EQUAL("!=", "11"),
    GREATER(">", "12"),
    GREATER_EQUAL(">=", "13"),
    LESS("<", "14"),
    LESS_EQUAL("<=", "15"),
    /**
     * 值为逗号分隔的文本
     */
    IN("in", "16"),
    LIKE("like", "17");

    /**
     * QFilter运算符
     */
    private final String name;

    /**
     * 比较类型编码
     */
    private final String value;

    CompareTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 运算符 -> 比较类型编码，未知运算符返回null
     */
    public static String getValueByName(String name) {
        for (CompareTypeEnum type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type.value;
            }
        }
        return null;
    }

    /**
     * 比较类型编码 -> 运算符，未知编码返回null
     */
    public static String getNameByValue(String value) {
        for (CompareTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
