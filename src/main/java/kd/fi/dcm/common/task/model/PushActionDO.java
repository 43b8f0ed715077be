/*
 * Working state of the record-to-action push for one action strategy: the strategy, its record
 * filters, the loaded batch of records, whether pushing is allowed and the ids of the action bills
 * this push created. clear() puts it back to its new state before the next strategy.
 */
package kd.fi.dcm.common.task.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PushActionDO {

    /**
     * 当前催收策略
     */
    private DynamicObject actionStrategy;

    /**
     * 催收记录过滤条件
     */
    private List<QFilter> qFilters = new ArrayList<>(10);

    /**
     * 本批次催收记录
     */
    private DynamicObject[] records;

    /**
     * 是否允许推送
     */
    private boolean push;

    /**
     * 本次新生成的催收执行单id
     */
    private List<Long> newActionIds;

    /**
     * 清空数据，恢复为新建时的状态
     */
    public void clear() {
        actionStrategy = null;
        qFilters = new ArrayList<>(10);
        records = null;
        push = false;
        newActionIds = null;
    }

    public DynamicObject getActionStrategy() {
        return actionStrategy;
    }

    public void setActionStrategy(DynamicObject actionStrategy) {
        this.actionStrategy = actionStrategy;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObject[] getRecords() {
        return records;
    }

    public void setRecords(DynamicObject[] records) {
        this.records = records;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public List<Long> getNewActionIds() {
        return newActionIds;
    }

    public void setNewActionIds(List<Long> newActionIds) {
        this.newActionIds = newActionIds;
    }
}
