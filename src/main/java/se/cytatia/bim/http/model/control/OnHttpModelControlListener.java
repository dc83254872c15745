package se.cytatia.bim.http.model.control;

import se.cytatia.bim.http.SHError;

/**
 * Receives the outcome of one server message: its parsed data, an error, or a cancel.
 */
public interface OnHttpModelControlListener
{
    void onData(Object data, Object extra);

    void onError(SHError error);

    void onCancel();

    /**
     * A listener for messages whose outcome nobody needs.
     */
    static class Ignore implements OnHttpModelControlListener
    {
        @Override
        public void onData(Object data, Object extra)
        {
        }

        @Override
        public void onError(SHError error)
        {
        }

        @Override
        public void onCancel()
        {
        }
    }
}
