/* Plain stand-in for the host platform (not its real code): a field of an entity type, by name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getDisplayName();
}
