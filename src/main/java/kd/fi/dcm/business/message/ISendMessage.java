/*
 * Single entry point a sender implements to send its prepared messages.
 */
package kd.fi.dcm.business.message;

public interface ISendMessage {

    void sendMessage();
}
