/*
 * Short string codes that identify each network request type, plus a reverse lookup that turns a
 * code back into its constant's name for debug output. The lookup is a hand-written if/else chain,
 * so a new constant is named by it only once a matching branch is added; until then it is reported
 * as "?". Codes must stay distinct, since the first matching branch wins.
 */
package se.cytatia.bim.constants;

/**
 * Network message identifiers
 */
public class BimNetworkMessages
{
    /**
     * The codes vary in length, three or four characters here, so nothing should assume a fixed
     * width.
     */
    public static final String BUY_TICKETS_WITH_PREREGISTERED_CARD = "bt19";

    public static final String CLOCK_SYNC = "cs42";

    public static final String GET_CURRENT_USER_AGREEMENT = "ua93";

    public static final String GET_PAID_TICKETS_IF_STATUS_OK = "qc59";

    public static final String GET_CREDIT_CARD_INFO = "ci18";

    public static final String REFRESH_TICKET_PATTERN = "ar17";

    public static final String GET_TICKET_TYPES = "td21";

    public static final String PREPARE_PAYMENT_PREREGISTERED_CARD = "pe72";

    public static final String PREPARE_PAYMENT_NEW_CARD = "pw56";

    public static final String REGISTER_ACTIVATION_CODE = "qp87";

    public static final String REGISTER_FETCHED_TICKETS_BY_TRANSACTION = "f33";

    public static final String REGISTER_FETCHED_DISTRIBUTED_TICKETS = "f34"; // For
                                                                             // distributed
                                                                             // tickets

    public static final String REGISTER_PHONE = "rp36";

    public static final String UPDATE_PHONE_NUMBER = "sw28";

    public static final String TICKET_SYNC_V2 = "ts78";

    public static final String REGISTER_TICKET_STATUS = "s14";

    public static final String GET_OK_TO_ACTIVATE_TICKET = "ac43";

    public static final String SEND_TICKET_RECEIPT = "tr63";

    public static final String LOG_ALARM = "lw81";
    
    public static final String REGISTER_CARD_WITHOUT_PURCHASE = "rc00";
    
    public static final String CONFIRM_CARD_REGISTRATION = "cc01";
    
    public static final String PAY_WITH_SWISH = "ps11";
    
    

    /**
     * For debugging a human readable network message name can be useful.
     * 
     * @param key
     *            shortid
     * @return pretty name
     */
    public static String getPrettyName(String key)
    {
        // The comparison calls equals on the argument, so a null key throws NullPointerException
        // instead of returning "?"; branches are tried top to bottom and the first equal code
        // decides the name.
        if (key.equals(BUY_TICKETS_WITH_PREREGISTERED_CARD))
        {
            return "BUY_TICKETS_WITH_PREREGISTERED_CARD";
        }
        else if (key.equals(CLOCK_SYNC))
        {
            return "CLOCK_SYNC";
        }
        else if (key.equals(GET_CURRENT_USER_AGREEMENT))
        {
            return "GET_CURRENT_USER_AGREEMENT";
        }
        else if (key.equals(GET_PAID_TICKETS_IF_STATUS_OK))
        {
            return "GET_PAID_TICKETS_IF_STATUS_OK";
        }
        else if (key.equals(GET_CREDIT_CARD_INFO))
        {
            return "GET_CREDIT_CARD_INFO";
        }
        else if (key.equals(REFRESH_TICKET_PATTERN))
        {
            return "REFRESH_TICKET_PATTERN";
        }
        else if (key.equals(GET_TICKET_TYPES))
        {
            return "GET_TICKET_TYPES";
        }
        else if (key.equals(PREPARE_PAYMENT_PREREGISTERED_CARD))
        {
            return "PREPARE_PAYMENT_PREREGISTERED_CARD";
        }
        else if (key.equals(PREPARE_PAYMENT_NEW_CARD))
        {
            return "PREPARE_PAYMENT_NEW_CARD";
        }
        else if (key.equals(REGISTER_ACTIVATION_CODE))
        {
            return "REGISTER_ACTIVATION_CODE";
        }
        else if (key.equals(REGISTER_FETCHED_TICKETS_BY_TRANSACTION))
        {
            return "REGISTER_FETCHED_TICKETS_BY_TRANSACTION";
        }
        else if (key.equals(REGISTER_FETCHED_DISTRIBUTED_TICKETS))
        {
            return "REGISTER_FETCHED_DISTRIBUTED_TICKETS";
        }
        else if (key.equals(REGISTER_PHONE))
        {
            return "REGISTER_PHONE";
        }
        else if (key.equals(UPDATE_PHONE_NUMBER))
        {
            return "UPDATE_PHONE_NUMBER";
        }
        else if (key.equals(TICKET_SYNC_V2))
        {
            // The returned label has a space before V2, so it is not identical to the constant
            // name TICKET_SYNC_V2.
            return "TICKET_SYNC V2";
        }
        else if (key.equals(REGISTER_TICKET_STATUS))
        {
            return "REGISTER_TICKET_STATUS";
        }
        else if (key.equals(GET_OK_TO_ACTIVATE_TICKET))
        {
            return "GET_OK_TO_ACTIVATE_TICKET";
        }
        else if (key.equals(SEND_TICKET_RECEIPT))
        {
            return "SEND_TICKET_RECEIPT";
        }
        else if (key.equals(LOG_ALARM))
        {
            return "LOG_ALARM";
        }
        else if (key.equals(REGISTER_CARD_WITHOUT_PURCHASE))
        {
            return "REGISTER_CARD_WITHOUT_PURCHASE";
        }
        else if (key.equals(CONFIRM_CARD_REGISTRATION))
        {
            return "CONFIRM_CARD_REGISTRATION";
        }
        else if (key.equals(PAY_WITH_SWISH))
        {
            return "PAY_WITH_SWISH";
        }
        else
        {
            // Any code without a branch, for example "zz00", ends here, so the method never
            // returns null for a non-null key.
            return "?";
        }
    }
}
