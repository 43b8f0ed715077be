/* Plain stand-in for the host platform (not its real code): what one rule's actions hand on to each other (source rows, their groups, the target bills). */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.group.SourceRowsGroup;

public class SingleRuleResultManager {

    private ConvertResultManager convertResultManager;
    private List<DynamicObject> sourceRows = new ArrayList<>();
    private SourceRowsGroup sourceRowsGroupRoot;
    private ExtendedDataEntitySet targetExtendedDataEntities = new ExtendedDataEntitySet();

    public void setConvertResultManager(ConvertResultManager convertResultManager) {
        this.convertResultManager = convertResultManager;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public void setSourceRows(List<DynamicObject> sourceRows) {
        this.sourceRows = sourceRows;
    }

    public SourceRowsGroup getSourceRowsGroupRoot() {
        return sourceRowsGroupRoot;
    }

    public void setSourceRowsGroupRoot(SourceRowsGroup sourceRowsGroupRoot) {
        this.sourceRowsGroupRoot = sourceRowsGroupRoot;
    }

    public ExtendedDataEntitySet getTargetExtendedDataEntities() {
        return targetExtendedDataEntities;
    }

    public void setTargetExtendedDataEntities(ExtendedDataEntitySet targetExtendedDataEntities) {
        this.targetExtendedDataEntities = targetExtendedDataEntities;
    }
}
