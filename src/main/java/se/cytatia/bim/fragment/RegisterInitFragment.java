/*
 * Shows fixed intro text and a confirm button, with no input or server call, and reports the
 * user's choice to the host activity through OnRegisterActivityFragmentListener.onFinish. The host
 * must implement that listener, which is checked on attach. Back handling comes only through
 * onMessage, because the root view swallows the back key.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;

/**
 * Intro screen shown before registration. Both the button and the menu item finish with
 * CONFIRM_OK, and message ON_KEY_BACK finishes with REGISTER_ON_BACK.
 */
public class RegisterInitFragment extends SuperFragment {

    
    private Button confirmButton;
    private View mRoot;
    private TextView titleTxt;
    private TextView contentTxt;
    protected OnRegisterActivityFragmentListener listener;
    
    
    /**
     * Stores the language in the arguments, where getLanguage reads it back; nothing else in this
     * class uses it.
     */
    public static RegisterInitFragment newInstance(String language) {
        RegisterInitFragment fragment = new RegisterInitFragment();
        Bundle args = new Bundle();
        args.putSerializable("application-language", language);
        fragment.setArguments(args);
        return fragment;
    }
    


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here on attach rather than later.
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
        // The instance is retained across configuration changes, but onCreateView still rebuilds
        // the views and sets the texts each time.
        setRetainInstance(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {     
        setHasOptionsMenu(true);
        mRoot = inflater.inflate(R.layout.register_init_fragment_view, container, false);           
        titleTxt = (TextView) mRoot.findViewById(R.id.register_init_fragment_title);
        contentTxt = (TextView) mRoot.findViewById(R.id.register_init_fragment_main_content);
        confirmButton = (Button) mRoot.findViewById(R.id.register_init_fragment_already_received_send_ok_button);
        // The button and the next menu item both go through onNext.
        confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            public void onClick(View v) {
                onNext();
            }
        });
        
        // Returning true for KEYCODE_BACK consumes the key on the root view, so back does nothing
        // unless the host sends ON_KEY_BACK.
        mRoot.setOnKeyListener(new OnKeyListener() {
      
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }else{
                    return false;
                }
            }
        });
        
        // The texts are set in code each time the view is created, not taken from the layout.
        titleTxt.setText(R.string.register_init_screen_1_title);
        contentTxt.setText(R.string.register_init_screen_1_body);
        confirmButton.setText(R.string.register_init_screen_1_button_txt);
        
        
        return mRoot;
    }   
    
    
    /**
     * Only message ON_KEY_BACK is handled. Every other value is ignored.
     */
    public void onMessage(int msg) { 
        if(msg == BimMsgId.ON_KEY_BACK){
            listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {               
        if (item.getItemId() == R.id.ic_register_next) {
            onNext();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Finishes unconditionally, since there is no input to validate.
     */
    protected void onNext(){
        listener.onFinish(FinishMsgId.CONFIRM_OK);
    }

    public String getLanguage() {
        return getArguments().getString("application-language");
    }

}
