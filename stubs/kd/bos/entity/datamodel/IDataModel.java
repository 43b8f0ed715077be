/* Plain stand-in for the host platform (not its real code): the data model a new target bill is built in. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getContextVariable(String name);

    void beginInit();

    void endInit();

    void createNewData();

    void clearNoDataRow();

    DynamicObject getDataEntity();
}
