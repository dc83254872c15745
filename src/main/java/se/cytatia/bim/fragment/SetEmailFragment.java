/*
 * Edits an optional email address: the field is filled from PrefUtil.getEmailPref on each resume,
 * and getEnteredEmail returns the trimmed field text. validate accepts empty text and any text
 * matching EMAIL_ADDRESS; for anything else it shows a format dialog through the host's fragment
 * manager and returns false. Arguments can hide the clear button and replace the description text,
 * and the host activity must implement SetEmailFragmentCallback.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import se.cytatia.bim.R;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.util.PrefUtil;

public class SetEmailFragment extends SuperFragment {

    /**
     * Bundle keys read in onCreate. The description key holds a string resource id, and 0 or a
     * missing key keeps the layout's text.
     */
    public static final String ARGUMENT_DESCRIPTION_STRING_RESOURCE = "argument_description_string_resource";
    public static final String ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON = "argument_hide_remove_email_button";
    
    private static final boolean DEBUG = false;
    private static final String TAG = SetEmailFragment.class.getSimpleName();
    
    /**
     * Check for e-mail.
     * 
     * Allowed characters: - any letter or number for all. - for the username: .+-_% - for the URL: - (dash)
     */
    private static final Pattern EMAIL_ADDRESS = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
    
    /**
     * Set from the arguments in onCreate, before onCreateView reads them.
     */
    private int mDescriptionStringResource;
    private boolean mHideRemoveEmailButton;
    private View mRoot;
    private EditText mEditText;
    private Button mClearButton;
    private TextView mDescriptionText;
    /**
     * The attached activity, cast in onAttach; validate shows its dialog through this callback's
     * fragment manager.
     */
    private SetEmailFragmentCallback mCallback;

    
    /**
     * The contract the host activity must fulfil; getSupportFragmentManager supplies the manager
     * for the format dialog.
     */
    public interface SetEmailFragmentCallback {
        public void removeEmail();
        public FragmentManager getSupportFragmentManager();
    }
    
    private void updateViewWithStoredEmail() {
        // Runs from onResume, so text typed before a pause is replaced by the stored value when
        // the fragment resumes.
        String email = PrefUtil.getEmailPref(getActivity());
        mEditText.setText(email);
        
        // Move cursor to end of text
        if (email != null) {
            mEditText.setSelection(email.length());
        }
    } 
    
    /**
     * matches() needs the whole string to fit: 1 to 256 local-part characters, an @, a first
     * domain label of 1 to 65 characters, and at least one dot label of 1 to 26 characters. Text
     * with no dot after the @ fails, and so does a domain label that starts with a dash.
     */
    private boolean validateEmail(String email) {
        return EMAIL_ADDRESS.matcher(email).matches();
    }
    
    public String getEnteredEmail() {
        // Trims surrounding spaces, so " x " is validated and returned as "x".
        return mEditText.getText().toString().trim();
    }
    
    public void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // BEWARE!! Always use the view of the actual EditText that has/had focus as token for the window
            inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        // The cast happens before super.onAttach, so a host without the callback fails before the
        // base class sees it.
        try {
            mCallback = (SetEmailFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + SetEmailFragmentCallback.class.getName());
        }
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the button stays visible and the description resource stays 0.
        if (getArguments() != null) {
            mHideRemoveEmailButton = getArguments().getBoolean(ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON, false);
            mDescriptionStringResource = getArguments().getInt(ARGUMENT_DESCRIPTION_STRING_RESOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.set_email_fragment_view, container, false);
        mEditText = (EditText) mRoot.findViewById(R.id.set_email_input);
        mClearButton = (Button) mRoot.findViewById(R.id.remove_email_button);
        mDescriptionText = (TextView) mRoot.findViewById(R.id.description);

        // GONE means the button takes no layout space. When the button is shown, a click only
        // empties the field.
        if (mHideRemoveEmailButton) {
            mClearButton.setVisibility(View.GONE);
        } else {
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditText.setText("");
                }
            });
        }

        // 0 is the getInt default for a missing key, so in that case the layout's text stays.
        if (mDescriptionStringResource != 0) {
            mDescriptionText.setText(mDescriptionStringResource);
        }

        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewWithStoredEmail();
    }

    @SuppressWarnings("deprecation")
    public boolean validate() {
        // The extra trim does not change text that getEnteredEmail has already trimmed.
        String email = getEnteredEmail().trim();
        // Empty text counts as valid, so the user can leave the email blank; only non-empty text
        // must match the pattern.
        if (!TextUtils.isEmpty(email) && !validateEmail(email)) {
            BimOkDialogFragment smsDialog = BimOkDialogFragment.newInstance(getString(R.string.register_email_wrong_format_title_str),
                    getString(R.string.register_email_wrong_format_body_str), R.string.dialog_ok_label);
            // All three callbacks are empty, so no action runs beyond the dialog's own handling,
            // and the field keeps its text.
            smsDialog.setCallback(new BimDialogFragmentListener() {
                @Override
                public void onPositiveButton() {
                }
                
                @Override
                public void onNegativeButton() {
                }
                
                @Override
                public void onDismiss() {       
                }
            });     
            
            // validate returns false right after showing the dialog, without waiting for the user.
            smsDialog.show(mCallback.getSupportFragmentManager(), "wrong_email");
            return false;
        } else {
            return true;
        }
    }
}
