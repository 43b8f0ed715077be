/* Plain stand-in for the host platform (not its real code): marks a service that gives a data model default values. */
package kd.bos.entity.datamodel;

public interface IDefValueProvider {
}
