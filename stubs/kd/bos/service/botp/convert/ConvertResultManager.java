/* Plain stand-in for the host platform (not its real code): what all rules of a push gather (report, target bills and their ids). */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertResultManager {

    private final ConvertReportManager reporter = new ConvertReportManager();
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();
    private final List<Object> targetBillIds = new ArrayList<>();
    private final Set<String> dataMutexSrcBillIds = new HashSet<>();

    public ConvertReportManager getReporter() {
        return reporter;
    }

    /** Never true here: every rule runs. */
    public boolean isSkipNextRule() {
        return false;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** Always empty here: no source bill is locked. */
    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }
}
