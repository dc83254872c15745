package se.cytatia.bim.http.model.control;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.cytatia.bim.util.DateTimeUtil;

/*
 * Sends the messages in a queue, in the order of entry.
 */
public class ServerMessageQueue implements ServerMessageListener
{
    private static final String TAG = ServerMessageQueue.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_VERBOSE_HISTORY = true;

    // To debug threading problems you can attach the stack trace to the message
    // and see which thread it was added to the queue
    static boolean DEBUG_ATTACH_STACKTRACE = false;

    // Use a linked list so we can iterate through the messages and remove the ones with same name
    private final LinkedList<ServerMessage> mMessages = new LinkedList<ServerMessage>();
    private boolean mPauseCommunication;
    private boolean mSendPending;

    private List<String> mHistory;

    private void add(final ServerMessage serverMessage)
    {
        if (DEBUG_ATTACH_STACKTRACE)
        {
            // Captured on the calling thread at enqueue time, before the lock, so it shows who
            // queued the message.
            serverMessage.attachStackTrace(Arrays.toString(Thread.currentThread().getStackTrace()));
        }

        synchronized (mMessages)
        {
            mMessages.add(serverMessage);

            // Only the head is ever in flight. A message joining an empty queue is sent at once;
            // otherwise it waits until onMessageHandled removes the head. send is called while
            // holding the lock.
            if (mMessages.size() == 1)
            {
                sendNextMessage();
            }
        }
    }

    /**
     * Cancels the ongoing and queued messages with the same name and then adds the message to the queue
     */
    private void addExclusive(final ServerMessage serverMessage)
    {
        // Drops every entry with the same name, including the head, then appends. The cancel and
        // the add take the lock separately.
        cancelOngoingAndQueuedMessages(serverMessage.getName());
        add(serverMessage);
    }

    /**
     * Only adds the serverMessage to the queue if there isn't another one with the same name already waiting
     */
    private void addIfNotExists(final ServerMessage serverMessage)
    {
        // The in-flight head counts too, so a message is dropped while one of the same name is
        // still being sent. Names match ignoring case here, but exactly in
        // cancelOngoingAndQueuedMessages.
        boolean alreadyInQueue = false;
        synchronized (mMessages)
        {
            for (ServerMessage message : mMessages)
            {
                if (message.getName().equalsIgnoreCase(serverMessage.getName()))
                {
                    alreadyInQueue = true;
                    break;
                }
            }

            if (!alreadyInQueue)
            {
                add(serverMessage);
            }
        }
    }

    private String prependTime(String string)
    {
        return DateTimeUtil.getUnspecifiedTimeZoneFullDateTime(System.currentTimeMillis()) + " " + string;
    }

    private void sendNextMessage()
    {
        // While paused nothing is sent and messages keep collecting; setCommunicationPaused(false)
        // sends the head if a send was held back.
        synchronized (mMessages)
        {
            if (mPauseCommunication)
            {
                mSendPending = true;
                return;
            }

            if (mMessages.size() > 0)
            {
                ServerMessage serverMessage = mMessages.getFirst();
                // The head stays in the list while it is sent; onMessageHandled removes it.
                serverMessage.send(this);
            }
        }
    }

    private String toOnelineString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        synchronized (mMessages)
        {
            for (ServerMessage message : mMessages)
            {
                builder.append(" ");
                builder.append(message.getName());
            }
        }
        builder.append(" ]");
        return builder.toString();
    }

    /**
     * Will remove the current sending message from the queue with the same name and cancel all other messages in the queue with the same name
     */
    public void cancelOngoingAndQueuedMessages(String messageName)
    {
        boolean headRemoved = false;
        synchronized (mMessages)
        {
            Iterator<ServerMessage> iterator = mMessages.iterator();
            boolean head = true;
            while (iterator.hasNext())
            {
                ServerMessage message = iterator.next();
                // The match is exact and case-sensitive, and messageName must not be null.
                if (messageName.equals(message.getName()))
                {
                    message.cancel();
                    iterator.remove();
                    headRemoved |= head;
                }
                head = false;
            }
        }
        // A cancelled message in flight may never report back, so the new head is sent here.
        if (headRemoved)
        {
            sendNextMessage();
        }
    }

    void clearHistory()
    {
        if (mHistory != null)
        {
            mHistory.clear();
        }
    }

    List<String> getHistory()
    {
        return mHistory;
    }

    /**
     * Returns the message or null if position is outside bounds
     */
    ServerMessage getMessage(int position)
    {
        synchronized (mMessages)
        {
            if (position >= mMessages.size() || position < 0)
            {
                return null;
            }
            return mMessages.get(position);
        }
    }

    @Override
    public void onMessageHandled(ServerMessage serverMessage)
    {
        boolean wasHead;
        synchronized (mMessages)
        {
            // Only the head is in flight. A message already removed by a cancel changes nothing
            // here, as its successor was sent when it was cancelled.
            wasHead = !mMessages.isEmpty() && mMessages.getFirst() == serverMessage;
            mMessages.remove(serverMessage);
        }
        if (wasHead)
        {
            sendNextMessage();
        }
    }

    public void queue(final ServerMessage serverMessage)
    {
        queue(serverMessage, MessagePolicy.DEFAULT);
    }

    void setCommunicationPaused(boolean communicationPaused)
    {
        synchronized (mMessages)
        {
            mPauseCommunication = communicationPaused;
            if (!mPauseCommunication && mSendPending)
            {
                mSendPending = false;
                sendNextMessage();
            }
        }
    }

    public String toDebugString()
    {
        StringBuilder builder = new StringBuilder();
        synchronized (mMessages)
        {
            builder.append("--- Message queue diagnostics ---\n");
            builder.append(mPauseCommunication ? "Queue is paused" : "Queue is active");
            builder.append("\nSize: ");
            builder.append(mMessages.size());
            // Index 0 is the head, which is the message in flight unless the queue is paused.
            for (int i = 0; i < mMessages.size(); i++)
            {
                builder.append("\n");
                ServerMessage message = mMessages.get(i);
                builder.append(i);
                builder.append(": ");
                builder.append(message.toString());
            }
        }
        return builder.toString();
    }

    /**
     * Will queue the message according to the message policy
     */
    public void queue(final ServerMessage serverMessage, MessagePolicy messagePolicy)
    {
        // messagePolicy must not be null; a switch on null throws NullPointerException.
        switch (messagePolicy)
        {
            case DEFAULT:
                add(serverMessage);
                break;
            case REPLACE:
                addExclusive(serverMessage);
                break;
            case IGNORE_IF_ONGOING:
                addIfNotExists(serverMessage);
                break;
            case FAST_LANE:
                // Sent at once with no listener and never stored. It skips the queue order and the
                // pause, and REPLACE, IGNORE_IF_ONGOING and cancelOngoingAndQueuedMessages never
                // see it.
                serverMessage.send(null);
                break;
        }
    }

    private void addToHistory(String string)
    {
    }
}
