/* Plain stand-in for the host platform (not its real code): a schemaless type; it knows its name and the keys seen on its objects. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    // key -> property, for the keys seen so far (and, in subclasses, the keys the metadata names)
    protected final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
    // row types of list-valued keys, made on first need
    protected final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public Object getDisplayName() {
        return name;
    }

    public IDataEntityProperty getProperty(String key) {
        addMetadataKeys();
        return props.get(key);
    }

    public Collection<IDataEntityProperty> getProperties() {
        addMetadataKeys();
        return new ArrayList<>(props.values());
    }

    /** Like getProperty, and also "entry.field" through the entry's row type. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty prop = getProperty(key);
        if (prop == null && key != null && key.contains(".")) {
            int dot = key.indexOf('.');
            DynamicObjectType item = itemTypes.get(key.substring(0, dot));
            if (item != null) {
                prop = item.findProperty(key.substring(dot + 1));
            }
        }
        return prop;
    }

    /** Stand-in internal: records a key seen on an object of this type. */
    public void addKey(String key) {
        if (key != null && !props.containsKey(key)) {
            props.put(key, makeProperty(key));
        }
    }

    /** Stand-in internal: the row type of the list-valued key (made and kept on first need). */
    public DynamicObjectType getItemType(String key) {
        return itemTypes.computeIfAbsent(key, DynamicObjectType::new);
    }

    /** Stand-in internal: forgets the properties (metadata may have changed). */
    public void resetProperties() {
        props.clear();
        for (DynamicObjectType item : itemTypes.values()) {
            item.resetProperties();
        }
    }

    protected IDataEntityProperty makeProperty(String key) {
        return new DynamicProperty(key);
    }

    protected void addMetadataKeys() {
    }

    @Override
    public String toString() {
        return name;
    }
}
