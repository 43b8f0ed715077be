/* Plain stand-in for the host platform (not its real code): what a whole conversion shares (arguments, source and target types, rules, options). */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;

public class ConvertContext {

    private AbstractConvertServiceArgs inputArgs;
    private BillEntityType sourceMainType;
    private BillEntityType targetMainType;
    private final List<ConvertRuleElement> rules = new ArrayList<>();
    private final ConvertOption option = new ConvertOption();
    private ConvertOpType convertOpType;

    public AbstractConvertServiceArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(AbstractConvertServiceArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public void setTargetMainType(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

    public List<ConvertRuleElement> getRules() {
        return rules;
    }

    public ConvertOption getOption() {
        return option;
    }

    public void setConvertOpType(ConvertOpType convertOpType) {
        this.convertOpType = convertOpType;
    }
}
