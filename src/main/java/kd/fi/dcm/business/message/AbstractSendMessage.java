/*
 * Shared base for senders: a handler stores a MessageDO through setMessageDO before calling
 * sendMessage, and the subclass reads records, actions or the strategy from it. sendMsgToCustomer
 * checks the channel and template, then checks that the customer has contact data for that
 * channel, and passes everything to SendMsgHelper with target "customer". sendMsgToInnerUser
 * passes each prepared row's user ids with target "inner". Both log through helpers that add a
 * prefix.
 */
package kd.fi.dcm.business.message;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.dcm.common.helper.SendMsgHelper;
import kd.fi.dcm.common.task.model.MessageDO;
import kd.fi.dcm.common.task.model.PreFillRowDao;
import kd.fi.dcm.common.util.EmptyUtils;

public abstract class AbstractSendMessage implements ISendMessage {

    private static Log log = LogFactory.getLog(AbstractSendMessage.class);

    /**
     * Null until setMessageDO is called; both subclasses return without sending when it is empty.
     */
    private MessageDO messageDO = null;

    public void printErrorMsg(String msg) {
        // Both log helpers put the same localized prefix, loaded by resource key, before the
        // caller's text.
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("催收管理(消息处理):", "AbstractSendMessage_0", "fi-dcm-business", new Object[0]));
        builder.append(msg);
        log.error(builder.toString());
    }

    public void printInfoMsg(String msg) {
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("催收管理(消息处理):", "AbstractSendMessage_0", "fi-dcm-business", new Object[0]));
        builder.append(msg);
        log.info(builder.toString());
    }

    public MessageDO getMessageDO() {
        return messageDO;
    }

    public void setMessageDO(MessageDO messageDO) {
        this.messageDO = messageDO;
    }

    /**
     * 判断客户是否有对应催收方式的联系信息：短信需客户手机号，邮件需客户邮箱，消息中心需客户用户；
     * 有则返回true，否则不发消息
     *
     * @param collMethod
     * @param actionObj
     * @return
     */
    protected boolean hasCustomerContact(DynamicObject collMethod, DynamicObject actionObj) {
        // The choice follows the method's collectionmethod code. sms needs guestphone, email needs
        // guestemail and mcenter needs guestuser. A null method or any other code gives false, so
        // nothing is sent to the customer. actionObj must be non-null when a method is present.
        if (EmptyUtils.isNotEmpty(collMethod)) {
            switch (collMethod.getString("collectionmethod")){
                case "sms":
                    return EmptyUtils.isNotEmpty(actionObj.getString("guestphone"));
                case "email":
                    return EmptyUtils.isNotEmpty(actionObj.getString("guestemail"));
                case "mcenter":
                    return EmptyUtils.isNotEmpty(actionObj.getString("guestuser"));
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * 此处是自动发送消息的执行方法
     *
     * @param collMethod
     * @param collTpl
     * @param actionObj
     * @param recordObj
     */
    public boolean sendMsgToCustomer(DynamicObject collMethod, DynamicObject collTpl, DynamicObject actionObj, DynamicObject recordObj) {

        // collMethod must be non-null, since getString runs before any check. A blank channel code
        // or a missing template returns false and leaves the action unmarked.
        String channels = collMethod.getString("collectionmethod");
        if(EmptyUtils.isEmpty(channels) || EmptyUtils.isEmpty(collTpl)){
            printInfoMsg("AnalysRecordSendMsgHelper sendMsgToCustomer , tpl is not exist " + recordObj);
            return false;
        }
        printInfoMsg("AnalysRecordSendMsgHelper sendMsgToCustomer , customer not exist");
        // The message is prepared only when the customer has contact data for the channel. No user
        // id list is passed; the action itself goes in as the last argument. Returning true lets
        // SendMessageImpl set issendmessage.
        if(hasCustomerContact(collMethod, actionObj)){
            SendMsgHelper.sendMsgPrepare(null, channels, collTpl, recordObj, "customer", actionObj);
            return true;
        }
        return false;
    }

    /**
     * 向内部催收人员发送消息
     *
     * @param recordObj
     * @param preFillRowDaoList
     */
    public void sendMsgToInnerUser(DynamicObject recordObj, List<PreFillRowDao> preFillRowDaoList) {

        // There is one send per prepared row, and each row carries its own channel and template. A
        // user listed in two rows is messaged twice. An empty list sends nothing.
        for (PreFillRowDao pre : preFillRowDaoList) {
            List<DynamicObject> innerList = pre.getInner();
            String channels = pre.getCollMethod().getString("collectionmethod");
            DynamicObject tpl = pre.getCollTpl();
            // The recipients are the ids of each colluser's specperson, so every entry in the
            // inner list needs specperson set.
            List<Long> inners = innerList.stream().map(t -> t.getDynamicObject("specperson").getLong("id")).collect(Collectors.toList());
            SendMsgHelper.sendMsgPrepare(inners, channels, tpl, recordObj, "inner", null);
        }
    }
}
