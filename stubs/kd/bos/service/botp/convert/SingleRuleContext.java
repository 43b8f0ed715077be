/* Plain stand-in for the host platform (not its real code): what the actions share while one rule runs (rule, its compiled form, draw model, plug-ins). */
package kd.bos.service.botp.convert;

import kd.bos.entity.EntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.service.botp.convert.compiler.RuleCompiler;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.business.datamodel.DrawDataModel;

public class SingleRuleContext {

    private ConvertContext context;
    private ConvertRuleElement rule;
    private RuleCompiler ruleCompiler;
    private DrawDataModel modelProxy;
    private final ConvertPlugInProxy plugInProxy = new ConvertPlugInProxy();

    public ConvertContext getContext() {
        return context;
    }

    public void setContext(ConvertContext context) {
        this.context = context;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void setRule(ConvertRuleElement rule) {
        this.rule = rule;
    }

    public RuleCompiler getRuleCompiler() {
        return ruleCompiler;
    }

    public void setRuleCompiler(RuleCompiler ruleCompiler) {
        this.ruleCompiler = ruleCompiler;
    }

    /** One draw model over the target entity for the whole rule. */
    public DrawDataModel getModelProxy() {
        if (modelProxy == null) {
            modelProxy = new DrawDataModel(context.getTargetMainType().getName());
        }
        return modelProxy;
    }

    public ConvertPlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    /** Reports an error on a source row as a failure of its source bill (the row's "id"). */
    public IBuildDetailReport getSrcRowReportBuilder(EntityType srcLinkEntity) {
        return (reporter, srcFldPropertys, sourceRow, message) -> reporter.failBill(sourceRow.get("id"), message);
    }
}
