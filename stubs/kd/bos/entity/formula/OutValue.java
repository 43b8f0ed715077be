/* Plain stand-in for the host platform (not its real code): a holder for a value that a method hands back. */
package kd.bos.entity.formula;

public class OutValue<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
