/*
 * Builds the task service for a scheduled collection job. The custom parameters are first checked
 * and copied into the TaskContext: type, batch size and start date. The type then picks one of
 * five services, each created through BeanFactory with the context and the shared TaskResult.
 * DcmTask reads that same TaskResult afterwards to decide whether to stop.
 */
package kd.fi.dcm.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.dcm.business.task.impl.BillToRecordServiceImpl;
import kd.fi.dcm.business.task.impl.RecordCloseServiceImpl;
import kd.fi.dcm.business.task.impl.RecordToActionServiceImpl;
import kd.fi.dcm.business.task.impl.RecordUnCloseServiceImpl;
import kd.fi.dcm.business.task.impl.RecordUpdateServiceImpl;
import kd.fi.dcm.common.dev.BeanFactory;
import kd.fi.dcm.common.enums.TaskTypeEnum;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.util.DateUtils;
import kd.fi.dcm.common.util.IntegerUtils;
import kd.fi.dcm.common.util.StringUtils;

public class DcmTaskFactory {
    public static AbstractTaskService getTaskService(TaskContext taskContext, TaskResult taskResult){

        // This must run before the switch, since it sets the task type the switch reads. A missing
        // map or a blank type throws before any service is built.
        initTaskContext(taskContext, taskResult);
        switch (TaskTypeEnum.getByValue(taskContext.getTaskType())) {
            case PUSHRECORD:
                return BeanFactory.getBean(BillToRecordServiceImpl.class, new Object[]{taskContext, taskResult});

            case CLOSE:
                return BeanFactory.getBean(RecordCloseServiceImpl.class, new Object[]{taskContext, taskResult});

            case UPDATE:
                return BeanFactory.getBean(RecordUpdateServiceImpl.class, new Object[]{taskContext, taskResult});

            case PUSHACTION:
                return BeanFactory.getBean(RecordToActionServiceImpl.class, new Object[]{taskContext, taskResult});

            case UNCLOSE:
                return BeanFactory.getBean(RecordUnCloseServiceImpl.class, new Object[]{taskContext, taskResult});

            default:
                // Any enum value not listed above is rejected, with the raw type text in the
                // message.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的任务类型[%s]", "DcmTaskFactory_0", "fi-dcm-business", new Object[0]), taskContext.getTaskType()));
        }
    }
    private static void initTaskContext(TaskContext taskContext, TaskResult taskResult){

        if(taskContext.getMap() == null){
            throw new KDBizException(ResManager.loadKDString("未配置自定义参数,请检查", "DcmTaskFactory_1", "fi-dcm-business", new Object[0]));
        }

        String type = StringUtils.toSafeString(taskContext.getMap().get("type"));
        if (StringUtils.isBlank(type)) {
            throw new KDBizException(ResManager.loadKDString("未知任务类型,请检查自定义配置[type]键值", "DcmTaskFactory_2", "fi-dcm-business", new Object[0]));
        }
        taskContext.setTaskType(type);

        //批次处理条数
        int selectNum = IntegerUtils.toSafeInteger(taskContext.getMap().get("selectNum"));
        // A value of 0 is treated as unset, so the context keeps whatever batch size it already
        // had; for example, 500 is stored but 0 is not.
        if(selectNum != 0){
            taskContext.setSelectNum(selectNum);
        }

        //起始日期
        String startDate = StringUtils.toSafeString(taskContext.getMap().get("startDate"));
        // Only a non-blank startDate is parsed, with the pattern yyyy-MM-dd. A blank one leaves
        // the start date unset.
        if(StringUtils.isNotBlank(startDate)){
            taskContext.setStartDate(DateUtils.parseDate(startDate, "yyyy-MM-dd"));
        }
    }
}
