/*
 * What a message handler hands to its sender: the collection records, the collection actions and
 * the action strategy, as far as the handler loaded them.
 */
package kd.fi.dcm.common.task.model;

import kd.bos.dataentity.entity.DynamicObject;

public class MessageDO {

    /**
     * 催收记录
     */
    private DynamicObject[] records;

    /**
     * 催收执行单
     */
    private DynamicObject[] actions;

    /**
     * 催收策略
     */
    private DynamicObject strategy;

    public DynamicObject[] getRecords() {
        return records;
    }

    public void setRecords(DynamicObject[] records) {
        this.records = records;
    }

    public DynamicObject[] getActions() {
        return actions;
    }

    public void setActions(DynamicObject[] actions) {
        this.actions = actions;
    }

    public DynamicObject getStrategy() {
        return strategy;
    }

    public void setStrategy(DynamicObject strategy) {
        this.strategy = strategy;
    }
}
