/* Plain stand-in for the host platform (not its real code): a rule's field maps, in data-file order. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FieldMapPolicy {

    private final List<FieldMap> fieldMaps = new ArrayList<>();

    public List<FieldMap> getFieldMaps() {
        return fieldMaps;
    }
}
