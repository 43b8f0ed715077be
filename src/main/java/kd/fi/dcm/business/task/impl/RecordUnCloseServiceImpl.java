/*
 * Reopens closed collection records, the counterpart of the close task. It clears the close flag
 * on the shared recordIsCloseDO, loads the closed records, and selects for update those that no
 * longer match any source entry. When no source data comes back, every record grouped under the
 * current strategy is selected instead.
 */
package kd.fi.dcm.business.task.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.dcm.business.task.standard.AbstractRecordIsCloseService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.util.EmptyUtils;

public class RecordUnCloseServiceImpl extends AbstractRecordIsCloseService {

    /**
     * 构造函数
     *
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public RecordUnCloseServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * 执行逻辑方法
     */
    @Override
    public void execute() {
        recordIsCloseDO.setClose(false);
        // 初始化任务参数
        initializeTaskArgs();
        // 递归匹配源单数据
        recursion();
        // 更新归集档案仓库
        updateIsCloseRecordData();
    }

    private void recursion() {
        // Without candidate records, matching and the repository update are both skipped.
        if (EmptyUtils.isEmpty(recordIsCloseDO.getRecordBills())) {
            return;
        }
        matchSrcData();
        updateCollRecords();
    }

    /**
     * 数据匹配方法
     */
    @Override
    public void matchSrcBill() {
        List<DynamicObject> updateRecordBills = recordIsCloseDO.getUpdateRecordBills();
        if (EmptyUtils.isEmpty(recordIsCloseDO.getSrcBills())) {
            // With no source bills, the whole group stored under recordStrategyId is added, so an
            // empty match reopens every record of that strategy.
            List<DynamicObject> objectList = recordIsCloseDO.getGroupRecordBills().get(recordStrategyId);
            updateRecordBills.addAll(objectList);
            recordIsCloseDO.setUpdateRecordBills(updateRecordBills);
            return;
        }
        // Every key in the record map is a candidate, and the second loop keeps only those that no
        // source entry matched.
        Set<String> allSrcBillIds = recordIsCloseDO.getRecordBillMap().keySet();
        List<String> noUpdateRecordBills = new ArrayList<>(1);
        for (DynamicObject srcBill : recordIsCloseDO.getSrcBills()) {
            String key = srcBill.getString("id") + "_" + srcBill.getString("entryId");
            DynamicObject recordBill = recordIsCloseDO.getRecordBillMap().get(key);
            if (recordBill == null) {
                continue;
            }
            // Keys found both in the source data and in the record map are kept closed. Example:
            // with map keys 1_1 and 2_1 and a single source entry 1_1, only the record for 2_1 is
            // added below.
            noUpdateRecordBills.add(key);
        }
        for (String srcBillKey : allSrcBillIds) {
            if (!noUpdateRecordBills.contains(srcBillKey)) {
                DynamicObject recordBill = recordIsCloseDO.getRecordBillMap().get(srcBillKey);
                updateRecordBills.add(recordBill);
            }
        }
        recordIsCloseDO.setUpdateRecordBills(updateRecordBills);
    }

    /**
     * 获取归集仓库关账的单据数据
     */
    @Override
    public void getCollRecordBills() {
        // Passes 1 where the close task passes 2, and the returned records replace the candidate
        // list.
        DynamicObjectCollection collRecordBills = getCollRecordBills(1, false);
        recordIsCloseDO.setRecordBills(collRecordBills);
    }

}
