/*
 * The scheduler's entry: DcmTask picks the job from the type parameter, and the factory's error
 * paths and parameters.
 */
package kd.fi.dcm.business.task;

import static kd.fi.dcm.business.task.TaskTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.dcm.business.task.impl.RecordCloseServiceImpl;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

class DcmTaskTest {

    @BeforeEach
    void setUp() throws Exception {
        loadExample();
    }

    @Test
    void runsTheServiceOfTheType() {
        // run builds the task's parameters from "key=value" texts; type close selects the
        // record-closing job.
        DcmTask task = run("type=close");
        assertFalse(task.isStop());
        // Closing marks the first detail row of record 7001 as closed in the stored data.
        assertTrue(stored("dcm_collrecord", 7001).getDynamicObjectCollection("entryentity").get(0).getBoolean("e_isclose"));
    }

    @Test
    void badParametersEndInTheFactoryMessageAndStopTheTask() {
        // An unknown type stops the task, and the factory's message names the type.
        DcmTask task = run("type=nosuch");
        assertTrue(task.isStop());
        assertTrue(logged("不支持的任务类型[nosuch]"));

        // Parameters without a type key also stop the task, with the type-key message.
        task = run("selectNum=5");
        assertTrue(task.isStop());
        assertTrue(logged("未知任务类型,请检查自定义配置[type]键值"));

        // A null parameter map is checked before any type lookup and has its own message.
        task = new DcmTask();
        task.execute(RequestContext.get(), null);
        assertTrue(task.isStop());
        assertTrue(logged("未配置自定义参数,请检查"));
    }

    @Test
    void factoryCopiesBatchSizeAndStartDate() throws Exception {
        TaskContext context = new TaskContext();
        // The default batch size is read first, so the zero case can be compared against it.
        int defaultSize = context.getSelectNum();
        Map<String, Object> map = new HashMap<>();
        map.put("type", "close");
        // A selectNum of "0" leaves the default unchanged, so zero is never taken as a batch size.
        map.put("selectNum", "0");
        map.put("startDate", "2026-11-15");
        context.setMap(map);
        assertTrue(DcmTaskFactory.getTaskService(context, new TaskResult()) instanceof RecordCloseServiceImpl);
        assertEquals(defaultSize, context.getSelectNum());
        // startDate is parsed as yyyy-MM-dd into the context's start date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-11-15"), context.getStartDate());

        // The same context is reused, and a positive "5" replaces the default.
        map.put("selectNum", "5");
        DcmTaskFactory.getTaskService(context, new TaskResult());
        assertEquals(5, context.getSelectNum());
    }
}
