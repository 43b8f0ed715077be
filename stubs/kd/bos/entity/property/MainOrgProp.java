/* Plain stand-in for the host platform (not its real code): the main org field named by the metadata; refers to bos_org. */
package kd.bos.entity.property;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

public class MainOrgProp extends DynamicProperty {

    public MainOrgProp(String name) {
        super(name);
    }

    /** True unless the permission is checked and the org is not among the authorised ones. */
    public boolean canBeMainOrg(Long orgId, boolean checkPerm, Set<Long> authOrgIds) {
        return !checkPerm || (authOrgIds != null && authOrgIds.contains(orgId));
    }

    /** No field default here. */
    public Long calcDefaultValue(IDataModel model) {
        return null;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType("bos_org");
    }
}
