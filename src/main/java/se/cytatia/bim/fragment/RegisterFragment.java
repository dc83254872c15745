/*
 * Drives phone registration in two steps, entering a phone number and then a four-character
 * activation code, as a small state machine held in state. onNext reads the input and, for each
 * state, either shows a validation dialog or sets an IN_PROGRESS state and starts an asynchronous
 * server call. onData and onError are the callbacks for that call: they move the state forward or
 * back and swap the screen through setScreen. Back presses arrive as messages through onMessage,
 * and the return to the phone screen goes through mHandler. Protected hooks such as
 * registerPhoneExe, saveUserRegisterCredentials, getRegistredPhoneNumber and clearRegisterCodeView
 * let subclasses change where numbers and credentials are stored.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * The fragment passes itself as the OnHttpModelControlListener of each request, so onData and
 * onError must read state to know which request they answer.
 */
public class RegisterFragment extends SuperFragment implements OnHttpModelControlListener {

    /**
     * The what value for messages posted to mHandler; handleMessage only hands any other value to
     * the base class.
     */
    protected static final int ON_MSG = 257;
    /**
     * Screen ids passed to setScreen, which forwards them to the host in
     * onRegisterPhoneNumberScreenShown.
     */
    public static final int INIT_SCREEN = 0;
    public static final int REGISTER_CODE_SCREEN = 1;
    
    private View mRoot;
    private TextView titleTxt;
    private TextView contentTxt;
    
    protected EditText userInput;
    protected OnRegisterActivityFragmentListener listener;
    
    /**
     * The current step. It is set to INIT in onCreateView and by the handler, to an IN_PROGRESS
     * value just before a request, to REGISTER_PHONE or REGISTER_CODE by onData, and back one step
     * by onError.
     */
    protected RegisterFragmentState state;
    
    /**
     * The Handler is bound to the thread that constructs the fragment, so messages run later on
     * that thread's loop. ON_MSG resets the state to INIT and redraws the screen given in arg1,
     * which onMessage uses to leave the code screen.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == ON_MSG){
                state = RegisterFragmentState.INIT;
                setScreen(msg.arg1);
            }
            super.handleMessage(msg);
        }
    };

    boolean isOngoing = false;
    
    /**
     * Stores the language in the arguments bundle, where getLanguage reads it back as a String.
     */
    public static RegisterFragment newInstance(String language) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putSerializable("application-language", language);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host that does not implement the listener fail on attach with a
        // clear message rather than on first use.
        try {
            listener = (OnRegisterActivityFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so fields such as state survive
        // while the view is rebuilt.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Each new view starts at the phone step, even when the retained instance was further
        // along.
        state = RegisterFragmentState.INIT;
        mRoot = inflater.inflate(R.layout.register_fragment_view, container, false);
        titleTxt = (TextView) mRoot.findViewById(R.id.register_title);            
        contentTxt = (TextView) mRoot.findViewById(R.id.register_main_content);            
        userInput = (EditText) mRoot.findViewById(R.id.register_fragment_number_input); 
        userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
        // The keyboard's Done action runs the same onNext as the menu item. Returning false leaves
        // the editor's default handling of the action in place.
        userInput.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNext();
                }  
                return false;
            }
        });
        // setScreen needs titleTxt, contentTxt and userInput assigned above, and the listener set
        // in onAttach.
        setScreen(INIT_SCREEN);
        // Returning true for KEYCODE_BACK consumes the key on the root view. Back is acted on only
        // when the host sends ON_KEY_BACK to onMessage.
        mRoot.setOnKeyListener(new OnKeyListener() {      
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }else{
                    return false;
                }
            }
        });
        return mRoot;
    }
    
    @Override
    public void onData(Object data, Object parsedViaClass) {           
        // Progress is switched off first whatever the state. Any exception, including a failed
        // cast of data, is reported to AnalyticsTracker instead of being thrown.
        try {
            listener.enableProgressBar(false);
            
            // The phone step has been answered: data is a RegisterPhone whose ids are stored for
            // the code request. The code screen is then shown, and the state becomes
            // REGISTER_PHONE so that onNext expects a code.
            if (state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS) {
                saveUserRegisterCredentials((RegisterPhone) data);
                setScreen(REGISTER_CODE_SCREEN);
                state = RegisterFragmentState.REGISTER_PHONE;
                
            } else if (state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS) {
                // The code step has been answered: the registration is marked confirmed and
                // initiated, and the server's message is shown. Only the dialog's positive button
                // calls onRegistration, and REGISTER_CODE makes a later onNext call it too.
                state = RegisterFragmentState.REGISTER_CODE;
                saveUserActivatedCredentials();
                PrefUtil.setIsInitiated(getActivity(), true);
                RegisterCode registerCode = (RegisterCode) data;
                final BimErrorDialogFragment errorDialog =  BimErrorDialogFragment.newInstance(registerCode.getMessage(), registerCode.getDetailedMessage(), R.string.dialog_default_ok, 0);       
                errorDialog.setCallback(new BimDialogFragmentListener() {
                    
                    public void onPositiveButton() {
                        listener.onRegistration();
                        errorDialog.dismiss();
                    }
                    
                    public void onNegativeButton() {
                        errorDialog.dismiss();
                    }
                    
                    public void onDismiss() {        
                    }
                });       
                errorDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    } 
    
    public void onCancel() {
        //Nothing to do
    }
    
    @Override
    public void onDestroy() {
        // Clears the pending new number by writing an empty string whenever this fragment is
        // destroyed.
        PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
        super.onDestroy();
    }

    public void onError(SHError e) {
        try {
            listener.enableProgressBar(false);
            // A hook that does nothing in this class; RegisterNewPhoneFragment clears the input.
            clearRegisterCodeView();
    
            final BimErrorDialogFragment errorDialog = BimErrorDialogFragment.newInstance(e.getLabel(), e.getDetailLabel(), R.string.dialog_default_ok, 0);
            errorDialog.setCallback(new BimDialogFragmentListener() {
                
                public void onPositiveButton() {
                    errorDialog.dismiss();
                }
                
                public void onNegativeButton() {
                    errorDialog.dismiss();
                }
                
                public void onDismiss() {        
                }
            });     
            
            errorDialog.show(getActivity().getSupportFragmentManager(), "");
            // The state falls back one step, from a phone request to INIT and from a code request
            // to REGISTER_PHONE, so the next onNext retries the same step. An error in any other
            // state leaves the state unchanged.
            if (state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS) {
                state = RegisterFragmentState.INIT;        
            } else if (state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS) {
                state = RegisterFragmentState.REGISTER_PHONE;              
            }
        } catch (Exception ex) {
            AnalyticsTracker.getInstance().reportException(ex);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {               
        // The next menu item acts like the keyboard's Done key.
        if (item.getItemId() == R.id.ic_register_next) {
            onNext();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    

    /**
     * Only message ON_KEY_BACK is handled. In INIT it finishes with REGISTER_ON_BACK, on the code
     * screen it goes back to the phone screen, and in all other states it is ignored.
     */
    @Override
    public void onMessage(int msg) {
        if(msg == BimMsgId.ON_KEY_BACK){
            switch (state) {
            case INIT:
                listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
                break;
            // Leaves the code screen by posting ON_MSG with INIT_SCREEN; the handler then sets
            // INIT and redraws the phone screen.
            case REGISTER_PHONE:
                Message m = new Message();
                m.arg1 = INIT_SCREEN;
                m.what = ON_MSG;
                mHandler.sendMessage(m);
                break;
            default:
                break;
            }
        }
       
    }
    
    /**
     * Synchronized on this fragment, so the Done key and a menu tap cannot run it at the same
     * time. The IN_PROGRESS states fall to default and do nothing, so repeated taps while a
     * request is pending send no second request.
     */
    protected synchronized void onNext() {
        switch (state) {
        case INIT:
            // Any non-empty text is sent as the phone number, with no format check.
            if (userInput.getText().toString().length() == 0) {
                showDialog(R.string.register_screen_dialog_phone_empty_title_str, R.string.register_screen_dialog_phone_empty_boody_str);
            } else {
                listener.enableProgressBar(true);
                registerPhoneExe(userInput.getText().toString());
            }
            break;
        case REGISTER_PHONE:
            // The code must be exactly four characters. For example, 1234 is sent, while 123 or
            // 12345 shows the code error dialog and keeps the state.
            if (userInput.getText().toString().length() != 4) {
                showDialog(R.string.register_screen_dialog_code_error_title_str, R.string.register_screen_dialog_code_error_boody_str);
            } else {
                listener.enableProgressBar(true);
                registerCodeExe(userInput.getText().toString());
            }
            break;
        case REGISTER_CODE:
            listener.onRegistration();
            break;
        default:
            break;
        }
    }
    

    /**
     * A screen value matching no case still shows the keyboard and notifies the host. The code
     * screen text is the body string, a space and the stored number, so body B with number N reads
     * "B N".
     */
    protected void setScreen(int screen) {
        switch (screen) {
        case INIT_SCREEN:          
            titleTxt.setText(R.string.register_screen_1_title);
            contentTxt.setText(R.string.register_screen_1_body);
            userInput.setVisibility(View.VISIBLE);
            // Prefills the last stored number; the subclass reads it from the new-number
            // preference instead.
            String phone = getRegistredPhoneNumber();
            userInput.setText(phone);
            userInput.requestFocus();
            break;
        case REGISTER_CODE_SCREEN: 
            // Only the code screen changes the action bar title.
            listener.getBimActionBar().setTitle(getString(R.string.register_screen_actionbar_activate_title_str));
            titleTxt.setText(R.string.register_screen_2_title); 
            String contentTwo = getString(R.string.register_screen_2_body);
            String registredPhoneNumber = getRegistredPhoneNumber();
            String textView2 = contentTwo + " " + registredPhoneNumber;
            contentTxt.setText(textView2);
            
            userInput.setText("");
            userInput.requestFocus();
            break;
        }
        showSoftKeyboard();
        listener.onRegisterPhoneNumberScreenShown(screen);
    }
    
    @Override
    public void onPause() {   
        // This class does not show the keyboard again on resume; RegisterNewPhoneFragment does.
        hideSoftKeyboard();
        super.onPause();       
    }

    /**
     * Shows a one-button dialog built from two string resources; both buttons only dismiss it.
     */
    private void showDialog(int title, int body){
       final BimOkDialogFragment imageDialog = BimOkDialogFragment.newInstance(getString(title), getString(body), R.string.dialog_ok_label);
        
        imageDialog.setCallback(new BimDialogFragmentListener() {
    
            public void onPositiveButton() {
                imageDialog.dismiss();
            }
    
            public void onNegativeButton() {
                imageDialog.dismiss();
            }
    
            public void onDismiss() {        
            }
        });     
        imageDialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
    }
    
    public String getLanguage() {
        return getArguments().getString("application-language");
    }
    
    protected String getRegistredPhoneNumber() {
        return PrefUtil.getRegistredPhoneNumber(getActivity());
    }
    
    protected void savePhoneNumberToPref(String number) {
        PrefUtil.setRegistredPhoneNumber(getActivity(), number);      
    }
    
    protected void registerPhoneExe(String phoneNumber) {
        
        // The state is set before the call so that onData and onError, which run later, know a
        // phone request is pending. The number is saved first so the code screen can display it,
        // and each request gets a new stream over the raw keystore resource.
        state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS; 
        savePhoneNumberToPref(phoneNumber);
        ServerCommunicator.getInstance().registerPhoneAsync(phoneNumber, this, getActivity().getResources().openRawResource(R.raw.keystore));            
    }
    
    /**
     * Stores the GUID and app id from the phone response; registerCodeExe reads them back for the
     * code request.
     */
    protected void saveUserRegisterCredentials(RegisterPhone registerPhone) {     
        PrefUtil.setApplicationGuidPref(getActivity(), registerPhone.getAppGuid());
        PrefUtil.setApplicationAppidPref(getActivity(), registerPhone.getAppId());     
    }
    
    protected void saveUserActivatedCredentials() {
        PrefUtil.setIsApplicationRegistredAndConfirmedPref(getActivity(), true);         
    }
    
    protected void registerCodeExe(String code) {
        // Marks the code request as pending before sending it together with the ids stored after
        // the phone step.
        state = RegisterFragmentState.REGISTER_CODE_IN_PROGRESS;  
        String appId = PrefUtil.getApplicationAppidPref(getActivity());
        String guid = PrefUtil.getApplicationGuidPref(getActivity());
        ServerCommunicator.getInstance().registerActivationCodeAsync(appId, guid, code, this, getActivity().getResources().openRawResource(R.raw.keystore));
    }
    
    /**
     * An empty hook that onError calls after each failed request.
     */
    protected void clearRegisterCodeView() { 
    }
    
    protected enum RegisterFragmentState{
        INIT,
        REGISTER_PHONE_IN_PROGRESS,
        REGISTER_PHONE,
        REGISTER_CODE,
        REGISTER_CODE_IN_PROGRESS
    }
 
    /**
     * toggleSoftInput switches the keyboard's visibility rather than only showing it. The null
     * check covers a missing input method service.
     */
    protected void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    /**
     * Uses the window token of whichever view in the activity has focus; when no view has focus,
     * the keyboard is left as it is.
     */
    protected void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }
}
