/* Plain stand-in for the host platform (not its real code): reads one value (an id) from a source row. */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IGetValueMode {

    Object getValue(Map<String, String> srcFldPropertys, DynamicObject sourceRow);
}
