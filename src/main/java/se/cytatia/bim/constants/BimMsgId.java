/*
 * Distinct int message codes 0 to 3; every constant here must keep a unique value.
 */
package se.cytatia.bim.constants;

public class BimMsgId
{
    public static final int TICKET_PURCHASE_FINISHED = 0;

    public static final int OUTH_OK_STORED_CARD = 1;
    
    public static final int OUTH_OK_STORED_INVOICE = 2;
    
    public static final int ON_KEY_BACK = 3;
}
