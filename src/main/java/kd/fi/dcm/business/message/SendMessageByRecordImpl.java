/*
 * Sends strategy-based internal reminders for each record. Every innerremindentry row of the
 * strategy names a position, a method and a template, and the colluser rows holding that position
 * become the row's recipients. The rows are built once into PreFillRowDao objects, and the same
 * list is sent for every record.
 */
package kd.fi.dcm.business.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dcm.common.task.model.PreFillRowDao;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.EmptyUtils;

public class SendMessageByRecordImpl extends AbstractSendMessage{


    @Override
    public void sendMessage() {

        if (EmptyUtils.isEmpty(getMessageDO())){
            return;
        }
        DynamicObject[] records = getMessageDO().getRecords();
        DynamicObject strategy = getMessageDO().getStrategy();
        // The strategy must be set. A strategy with no reminder rows sends nothing.
        DynamicObjectCollection innerColls = strategy.getDynamicObjectCollection("innerremindentry");


        if (CollectionUtils.isNotEmpty(innerColls)) {
            // Only rows that have a position add an id, so a single query below fetches colluser
            // rows for all positions at once.
            ArrayList<Long> positionIds = new ArrayList<>(innerColls.size());
            for ( DynamicObject innerColl : innerColls) {

                DynamicObject innerPosition = (DynamicObject) innerColl.get("e_innerposition");
                if (EmptyUtils.isNotEmpty(innerPosition)) {
                    positionIds.add(innerPosition.getLong("id"));
                }
            }
            Map<Object, DynamicObject> collUsers = BusinessDataServiceHelper.loadFromCache("dcm_colluser", "specperson,position", new QFilter[]{new QFilter("position.id", "in", positionIds )});
            List<PreFillRowDao> preFillRowDaoList = new ArrayList<>(innerColls.size());
            for ( DynamicObject innerColl : innerColls) {
                PreFillRowDao preFillRowDao = new PreFillRowDao();
                long innerPositionId = innerColl.getLong("e_innerposition.id");
                // The loaded users are filtered per row by position id. Two rows with the same
                // position therefore get the same recipients.
                List<DynamicObject> collUserList = collUsers.values().stream().filter(t -> t.getLong("position.id") == innerPositionId).collect(Collectors.toList());
                preFillRowDao.setInner(collUserList);
                preFillRowDao.setCollTpl(innerColl.getDynamicObject("e_remindtpl"));
                preFillRowDao.setCollMethod(innerColl.getDynamicObject("e_remindmethod"));
                preFillRowDaoList.add(preFillRowDao);
            }
            // Every record is sent to every row, so N records and M rows make N×M send calls; for
            // example, 3 records and 2 rows make 6.
            if (CollectionUtils.isNotEmpty(records)) {
                for (DynamicObject record : records) {
                    sendMsgToInnerUser(record, preFillRowDaoList);
                }
            }
        }



    }
}
