/*
 * Sends internal reminders for collection records. It loads the given dcm_collrecord bills and the
 * dcm_actionstrategy bill, packs them into a MessageDO, and runs SendMessageByRecordImpl on it.
 * Recipients come from the strategy's reminder rows, not from actions.
 */
package kd.fi.dcm.business.message;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dcm.common.task.model.MessageDO;

public class MessageHandleByRecordImpl extends AbstractMessageHandle {

    /**
     * 按催收记录发送内部提醒消息
     * @param recordBillIds 催收记录id集合
     * @param strategyId 策略id
     */
    @Override
    public void sendMsg(List<Long> recordBillIds, Long strategyId) {

        MessageDO messageDO = processArgs(recordBillIds, strategyId);
        AbstractSendMessage sendMessage = new SendMessageByRecordImpl();
        sendMessage.setMessageDO(messageDO);
        sendMessage.sendMessage();
    }

    private MessageDO processArgs(List<Long> recordBillIds, Long strategyId) {
        MessageDO messageDO = new MessageDO();

        String recordEntity = "dcm_collrecord";
        // Records are loaded by the whole record entity type, not by a field list.
        DynamicObject[] records = BusinessDataServiceHelper.load(recordBillIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(recordEntity));
        // The strategy is read from cache. Its innerremindentry rows decide who is reminded, and
        // by which method and template.
        DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache(strategyId, "dcm_actionstrategy");
        messageDO.setRecords(records);
        messageDO.setStrategy(strategy);
        return messageDO;
    }
}
