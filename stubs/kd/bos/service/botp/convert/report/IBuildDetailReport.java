/* Plain stand-in for the host platform (not its real code): reports an error on a source row. */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.convert.ConvertReportManager;

public interface IBuildDetailReport {

    void addErrorReport(ConvertReportManager reporter, Map<String, String> srcFldPropertys, DynamicObject sourceRow,
            String message);
}
