/* Plain stand-in for the host platform (not its real code): one compiled field map (its source entry and how to compute its value). */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.FieldMap;

public interface IMappingField {

    FieldMap getFieldMap();

    /** The source entry the value comes from; null for a source header field. */
    String getSourceEntryKey();

    /** Always null here: no source sub-entries. */
    String getSourceSubEntryKey();

    Object calcMapValue(Map<String, String> srcFldPropertys, List<DynamicObject> sourceRows);
}
