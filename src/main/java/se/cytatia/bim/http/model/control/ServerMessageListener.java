/*
 * Callback a sent ServerMessage invokes once it is handled.
 */
package se.cytatia.bim.http.model.control;

public interface ServerMessageListener
{
    void onMessageHandled(ServerMessage serverMessage);
}
