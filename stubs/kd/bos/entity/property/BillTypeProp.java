/* Plain stand-in for the host platform (not its real code): the bill type field named by the metadata; refers to bos_billtype. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BillTypeProp extends DynamicProperty {

    public BillTypeProp(String name) {
        super(name);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType("bos_billtype");
    }
}
