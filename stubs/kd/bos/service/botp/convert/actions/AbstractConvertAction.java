/* Plain stand-in for the host platform (not its real code): one step of a conversion; the shared context and result, plus the current rule's context and results. */
package kd.bos.service.botp.convert.actions;

import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.business.datamodel.DrawDataModel;

public abstract class AbstractConvertAction {

    protected ConvertContext context;
    protected ConvertResultManager resultManager;
    protected SingleRuleContext ruleContext;
    protected SingleRuleResultManager ruleResultManager;

    public AbstractConvertAction(ConvertContext context, ConvertResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    public void action() {
        doAction();
    }

    /** The step's work; nothing by default. */
    protected void doAction() {
    }

    public ConvertContext getContext() {
        return context;
    }

    public ConvertResultManager getResultManager() {
        return resultManager;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public void setRuleContext(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public void setRuleResultManager(SingleRuleResultManager ruleResultManager) {
        this.ruleResultManager = ruleResultManager;
    }

    protected DrawDataModel getModelProxy() {
        return ruleContext.getModelProxy();
    }

    protected SourceRowsGroup getSourceRowsGroupRoot() {
        return ruleResultManager.getSourceRowsGroupRoot();
    }

    protected ExtendedDataEntitySet getTargetExtendedDataEntities() {
        return ruleResultManager.getTargetExtendedDataEntities();
    }

    protected void setTargetExtendedDataEntities(ExtendedDataEntitySet targetExtendedDataEntities) {
        ruleResultManager.setTargetExtendedDataEntities(targetExtendedDataEntities);
    }
}
