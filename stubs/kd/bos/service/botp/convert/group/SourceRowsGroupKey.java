/* Plain stand-in for the host platform (not its real code): the key of a source rows group (its values, compared by value). */
package kd.bos.service.botp.convert.group;

import java.util.List;

public class SourceRowsGroupKey {

    private final List<Object> values;

    public SourceRowsGroupKey(List<Object> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceRowsGroupKey && values.equals(((SourceRowsGroupKey) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
