/* Plain stand-in for the host platform (not its real code): a rule compiled against the source and target types (link entities, mapped fields per target entity, id readers). */
package kd.bos.service.botp.convert.compiler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class LinkEntityMap {

    String sourceLinkEntityKey;
    String targetEntryKey;
    final Map<EntityType, List<IMappingField>> targetFields = new LinkedHashMap<>();
    /** Every mapped source key -> its key in the source row (the same text). */
    final Map<String, String> srcFldPropertys = new LinkedHashMap<>();
    /** The source header keys among them. */
    final Map<String, String> srcFldAlias = new LinkedHashMap<>();
    IMappingField mappingMainOrg;
    IMappingField mappingBillType;
    IGetValueMode srcBillIdReader;
    IGetValueMode srcEntryIdReader;
    IGetValueMode srcBillTypeReader;

    /** The source entry that the rule links, or the source entity's own name for a bill-level rule. */
    public String getSourceLinkEntityKey() {
        return sourceLinkEntityKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    /** Always null here: no target sub-entries. */
    public String getTargetSubEntryKey() {
        return null;
    }

    /** Target head type and target entry type -> the field maps onto it. */
    public Map<EntityType, List<IMappingField>> getTargetFields() {
        return targetFields;
    }

    public Map<String, String> getSrcFldPropertys() {
        return srcFldPropertys;
    }

    public Map<String, String> getSrcFldAlias() {
        return srcFldAlias;
    }

    /** The field map onto the target's main org field; null when there is none. */
    public IMappingField getMappingMainOrg() {
        return mappingMainOrg;
    }

    /** The field map onto the target's bill type field; null when there is none. */
    public IMappingField getMappingBillType() {
        return mappingBillType;
    }

    /** Reads a source row's bill pk ("id") as Long. */
    public IGetValueMode getSrcBillIdReader() {
        return srcBillIdReader;
    }

    /** Reads a source row's entry pk ("entry.id") as Long. */
    public IGetValueMode getSrcEntryIdReader() {
        return srcEntryIdReader;
    }

    /** Always reads null: no source sub-entries. */
    public IGetValueMode getSrcSubEntryIdReader() {
        return (props, row) -> null;
    }

    /** Reads a source row's bill type id as Long (null when the source has no bill type field). */
    public IGetValueMode getSrcBillTypeReader() {
        return srcBillTypeReader;
    }
}
