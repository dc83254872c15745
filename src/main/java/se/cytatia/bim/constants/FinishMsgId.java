/*
 * Integer result codes that name how a purchase, card registration or user-agreement step
 * finished; six of them are derived from ON_ERROR rather than written out.
 */
package se.cytatia.bim.constants;

public class FinishMsgId
{
    public static final int DEFAULT = 0;

    public static final int TICKET_PURCHASE_CONFIRM_REGISTER_CARD = 2;
    
    public static final int TICKET_PURCHASE_CONFIRM_OK = 3;
    
    public static final int TICKET_PURCHASE_CONFIRM_ERROR_CANCEL = 5;
    
    public static final int REGISTER_CARD_CONFIRM_OK = 6;
    
    public static final int TICKET_PURCHASE_WITH_REGISTRED_CARD = 7;
    
    //Activity finished
    public static final int OUTH_CARD_SECURITY_PIN_OK = 8;
    
    public static final int OUTH_CARD_SECURITY_PIN_CANCEL = 9;
    
    public static final int TICKET_PURCHASE_PREPARE_PAYMENT_OK = 10;

    public static final int REGISTER_USER_AGREEMENT_CONFIRM_OK = 13;
    
    public static final int REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED = 14;
    
    public static final int REGISTER_USER_AGREEMENT_DISPLAYED = 15;
    
    public static final int REGISTER_ON_BACK = 16;
    
    public static final int CONFIRM_OK = 17;
    
    public static final int OUTH_CARD_SECURITY_NO_RETRIES = 18;
    
    /**
     * The qualified reference to ON_ERROR is legal before its declaration because it is a
     * compile-time constant; with ON_ERROR at 21 these six resolve to 19, 20, 22, 23, 24 and 25.
     */
    public static final int TICKET_PURCHASE_SAVE_REGISTER_CARD = FinishMsgId.ON_ERROR - 2;
    
    public static final int TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK = FinishMsgId.ON_ERROR - 1;
    
    public static final int TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION = FinishMsgId.ON_ERROR + 1;
    
    public static final int TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK = FinishMsgId.ON_ERROR + 2;
    
    public static final int TICKET_PURCHASE_WITH_STORED_INVOICE = FinishMsgId.ON_ERROR + 3;
    
    public static final int TICKET_PURCHASE_SAVE_INVOICE = FinishMsgId.ON_ERROR + 4;
    
    /**
     * Moving ON_ERROR shifts the six derived codes with it; at 18, say, the first two would become
     * 16 and 17 and clash with REGISTER_ON_BACK and CONFIRM_OK.
     */
    public static final int ON_ERROR = 21;
}
