/*
 * Builds request messages for the BIM server and hands each one to a single shared
 * ServerMessageQueue. Each public method assembles an ordered list of name/value pairs, with the
 * short message code in "m". It picks the matching BimParser and calls dispatchMessage with that
 * code as the tag, plus the caller's InputStream and listener. dispatchMessage wraps the request
 * in one of two dispatcher types, depending on whether it runs on the main Looper thread, then
 * queues it under a MessagePolicy. The policy is DEFAULT except for the clock and ticket sync
 * messages, where the caller chooses it. The InputStream and listener arguments come in different
 * orders across the public methods, so check each signature before calling.
 */
package se.cytatia.bim.http.model.control;

import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.http.model.parser.ClockSynchParser;
import se.cytatia.bim.http.model.parser.ConfirmCardRegistrationParser;
import se.cytatia.bim.http.model.parser.CurrentUserAgreementParser;
import se.cytatia.bim.http.model.parser.GetCreditcardInfoParser;
import se.cytatia.bim.http.model.parser.GetPaidTicketsIfStatusOkParser;
import se.cytatia.bim.http.model.parser.GetRefreshTicketPatternParser;
import se.cytatia.bim.http.model.parser.LogAlarmParser;
import se.cytatia.bim.http.model.parser.OkToActivateTicketParser;
import se.cytatia.bim.http.model.parser.PreparePaymentParser;
import se.cytatia.bim.http.model.parser.RegisterCardWithoutPurchaseParser;
import se.cytatia.bim.http.model.parser.RegisterCodeParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedDistributedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterPhoneParser;
import se.cytatia.bim.http.model.parser.RegisterTicketStatusParser;
import se.cytatia.bim.http.model.parser.SendTicketReceiptParser;
import se.cytatia.bim.http.model.parser.SwishParser;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.http.model.parser.TicketTypeParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.datastructure.NameValuePairListBuilder;

/*
 * ServerCommunicator creates the server messages and handles all the communication with BIM Server
 */
public class ServerCommunicator
{
    private static final String TAG = ServerCommunicator.class.getSimpleName();
    private static final boolean DEBUG_THREADS = false;

    /**
     * Every request this instance sends goes through this one queue. registerTicketStatus also
     * cancels on it directly, and getMessageQueue exposes it within the package.
     */
    private ServerMessageQueue mServerMessageQueue = new ServerMessageQueue();
    private static ServerCommunicator sInstance;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private ServerCommunicator()
    {
    }

    public void confirmCardRegistration(String transactionId, InputStream inStream, OnHttpModelControlListener onHttpModelControlListener)
    {
        // Built by hand rather than with NameValuePairListBuilder. Like rc00 and s14, it adds the
        // "l" language entry from Localizer right after "m", which the builder-based messages in
        // this class do not.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("m", "cc01"));
        nameValuePairs.add(new BasicNameValuePair("l", Localizer.getLanguage()));
        nameValuePairs.add(new BasicNameValuePair("t", transactionId));
        dispatchMessage("cc01", nameValuePairs, new ConfirmCardRegistrationParser(), inStream, onHttpModelControlListener);
    }

    public void getCreditCardInfoAsync(String appId, String appGuid, String transactionId,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        // The "m" value and the tag given to dispatchMessage come from this one constant, so the
        // two cannot drift apart.
        final String messageName = "ci18";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).//
                append("t", transactionId).getList();

        dispatchMessage(messageName, nameValuePairs, new GetCreditcardInfoParser(), inStream, onHttpModelControlListener);
    }

    /**
     * Package-private, so only code in this package reaches the queue directly.
     */
    ServerMessageQueue getMessageQueue()
    {
        return mServerMessageQueue;
    }

    public void getOkToActivateTicket(String ticketIdno, String ticketUuid, String mobileNumber, String authToken,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "ac43";

        // Keys skip p2: the ticket id and UUID go out as p0 and p1, the phone number as p3 and the
        // auth token as p4. ar17 sends the same four values under the same keys.
        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", ticketIdno).//
                append("p1", ticketUuid).//
                append("p3", mobileNumber).//
                append("p4", authToken).getList();

        dispatchMessage(messageName, nameValuePairs, new OkToActivateTicketParser(), inStream, onHttpModelControlListener);
    }

    public void getTicketTypesAsync(String appId, String appGuid, String journeyTicketKey,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        // journeyTicketKey is sent under "t", the key that cc01 and ci18 use for a transaction id.
        final String messageName = "td21";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).//
                append("t", journeyTicketKey).getList();

        dispatchMessage(messageName, nameValuePairs, new TicketTypeParser(), inStream, onHttpModelControlListener);
    }

    public void logAlarmWarning(String appId, String appGuid, String ticketId, String message,InputStream inStream,
            OnHttpModelControlListener onHttpModelControlListener)
    {
        // p2 is always this fixed "W"; the ticket id and the message text follow as p3 and p4.
        final String sp16 = "W";
        final String messageName = "lw81";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).//
                append("p2", sp16).//
                append("p3", ticketId).//
                append("p4", message).getList();

        dispatchMessage(messageName, nameValuePairs, new LogAlarmParser(), inStream, onHttpModelControlListener);
    }

    public void payWithSwish(String mobileNumber, String ticketId, String authToken, OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "ps11";

        // Sends p0, p1 and p3 only, with the auth token in p3, as bt19 and qc59 also do.
        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().
                append("m", messageName).
                append("p0", mobileNumber).
                append("p1", ticketId).
                append("p3", authToken).getList();

        dispatchMessage(messageName, nameValuePairs, new SwishParser(), inStream, onHttpModelControlListener);
    }

    public void preparePaymentAsync(String ticketIdno, String mobileNumber, String authToken, String customerEmail, String customerPhone,
            String[] tickets, boolean useNewStyleNextActivation, int addedMinutes, String purchaseType,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream,
            String individualFirstName, String[] invoiceInfo, String defaultValue)
    {
        final String messageName = "pw56";

        // Pairs keep their insertion order and keys may repeat. p4 is first the customer phone,
        // and the loop below adds one more p4 per ticket, so two tickets give three p4 entries. p6
        // is "T" or "F", and p7 is addedMinutes in decimal, so 15 gives "15".
        NameValuePairListBuilder nameValuePairsBuilder = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", ticketIdno).//
                append("p1", mobileNumber).//
                append("p3", customerEmail).//
                append("p4", customerPhone).//                
                append("p5", authToken).//
                append("p6", useNewStyleNextActivation ? "T" : "F").//
                append("p7", String.valueOf(addedMinutes)).//
                append("p10", purchaseType).//
                append("u", BimConstants.PHONE_MODEL).//
                append("o", BimConstants.OS_VERSION);

        // tickets must be non-null; an empty array adds no extra p4 entries.
        for (String ticket : tickets)
        {
            nameValuePairsBuilder.append("p4", ticket);
        }
        
        // purchaseType must be non-null here. The comparison is case-sensitive, so only "I" adds
        // the p11 to p18 entries.
        if (purchaseType.equals("I"))
        {
        	nameValuePairsBuilder.append("p11", individualFirstName);
        	// Records whether p18 came from invoiceInfo, so that purchase type "I" always gets
        	// exactly one p18 entry.
        	boolean addedNewp18 = false;
        	// When non-null, invoiceInfo needs at least six entries for p12 to p17, or the
        	// indexing below throws.
        	if (invoiceInfo != null)
        	{
        		nameValuePairsBuilder.append("p12", invoiceInfo[0]);
        		nameValuePairsBuilder.append("p13", invoiceInfo[1]);
        		nameValuePairsBuilder.append("p14", invoiceInfo[2]);
        		nameValuePairsBuilder.append("p15", invoiceInfo[3]);
        		nameValuePairsBuilder.append("p16", invoiceInfo[4]);
        		nameValuePairsBuilder.append("p17", invoiceInfo[5]);
        		
        		//Send in p18 if it's added in the form
        		if (invoiceInfo.length == 7 && invoiceInfo[6].length() != 0)
        		{
        			// Reached only when invoiceInfo has exactly seven entries and the seventh is
        			// non-empty. A null seventh entry throws on length(), and an array of eight or
        			// more entries falls back to the default.
        			nameValuePairsBuilder.append("p18", invoiceInfo[6]);
        			addedNewp18 = true;
        		}
        	}
        	
        	//If nothing is sent, send in the default value instead
        	if (!addedNewp18)
        	{
        		// For example, a null invoiceInfo, one of six entries, or one of seven ending in
        		// "" all send defaultValue as p18.
        		nameValuePairsBuilder.append("p18", defaultValue);
        	}
        }

        // pw56 replies are read by PreparePaymentParser, the same parser pe72 uses.
        dispatchMessage(messageName, nameValuePairsBuilder.getList(), new PreparePaymentParser(), inStream, onHttpModelControlListener);
    }

    public void preparePaymentWithPreRegisteredCreditcard(String userId, String ticketId, String authToken, String customerEmail,
            String customerPhone, String[] tickets, String newUserName, boolean useNewStyleDoNewActivation, int confirmedSpeedKmH,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "pe72";

        // Mirrors pw56 but with different keys: the auth token is p6, the activation flag p7 ("T"
        // or "F") and confirmedSpeedKmH p8, and there is no purchase type or invoice data.
        NameValuePairListBuilder nameValuePairsBuilder = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", userId).//
                append("p1", ticketId).//
                append("p3", customerEmail).//
                append("p4", customerPhone).//                
                append("p6", authToken).//
                append("p7", useNewStyleDoNewActivation ? "T" : "F").//
                append("p8", String.valueOf(confirmedSpeedKmH)).//
                append("u", BimConstants.PHONE_MODEL).//
                append("o", BimConstants.OS_VERSION);

        // As in pw56, each ticket adds another p4 after the customer phone, and tickets must be
        // non-null.
        for (String ticket : tickets)
        {
            nameValuePairsBuilder.append("p4", ticket);
        }

        // p5 is appended after every ticket entry, so the list ends with the new user name.
        List<NameValuePair> nameValuePairs = nameValuePairsBuilder.//
                append("p5", newUserName).getList();

        dispatchMessage(messageName, nameValuePairs, new PreparePaymentParser(), inStream,
                onHttpModelControlListener);
    }

    public void refreshTicketPatternAsync(String ticketIdno, String ticketUuid, String mobileNumber, String authToken,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "ar17";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", ticketIdno).//
                append("p1", ticketUuid).// 
                append("p3", mobileNumber).//
                append("p4", authToken).getList();

        dispatchMessage(messageName, nameValuePairs, new GetRefreshTicketPatternParser(), inStream, onHttpModelControlListener);
    }

    public void registerActivationCodeAsync(String appId, String appGuid, String activationCode,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "qp87";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).//
                append("p3", activationCode).getList();

        dispatchMessage(messageName, nameValuePairs, new RegisterCodeParser(), inStream, onHttpModelControlListener);
    }

    public void registerCardWithoutPurchase(String appId, String appGuid, InputStream inStream, OnHttpModelControlListener onHttpModelControlListener)
    {
        // Like cc01, this list is built by hand, with "l" second, right after "m".
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("m", "rc00"));
        nameValuePairs.add(new BasicNameValuePair("l", Localizer.getLanguage()));

        nameValuePairs.add(new BasicNameValuePair("p0", appId));
        nameValuePairs.add(new BasicNameValuePair("p1", appGuid));

        dispatchMessage("rc00", nameValuePairs, new RegisterCardWithoutPurchaseParser(), inStream, onHttpModelControlListener);
    }

    public void registerFetchedTicketsAsync(String appId, String appGuid, String transactionId,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        // transactionId goes out as a single p2 value and is not split here.
        final String messageName = "f33";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).//
                append("p2", transactionId).getList();

        dispatchMessage(messageName, nameValuePairs, new RegisterFetchedTicketsParser(), inStream, onHttpModelControlListener);
    }

    public void registerPhoneAsync(String mobileNumber, OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "rp36";

        // Sends the phone number alone as p1, with no p0, plus the phone model and OS version from
        // BimConstants.
        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p1", mobileNumber).//
                append("u", BimConstants.PHONE_MODEL).//
                append("o", BimConstants.OS_VERSION).getList();

        dispatchMessage(messageName, nameValuePairs, new RegisterPhoneParser(), inStream, onHttpModelControlListener);
    }

    public void registerTicketStatus(String appId, String appGuid, ArrayList<StatusReportType> statusReportTypes,
            InputStream inStream, OnHttpModelControlListener onHttpModelControlListener)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("m", "s14"));
        nameValuePairs.add(new BasicNameValuePair("l", Localizer.getLanguage()));

        nameValuePairs.add(new BasicNameValuePair("p0", appId));
        nameValuePairs.add(new BasicNameValuePair("p1", appGuid));
        // Each report adds four pairs in the order p2 to p5, so two reports give p2, p3, p4, p5,
        // p2, p3, p4, p5. An empty list sends only m, l, p0 and p1, and a null list throws.
        for (int i = 0; i < statusReportTypes.size(); i++)
        {
            StatusReportType type = statusReportTypes.get(i);

            nameValuePairs.add(new BasicNameValuePair("p2", type.getTicketId()));
            nameValuePairs.add(new BasicNameValuePair("p3", type.getTicketUuid()));
            // The status type and server local time are turned into text with String.valueOf.
            nameValuePairs.add(new BasicNameValuePair("p4", String.valueOf(type.getStatusType())));
            nameValuePairs.add(new BasicNameValuePair("p5", String.valueOf(type.getServerLocalTime())));
        }

        // Cancel previous send ticket sync message
        mServerMessageQueue.cancelOngoingAndQueuedMessages("ts78");
        // By now every queued or in-flight ts78 has been removed, and if one was at the head, the
        // queue has already sent the next message. This s14 is then appended under the default
        // policy.
        dispatchMessage("s14", nameValuePairs, new RegisterTicketStatusParser(), inStream, onHttpModelControlListener);
    }

    public void reportFetchedDistributedTicketsAsync(String appId, String appGuid, List<String[]> userManagementResults,
            InputStream inStream, OnHttpModelControlListener onHttpModelControlListener)
    {
        final String messageName = "f34";

        NameValuePairListBuilder nameValuePairBuilder = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid);

        // Each entry must hold at least two strings: index 0 goes out as p2 and index 1 as p3,
        // giving one p2/p3 pair per result. An empty list sends only m, p0 and p1.
        for (String[] urm : userManagementResults)
        {
            nameValuePairBuilder.append("p2", urm[0]);
            nameValuePairBuilder.append("p3", urm[1]);
        }

        dispatchMessage(messageName, nameValuePairBuilder.getList(), new RegisterFetchedDistributedTicketsParser(), inStream,
                onHttpModelControlListener);
    }

    public void sendBuyTicketWithPreregisteredCardAsync(String mobileNumber, String ticketsIdno, String authToken,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "bt19";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", mobileNumber).//
                append("p1", ticketsIdno).//
                append("p3", authToken).getList();

        dispatchMessage(messageName, nameValuePairs, new GetPaidTicketsIfStatusOkParser(), inStream,
                onHttpModelControlListener);
    }

    public void sendClockSync(MessagePolicy messagePolicy, String imei, String mobileNumber, int clockSyncSequenceId, long clockSynchDevice,
            InputStream inStream, OnHttpModelControlListener onHttpModelControlListener)
    {
        final String messageName = "cs42";

        // p2 and p3 are the sequence id and the device clock in decimal, so sequence 7 and clock
        // 1000 give "7" and "1000".
        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", imei).//
                append("p1", mobileNumber).//
                append("p2", String.valueOf(clockSyncSequenceId)).//
                append("p3", String.valueOf(clockSynchDevice)).getList();

        // Uses the caller's policy. REPLACE makes the queue cancel earlier messages with the same
        // name first, and FAST_LANE sends the message at once outside the queue.
        dispatchMessage(messageName, nameValuePairs, new ClockSynchParser(), inStream, onHttpModelControlListener, messagePolicy);
    }

    public void sendGetCurrentUserAgreementAsync(String appId, String appGuid,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "ua93";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).getList();

        dispatchMessage(messageName, nameValuePairs, new CurrentUserAgreementParser(), inStream, onHttpModelControlListener);
    }

    /**
     * Get the paid tickets which have OK status
     */
    public void sendGetPaidTicketsIfStatusOkAsync(String imei, String mobileNumber, String authToken,
            OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "qc59";

        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", imei).//
                append("p1", mobileNumber).//
                append("p3", authToken).getList();

        // Replies are read by GetPaidTicketsIfStatusOkParser, the same parser bt19 uses in
        // sendBuyTicketWithPreregisteredCardAsync.
        dispatchMessage(messageName, nameValuePairs, new GetPaidTicketsIfStatusOkParser(), inStream, onHttpModelControlListener);
    }

    public void sendTicketReceipt(String appId, String appGuid, String transactionId, String email, OnHttpModelControlListener onHttpModelControlListener, InputStream inStream)
    {
        final String messageName = "tr63";

        // The transaction id goes out as p3 and the email as p4, with no p2.
        List<NameValuePair> nameValuePairs = NameValuePairListBuilder.createBuilder().//
                append("m", messageName).//
                append("p0", appId).//
                append("p1", appGuid).// 
                append("p3", transactionId).//
                append("p4", email).getList();

        dispatchMessage(messageName, nameValuePairs, new SendTicketReceiptParser(), inStream, onHttpModelControlListener);
    }

    public void sendTicketSync(MessagePolicy messagePolicy, String appId, String appGuid, String language, String phoneNumber, InputStream inStream,
            List<Ticket> inactiveTickets, List<Ticket> activeTickets, OnHttpModelControlListener onHttpModelControlListener)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("m", "ts78"));

        nameValuePairs.add(new BasicNameValuePair("p0", appId));
        nameValuePairs.add(new BasicNameValuePair("p1", appGuid));
        nameValuePairs.add(new BasicNameValuePair("p2", language));

        // No "l" is sent here. Each inactive ticket gives a p3/p4 pair and each active ticket a
        // p5/p6 pair, all before p7. Both lists must be non-null but may be empty.
        for (Ticket ticket : inactiveTickets)
        {
            nameValuePairs.add(new BasicNameValuePair("p3", ticket.getTicketId()));
            nameValuePairs.add(new BasicNameValuePair("p4", ticket.getTicketGUID()));

        }
        for (Ticket ticket : activeTickets)
        {
            nameValuePairs.add(new BasicNameValuePair("p5", ticket.getTicketId()));
            nameValuePairs.add(new BasicNameValuePair("p6", ticket.getTicketGUID()));
        }
        nameValuePairs.add(new BasicNameValuePair("p7", phoneNumber));
        nameValuePairs.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));
        // registerTicketStatus cancels queued and in-flight messages whose name is "ts78", the
        // same string used as the tag here, so a pending sync is dropped when a status report is
        // sent.
        dispatchMessage("ts78", nameValuePairs, new TicketSynchParser(), inStream, onHttpModelControlListener, messagePolicy);
    }

    public static ServerCommunicator getInstance()
    {
        // The instance is created on the first call and returned on every later one, so all
        // callers share it and its queue.
        if (sInstance == null)
        {
            sInstance = new ServerCommunicator();
        }
        return sInstance;
    }

    public String buildUserAgreementUrl(int agreementVersion)
    {
        // Appended straight to getServerUrl() with no separator, so that URL has to end in "/". No
        // part is URL-encoded. agreementVersion 42 gives "...Agreement.aspx?id=42&v=4.9.0&l=" followed
        // by the language.
        String buildString = BimConstants.getInstance().getServerUrl() + "Agreement.aspx?id=" + agreementVersion + "&v="
                + "4.9.0" + "&l="
                + Localizer.getLanguage();
        return buildString;
    }

    /**
     * Dispatches the message with the default message policy
     */
    private void dispatchMessage(String tag, List<NameValuePair> nameValuePairs, BimParser parser, InputStream inStream,
            OnHttpModelControlListener onHttpModelControlListener)
    {
        // Every public method uses this overload except sendClockSync and sendTicketSync, which
        // pass their own policy.
        dispatchMessage(tag, nameValuePairs, parser, inStream, onHttpModelControlListener, MessagePolicy.DEFAULT);
    }

    private void dispatchMessageFromNonUiThread(String tag, List<NameValuePair> nameValuePairs, BimParser parser,
            InputStream inStream, OnHttpModelControlListener onHttpModelControlListener, MessagePolicy messagePolicy)
    {
        // Both dispatch paths build a ServerMessage and hand it to the same queue with the same
        // policy; only the wrapper type differs.
        BimServerQuestionNonLooperDispatcher question = new BimServerQuestionNonLooperDispatcher(tag, nameValuePairs,
                parser, inStream, onHttpModelControlListener);

        // With FAST_LANE, the queue sends the message at once with a null listener and never
        // stores it, so it neither waits behind other messages nor holds them up.
        mServerMessageQueue.queue(question, messagePolicy);
    }

    private void dispatchMessageFromUiThread(String tag, List<NameValuePair> nameValuePairs, BimParser parser,
            InputStream inStream, OnHttpModelControlListener onHttpModelControlListener, MessagePolicy messagePolicy)
    {
        // Taken only when the caller is on the main Looper thread.
        BimServerQuestionAsyncTaskDispatcher question = new BimServerQuestionAsyncTaskDispatcher(tag, nameValuePairs,
                parser, inStream, onHttpModelControlListener);

        mServerMessageQueue.queue(question, messagePolicy);
    }

    /**
     * Queues the message in a BimServerQuestionAsyncTaskDispatcher if it's called on the UI thread, otherwise in a BimServerQuestionNonLooperDispatcher
     */
    private void dispatchMessage(String tag, List<NameValuePair> nameValuePairs, BimParser parser, InputStream inStream,
            OnHttpModelControlListener onHttpModelControlListener, MessagePolicy messagePolicy)
    {
        // Looper.myLooper() is null on threads without a Looper. A worker thread with its own
        // Looper also differs from the main one, so both cases take the non-UI branch.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            dispatchMessageFromUiThread(tag, nameValuePairs, parser, inStream, onHttpModelControlListener,
                    messagePolicy);
        }
        else
        {
            dispatchMessageFromNonUiThread(tag, nameValuePairs, parser, inStream, onHttpModelControlListener,
                    messagePolicy);
        }
    }
}
