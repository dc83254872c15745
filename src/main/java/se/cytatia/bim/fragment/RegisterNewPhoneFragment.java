/*
 * Reuses the two-step flow of RegisterFragment to change the phone number of an app that already
 * has its app id and GUID. The phone request goes through UpdatePhoneNumberControl instead of
 * ServerCommunicator. The candidate number lives in the separate new-number preference until the
 * activation code succeeds, and then saveUserActivatedCredentials copies it into the registered
 * number.
 */
package se.cytatia.bim.fragment;

import android.os.Bundle;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.UpdatePhoneNumberControl;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class RegisterNewPhoneFragment extends RegisterFragment implements OnHttpModelControlListener {
   
    public static RegisterNewPhoneFragment newInstance(String language) {
        RegisterNewPhoneFragment fragment = new RegisterNewPhoneFragment();
        Bundle args = new Bundle();
        args.putSerializable("application-language", language);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void registerPhoneExe(String phoneNumber) {
        // Only the new-number preference is written here, so the registered number stays as it was
        // until activation succeeds.
        state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;
        
        // Uses the ids stored by the first registration, since saveUserRegisterCredentials stores
        // nothing in this class.
        String appId = PrefUtil.getApplicationAppidPref(getActivity());
        String guid = PrefUtil.getApplicationGuidPref(getActivity());
        String language = getLanguage(); 
                                                
        String[] table = {    
                appId,    
                guid,
                language,
                phoneNumber
        };  
        saveNewPhoneNumberToPref(phoneNumber);
        new UpdatePhoneNumberControl(table, this, getActivity().getResources().openRawResource(R.raw.keystore)).execute();
    }
    
    private void saveNewPhoneNumberToPref(String phoneNumber) {
        PrefUtil.setNewRegistredPhoneNumber(getActivity(), phoneNumber);
    }

    @Override
    protected void savePhoneNumberToPref(String number) {
        String newNumber = PrefUtil.getNewRegistredPhoneNumber(getActivity());
        PrefUtil.setRegistredPhoneNumber(getActivity(), newNumber);
        AnalyticsTracker.getInstance().reportEvent("Registration", "Re-registered", null);
    }

    @Override
    protected void saveUserActivatedCredentials() {
        // getRegistredPhoneNumber returns the new number in this class, and savePhoneNumberToPref
        // ignores the value it is given.
        String nr = getRegistredPhoneNumber(); 
        savePhoneNumberToPref(nr);
    }
    
    @Override
    protected void saveUserRegisterCredentials(RegisterPhone registerPhone) {
        // empty on purpose, because we have the user credentials already    
    }
 
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Shows the keyboard again on each resume, after the base onPause has hidden it.
        showSoftKeyboard();
    }
    
    @Override
    protected String getRegistredPhoneNumber() {
        return PrefUtil.getNewRegistredPhoneNumber(getActivity());
    }
    
  @Override  
    public String getLanguage() {      
        return getArguments().getString("application-language");      
    } 
    
  @Override
  protected void clearRegisterCodeView() {
      // Clears the input after a failed request; the base onError calls this hook.
      userInput.setText("");
  }

  @Override
  public void onDestroy() {
      // The base onDestroy clears the same preference again.
      PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
      super.onDestroy();
  }
}
