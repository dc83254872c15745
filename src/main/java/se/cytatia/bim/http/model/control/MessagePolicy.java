package se.cytatia.bim.http.model.control;

/**
 * How ServerMessageQueue takes a new message.
 */
public enum MessagePolicy
{
    /** Appended to the queue. */
    DEFAULT,
    /** Messages of the same name are cancelled, then it is appended. */
    REPLACE,
    /** Dropped if a message of the same name is queued or in flight. */
    IGNORE_IF_ONGOING,
    /** Sent at once, outside the queue. */
    FAST_LANE
}
