/* Plain stand-in for the host platform (not its real code): how a field map gets its value; here always from a source field. */
package kd.bos.entity.botp;

public enum FieldConvertType {
    SourceField
}
