package se.cytatia.bim.http.model.control;

/**
 * A message that ServerMessageQueue sends and cancels.
 */
public interface ServerMessage
{
    String getName();

    /**
     * Sends the message; the listener (may be null) is told when it has been handled.
     */
    void send(ServerMessageListener listener);

    void cancel();

    void attachStackTrace(String stackTraceString);

    String getStackTrace();
}
