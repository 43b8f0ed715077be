/*
 * Marks collection records as closed. It sets the close flag on the shared recordIsCloseDO, runs
 * the inherited initialisation, and then, if any unclosed records exist, matches them against
 * source data and writes the updates. matchSrcBill picks the records whose source entry still
 * matches. getCollRecordBills supplies the candidate records that the inherited flow reads.
 */
package kd.fi.dcm.business.task.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.dcm.business.task.standard.AbstractRecordIsCloseService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.EmptyUtils;

public class RecordCloseServiceImpl extends AbstractRecordIsCloseService {
    /**
     * 构造函数
     *
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public RecordCloseServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * 执行逻辑方法
     */
    @Override
    public void execute() {
        // The flag is set first so that every later step in this run sees the close direction.
        recordIsCloseDO.setClose(true);
        // 初始化任务参数
        initializeTaskArgs();
        // 递归匹配源单数据
        recursion();
        // 更新归集档案仓库
        updateIsCloseRecordData();
    }

    private void recursion() {
        // With no candidate records there is nothing to match, so both matching and the repository
        // update are skipped.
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
        if (CollectionUtils.isEmpty(recordIsCloseDO.getSrcBills())) {
            return;
        }
        List<DynamicObject> updateRecordBills = recordIsCloseDO.getUpdateRecordBills();
        for (DynamicObject srcBill : recordIsCloseDO.getSrcBills()) {
            // Keys take the form id_entryId, so bill 100 with entry 7 gives 100_7. The lookup only
            // hits when the record map is keyed the same way.
            String key = srcBill.getString("id") + "_" + srcBill.getString("entryId");
            DynamicObject recordBill = recordIsCloseDO.getRecordBillMap().get(key);
            if (recordBill == null) {
                continue;
            }
            updateRecordBills.add(recordBill);
        }
        recordIsCloseDO.setUpdateRecordBills(updateRecordBills);
    }

    /**
     * 获取归集仓库未关账的单据数据
     */
    @Override
    public void getCollRecordBills() {
        // The arguments 2 and false go unchanged to the inherited query, and the returned records
        // replace the candidate list.
        DynamicObjectCollection collRecordBills = getCollRecordBills(2, false);
        recordIsCloseDO.setRecordBills(collRecordBills);
    }

}
