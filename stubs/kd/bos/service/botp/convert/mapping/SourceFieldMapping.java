/* Plain stand-in for the host platform (not its real code): a field map that takes a source field's value from the source row. */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.FieldMap;

public class SourceFieldMapping implements IMappingField {

    private final FieldMap fieldMap;
    private final String sourceEntryKey;

    public SourceFieldMapping(FieldMap fieldMap, String sourceEntryKey) {
        this.fieldMap = fieldMap;
        this.sourceEntryKey = sourceEntryKey;
    }

    @Override
    public FieldMap getFieldMap() {
        return fieldMap;
    }

    @Override
    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    @Override
    public String getSourceSubEntryKey() {
        return null;
    }

    /** The first row's value; a referenced object gives its pk (so a main org or bill type map gives the id). */
    @Override
    public Object calcMapValue(Map<String, String> srcFldPropertys, List<DynamicObject> sourceRows) {
        if (sourceRows.isEmpty()) {
            return null;
        }
        Object value = sourceRows.get(0).get(fieldMap.getSourceFieldKey());
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
