/*
 * Reuses the agreement screen for the purchase flow, changing only the argument key for the URL
 * and the menu item that accepts the agreement. It keeps its own listener reference because the
 * parent's is private; both are set from the same activity during onAttach.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;

/**
 * Presents the user agreement, with accept button.
 *
 */
public class UserAgreementPurchaseFragment extends UserAgreementFragment
{

    private OnFragmentActivityListener listener;

    /**
     * Stores the URL under its own key; the overridden getUserAgreementUrl reads that key, and the
     * parent's onCreateView calls it when it starts the request.
     */
    public static UserAgreementPurchaseFragment newInstance(final String aUrl)
    {
        UserAgreementPurchaseFragment userAgreementFragment = new UserAgreementPurchaseFragment();
        Bundle args = new Bundle();
        args.putSerializable("UserAgreementPurchaseFragment-url", aUrl);
        userAgreementFragment.setArguments(args);
        return userAgreementFragment;
    }

    @Override
    public String getUserAgreementUrl()
    {
        return (String) getArguments().getSerializable("UserAgreementPurchaseFragment-url");
    }

    @Override
    public void onAttach(final Activity aActivity)
    {
        // The parent's attach runs first and sets its private listener, which the inherited
        // progress and error handlers use.
        super.onAttach(aActivity);
        try
        {
            listener = (OnFragmentActivityListener) aActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(aActivity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onMessage(final int aMessage)
    {
        if (aMessage == BimMsgId.ON_KEY_BACK)
        {
            listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem)
    {
        // The accept item finishes with REGISTER_USER_AGREEMENT_CONFIRM_OK; any other item falls
        // through to the parent, which still handles ic_register_next the same way.
        if (aItem.getItemId() == R.id.ic_user_agreement_accept)
        {
            listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
            return true;
        }
        return super.onOptionsItemSelected(aItem);
    }

}
