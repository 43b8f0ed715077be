/* Plain stand-in for the host platform (not its real code): one field map of a rule (source key -> target key). */
package kd.bos.entity.botp;

public class FieldMap {

    private final String sourceFieldKey;
    private final String targetFieldKey;

    public FieldMap(String sourceFieldKey, String targetFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
        this.targetFieldKey = targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public FieldConvertType getFieldConvertType() {
        return FieldConvertType.SourceField;
    }
}
