package se.cytatia.bim.http.model.control;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The queue's policies: one message in flight, and what a cancel of the message in flight does. */
public class ServerMessageQueueTest {

    private final List<String> sent = new ArrayList<String>();
    private final ServerMessageQueue queue = new ServerMessageQueue();

    private class Message implements ServerMessage {
        final String name;
        ServerMessageListener listener;
        boolean cancelled;

        Message(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void send(ServerMessageListener l) {
            listener = l;
            sent.add(name);
        }

        public void cancel() {
            cancelled = true;
        }

        /** The answer came back. */
        void done() {
            listener.onMessageHandled(this);
        }

        public void attachStackTrace(String s) {
        }

        public String getStackTrace() {
            return null;
        }
    }

    @Test
    public void policiesKeepOneMessageInFlightInOrder() {
        Message a = new Message("ts78"), b = new Message("qc59");
        queue.queue(a, MessagePolicy.IGNORE_IF_ONGOING);
        queue.queue(new Message("ts78"), MessagePolicy.IGNORE_IF_ONGOING);
        queue.queue(b);
        queue.queue(new Message("cs42"), MessagePolicy.FAST_LANE);
        assertEquals(List.of("ts78", "cs42"), sent);
        a.done();
        assertEquals(List.of("ts78", "cs42", "qc59"), sent);
        b.done();
        assertEquals(null, queue.getMessage(0));
    }

    @Test
    public void cancellingTheMessageInFlightSendsTheNextOnceOnly() {
        Message sync = new Message("ts78"), status = new Message("s14"), later = new Message("qc59");
        queue.queue(sync, MessagePolicy.IGNORE_IF_ONGOING);
        queue.queue(status);
        queue.cancelOngoingAndQueuedMessages("ts78");
        // The cancelled message in flight may never answer; the next one goes out anyway.
        assertEquals(List.of("ts78", "s14"), sent);
        queue.queue(later);
        // A late answer from the cancelled message does not send the head a second time.
        sync.done();
        assertEquals(List.of("ts78", "s14"), sent);
        status.done();
        assertEquals(List.of("ts78", "s14", "qc59"), sent);
    }

    @Test
    public void resumingSendsOnlyASendHeldBackByThePause() {
        Message sync = new Message("ts78"), status = new Message("s14");
        queue.queue(sync);
        // Not paused, and then paused and resumed while the message is in flight: nothing to send again.
        queue.setCommunicationPaused(false);
        queue.setCommunicationPaused(true);
        queue.setCommunicationPaused(false);
        assertEquals(List.of("ts78"), sent);
        queue.setCommunicationPaused(true);
        queue.queue(status);
        sync.done();
        assertEquals(List.of("ts78"), sent);
        queue.setCommunicationPaused(false);
        assertEquals(List.of("ts78", "s14"), sent);
    }
}
