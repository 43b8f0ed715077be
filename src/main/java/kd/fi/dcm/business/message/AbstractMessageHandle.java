/*
 * Base for message handlers: a subclass's sendMsg turns bill ids and a strategy id into a
 * MessageDO and runs a matching sender on it. getActionSelector supplies the field list used when
 * loading collection action rows. The class holds no state.
 */
package kd.fi.dcm.business.message;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMessageHandle {
    public abstract void sendMsg(List<Long> billIds, Long strategyId);

    /**
     * 加载所需的节点数据
     * @return
     */
    protected List<String> getActionSelector() {
        // A new list is built on each call, so callers may change it. MessageHandleImpl joins it
        // with commas as the load selector, and the fields later read from actions, such as
        // sourcebillid, collectionmethod, collectiontpl and isautoexecute, are in it.
        List<String> selectors = new ArrayList<>(15);
        selectors.add("innerposition");
        selectors.add("inneruser");
        selectors.add("inneruserphone");
        selectors.add("inneruseremail");
        selectors.add("guestcharge");
        selectors.add("guestuser");
        selectors.add("guestphone");
        selectors.add("guestemail");
        selectors.add("recoverdate");
        selectors.add("recoveramt");
        selectors.add("collectionmethod");
        selectors.add("currency");
        selectors.add("strategyid");
        selectors.add("sourcebillid");
        selectors.add("sourceentryid");
        selectors.add("strategyentryid");
        selectors.add("innerentry");
        selectors.add("e_position");
        selectors.add("e_user");
        selectors.add("e_phone");
        selectors.add("e_email");
        selectors.add("issendmessage");
        selectors.add("collectiontpl");
        selectors.add("isautoexecute");
        return selectors;
    }

}
