/* Plain stand-in for the host platform (not its real code): a conversion step that compiles the rule into a LinkEntityMap. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.RuleCompiler;

public class CompileRuleAction extends AbstractConvertAction {

    public CompileRuleAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        ruleContext.setRuleCompiler(
                new RuleCompiler(ruleContext.getRule(), context.getSourceMainType(), context.getTargetMainType()));
    }
}
