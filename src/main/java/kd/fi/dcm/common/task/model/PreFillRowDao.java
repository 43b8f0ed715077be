/*
 * One prepared row for collection detail filling or inner reminders: the inner users, the position,
 * the collection method and template, and whether the action runs automatically.
 */
package kd.fi.dcm.common.task.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PreFillRowDao {

    /**
     * 内部处理人
     */
    private List<DynamicObject> inner = new ArrayList<>(10);

    /**
     * 内部岗位id
     */
    private Long positionId;

    /**
     * 催收方式
     */
    private DynamicObject collMethod;

    /**
     * 催收模板
     */
    private DynamicObject collTpl;

    /**
     * 是否自动执行
     */
    private Boolean autoColl;

    public List<DynamicObject> getInner() {
        return inner;
    }

    public void setInner(List<DynamicObject> inner) {
        this.inner = inner;
    }

    public Long getPositionId() {
        return positionId;
    }

    public void setPositionId(Long positionId) {
        this.positionId = positionId;
    }

    public DynamicObject getCollMethod() {
        return collMethod;
    }

    public void setCollMethod(DynamicObject collMethod) {
        this.collMethod = collMethod;
    }

    public DynamicObject getCollTpl() {
        return collTpl;
    }

    public void setCollTpl(DynamicObject collTpl) {
        this.collTpl = collTpl;
    }

    public Boolean getAutoColl() {
        return autoColl;
    }

    public void setAutoColl(Boolean autoColl) {
        this.autoColl = autoColl;
    }
}
