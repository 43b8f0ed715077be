/* Plain stand-in for the host platform (not its real code): a stored entity's type; main org, bill type and entries come from the data file's metadata. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.orm.store.DataStore;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The metadata's mainOrg key, or null. */
    public String getMainOrg() {
        return text(DataStore.getMetadata(getName()).get("mainOrg"));
    }

    @Override
    public Object getDisplayName() {
        String name = text(DataStore.getMetadata(getName()).get("name"));
        return name == null ? getName() : name;
    }

    @Override
    protected List<String> metadataEntries() {
        List<String> keys = new ArrayList<>();
        Object entries = DataStore.getMetadata(getName()).get("entries");
        if (entries instanceof List) {
            for (Object key : (List<?>) entries) {
                keys.add(String.valueOf(key));
            }
        }
        return keys;
    }

    @Override
    protected void addMetadataKeys() {
        Map<String, Object> meta = DataStore.getMetadata(getName());
        addKey(text(meta.get("mainOrg")));
        addKey(text(meta.get("billType")));
        for (String key : metadataEntries()) {
            getItemType(key);
        }
    }

    @Override
    protected IDataEntityProperty makeProperty(String key) {
        Map<String, Object> meta = DataStore.getMetadata(getName());
        if (key.equals(meta.get("mainOrg"))) {
            return new MainOrgProp(key);
        }
        if (key.equals(meta.get("billType"))) {
            return new BillTypeProp(key);
        }
        return super.makeProperty(key);
    }

    private static String text(Object v) {
        return v == null || String.valueOf(v).trim().isEmpty() ? null : String.valueOf(v);
    }
}
