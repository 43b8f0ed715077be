/*
 * The job types a scheduled collection task runs, by the value of its "type" parameter. A value
 * that names no job gives UNKNOWN, so DcmTaskFactory's switch reaches its default branch and
 * rejects the type there.
 */
package kd.fi.dcm.common.enums;

public enum TaskTypeEnum {
    /**
     * 源单下推催收档案
     */
    PUSHRECORD("pushrecord"),
    /**
     * 催收档案关闭
     */
    CLOSE("close"),
    /**
     * 催收档案更新
     */
    UPDATE("update"),
    /**
     * 催收档案下推催收执行
     */
    PUSHACTION("pushaction"),
    /**
     * 催收档案反关闭
     */
    UNCLOSE("unclose"),
    /**
     * 未知任务类型
     */
    UNKNOWN("");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TaskTypeEnum getByValue(String value) {
        for (TaskTypeEnum type : values()) {
            if (type != UNKNOWN && type.value.equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
