/*
 * Handles auto-executed collection actions. It loads the given dcm_collaction bills with the
 * shared field list and collects each action's sourcebillid. It then loads those dcm_collrecord
 * bills and hands both arrays to SendMessageImpl, which pairs actions with records again by id.
 */
package kd.fi.dcm.business.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dcm.common.task.model.MessageDO;

public class MessageHandleImpl extends AbstractMessageHandle {

    /**
     * 自动执行业务消息处理
     * @param newActionBillIds 执行记录id集合
     * @param strategyId
     */
    @Override
    public void sendMsg(List<Long> newActionBillIds, Long strategyId) {

        // strategyId is not used here; each action carries its own method and template.
        MessageDO messageDO = processArgs(newActionBillIds);
        AbstractSendMessage sendMessage = new SendMessageImpl();
        sendMessage.setMessageDO(messageDO);
        sendMessage.sendMessage();
    }

    private MessageDO processArgs(List<Long> newActionBillIds) {
        MessageDO messageDO = new MessageDO();

        String actionEntity = "dcm_collaction";
        DynamicObject[] actions = BusinessDataServiceHelper.load(actionEntity,
                String.join(",", getActionSelector()),
                new QFilter[]{new QFilter("id", "in", newActionBillIds)});

        // One source record id is added per loaded action, so two actions from one record add that
        // id twice.
        List<Long> srcRecords = new ArrayList<>(newActionBillIds.size());
        for (DynamicObject action : actions) {

            srcRecords.add(action.getLong("sourcebillid"));
        }


        String recordEntity = "dcm_collrecord";
        DynamicObject[] records = BusinessDataServiceHelper.load(srcRecords.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(recordEntity));

        messageDO.setRecords(records);
        messageDO.setActions(actions);
        return messageDO;
    }
}
