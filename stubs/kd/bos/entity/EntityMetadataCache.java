/* Plain stand-in for the host platform (not its real code): hands out one BillEntityType per entity name, the same instance every time. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, BillEntityType::new);
    }

    /** Stand-in internal: after a new data file is loaded, properties are made again from its metadata. */
    public static void refresh() {
        for (BillEntityType type : TYPES.values()) {
            type.resetProperties();
        }
    }
}
