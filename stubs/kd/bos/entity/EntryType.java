/* Plain stand-in for the host platform (not its real code): the row type of an entry, named by the entry's key. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends EntityType {
    private final DynamicProperty seqProperty = new DynamicProperty("seq");

    public EntryType(String name) {
        super(name);
    }

    /** The "seq" field; its setValueFast(row, value) sets the row's seq. */
    public DynamicProperty getSeqProperty() {
        return seqProperty;
    }

    @Override
    protected EntryType newEntryType(String key) {
        return new SubEntryType(key);
    }
}
