/* Plain stand-in for the host platform (not its real code): a rule's bill-type mapping; empty here (every target bill type is allowed). */
package kd.bos.entity.botp;

public class BillTypeMapPolicy {
}
