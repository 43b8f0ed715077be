/* Plain stand-in for the host platform (not its real code): the arguments every conversion takes (entities, rule, options). */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConvertServiceArgs {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String appId;
    private Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    /** Id or number of the one rule to use; blank to use every enabled, visible rule from source to target. */
    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
