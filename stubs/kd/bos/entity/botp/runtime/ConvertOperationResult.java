/* Plain stand-in for the host platform (not its real code): the outcome of a push (success, message, reports, target bills and their ids). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private Date startTime;
    private Date finishedTime;
    private final List<String> cachePageIds = new ArrayList<>();
    private final Set<String> dataMutexSrcBillIds = new HashSet<>();
    private final Set<Object> targetBillIds = new HashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    /** Always empty here: results are never paged. */
    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** Keeps the target bills; the reference loader is run when they are loaded back out. */
    public void addTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader, DynamicObjectType type,
            List<DynamicObject> objs) {
        targetDataObjects.addAll(objs);
    }

    /** The target bills (the objects themselves, in push order), after the reference loader has run on them. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
            DynamicObjectType type) {
        refLoader.accept(targetDataObjects.toArray(), type);
        return new ArrayList<>(targetDataObjects);
    }
}
