/*
 * Shows the Google Play services phone-number hint picker as soon as it is created and hands the
 * chosen number back to the activity that started it. onCreate launches the picker under request
 * code 599, and onActivityResult turns the picker's answer into this activity's own result before
 * finishing. Success yields a number string under the "result" extra, the two picker-specific
 * codes pass through unchanged, and a cancel goes through the back-press path.
 */
package cordova.plugin.axisupi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.fi.kulswami.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

public class AutoGetMobile extends Activity {

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The picker is configured to offer phone-number identifiers.
        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setPrompt(0)
                        .build())
                .setPhoneNumberIdentifierSupported(true)
                .build();


       GoogleApiClient credentialsApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();


        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                credentialsApiClient, hintRequest);
        try {
            // Request code 599 is the only one onActivityResult acts on; if sending fails, the
            // error is only logged and the activity stays open with no result set.
            startIntentSenderForResult(intent.getIntentSender(), 599, null, 0, 0, 0,null);
        } catch (IntentSender.SendIntentException e) {
            Log.e("create", "Could not start hint picker Intent", e);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.out.println("===== presssed");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 599){
            if(resultCode == RESULT_OK){
               Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
               // Every "+91" is removed from the credential id, e.g. "+911234567890" becomes
               // "1234567890"; a missing credential yields the literal "err" instead.
               String txt = "err";
                if(credential !=null){
                    txt = credential.getId().replace("+91", "");
                }
               Intent i =  new Intent();
               i.putExtra("result",txt);
               setResult(RESULT_OK,i);
               finish();
            }else  if(resultCode == CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT){
                setResult(CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT,new Intent());
                finish();

            }else  if(resultCode == CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE){
                setResult(CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE,new Intent());
                finish();

            }else  if(resultCode == RESULT_CANCELED){
                // The back-press path finishes without setting a result, so the caller sees
                // RESULT_CANCELED; any other result code leaves the activity open.
                onBackPressed();
            }
        }
    }
}
