/* Plain stand-in for the host platform (not its real code): one value of a filter row, a plain bean. */
package kd.bos.entity.filter;

public class FilterValue {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
