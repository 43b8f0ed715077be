/* Plain stand-in for the host platform (not its real code): a plain field of a type; sets its value on an object by its name. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getDisplayName() {
        return name;
    }

    public void setValueFast(Object obj, Object value) {
        ((DynamicObject) obj).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
