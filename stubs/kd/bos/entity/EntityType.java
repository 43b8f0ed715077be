/* Plain stand-in for the host platform (not its real code): an entity type with entries (list-valued keys typed EntryType). */
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** This type under its name plus every entry (and sub-entry) type; the same instances each call. */
    public Map<String, EntityType> getAllEntities() {
        addMetadataKeys();
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicObjectType item : itemTypes.values()) {
            all.putAll(((EntityType) item).getAllEntities());
        }
        return all;
    }

    @Override
    public DynamicObjectType getItemType(String key) {
        DynamicObjectType item = itemTypes.get(key);
        if (item == null) {
            item = newEntryType(key);
            itemTypes.put(key, item);
        }
        if (!(props.get(key) instanceof EntryProp)) {
            props.put(key, new EntryProp(key, (EntryType) item));
        }
        return item;
    }

    protected EntryType newEntryType(String key) {
        return new EntryType(key);
    }

    /** Entry keys the metadata names (none for entry types). */
    protected List<String> metadataEntries() {
        return Collections.emptyList();
    }

    @Override
    protected IDataEntityProperty makeProperty(String key) {
        if (itemTypes.containsKey(key) || metadataEntries().contains(key)) {
            getItemType(key);
            return props.get(key);
        }
        return super.makeProperty(key);
    }
}
