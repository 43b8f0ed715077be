/*
 * Working state of the close, reopen and update jobs on collection records. recordBills are the
 * candidate record entries as plain rows, grouped by record strategy in groupRecordBills;
 * recordBillMap keys the current strategy's rows by srcBillId_srcEntryId; srcBills are the source
 * rows (or bills) found for them; updateRecordBills first collects the picked rows and, once the
 * changes are written, holds the record bills to save.
 */
package kd.fi.dcm.common.task.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RecordIsCloseDO {

    /**
     * true关闭，false反关闭
     */
    private boolean close;

    /**
     * 候选的档案分录行
     */
    private DynamicObjectCollection recordBills = new DynamicObjectCollection();

    /**
     * 当前策略匹配到的源单行
     */
    private List<DynamicObject> srcBills = new ArrayList<>(10);

    /**
     * 需要更新的档案分录行，写入后为需要保存的档案
     */
    private List<DynamicObject> updateRecordBills = new ArrayList<>(10);

    /**
     * srcBillId_srcEntryId -> 当前策略的档案分录行
     */
    private Map<String, DynamicObject> recordBillMap = new HashMap<>(16);

    /**
     * 策略id -> 该策略的档案分录行
     */
    private Map<Long, List<DynamicObject>> groupRecordBills = new HashMap<>(8);

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public DynamicObjectCollection getRecordBills() {
        return recordBills;
    }

    public void setRecordBills(DynamicObjectCollection recordBills) {
        this.recordBills = recordBills;
    }

    public List<DynamicObject> getSrcBills() {
        return srcBills;
    }

    public void setSrcBills(List<DynamicObject> srcBills) {
        this.srcBills = srcBills;
    }

    public List<DynamicObject> getUpdateRecordBills() {
        return updateRecordBills;
    }

    public void setUpdateRecordBills(List<DynamicObject> updateRecordBills) {
        this.updateRecordBills = updateRecordBills;
    }

    public Map<String, DynamicObject> getRecordBillMap() {
        return recordBillMap;
    }

    public void setRecordBillMap(Map<String, DynamicObject> recordBillMap) {
        this.recordBillMap = recordBillMap;
    }

    public Map<Long, List<DynamicObject>> getGroupRecordBills() {
        return groupRecordBills;
    }

    public void setGroupRecordBills(Map<Long, List<DynamicObject>> groupRecordBills) {
        this.groupRecordBills = groupRecordBills;
    }
}
