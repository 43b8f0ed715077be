/* Plain stand-in for the host platform (not its real code): the type of a bill (every stored entity is one here). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
