/*
 * Exposes two JavaScript actions. "getMobileNumber" launches AutoGetMobile under request code 2000
 * and forwards its outcome later from onActivityResult. "getSimInfo" gathers per-subscription
 * details plus default-SIM telephony values into one JSON object and returns it at once. Both
 * actions share the single stored callbackContext, so the permission handler and the
 * activity-result handler answer whichever call reached execute last. When READ_PHONE_STATE is
 * missing, getSimInfo requests permissions and still returns the default-SIM data without cards; a
 * later denial then sends an error on the same context.
 */
package cordova.plugin.axisupi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.CredentialsApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class axisupi extends CordovaPlugin {
    /**
     * Overwritten on every execute call; results arriving later through onActivityResult or
     * onRequestPermissionResult go to the most recent caller.
     */
    private CallbackContext callbackContext;
    private static final String GET_SIM_INFO = "getSimInfo";
    /**
     * Ties the requestPermissions call in getSimInfo to the matching case in
     * onRequestPermissionResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CODE = 123;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("getMobileNumber")) {
            try {

                // cordova.startActivityForResult routes the result back to this plugin (registering
                // it once more beforehand would cancel it at once). Request code 2000 must
                // match the check in onActivityResult.
                Intent intent = new Intent(cordova.getActivity(), AutoGetMobile.class);
                cordova.startActivityForResult(this, intent, 2000);
                // Returning true tells Cordova the action was accepted; the real answer is sent
                // later from onActivityResult.
                return true;
            } catch (Exception er) {
                // Only a failure to start the activity reaches here, and no result is sent on the
                // callback.
                return false;
            }
        }else if (action.equals(GET_SIM_INFO)) {
            try {
               getSimInfo();
                return true;
            } catch (Exception er) {
                // Any exception escaping getSimInfo is reported with a JSON_EXCEPTION status
                // before execute returns false.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }
        }else {
        // Any other action name returns false without touching the callback.
        return false;
    }




    }


    /**
     * Builds the response in two stages. A guarded block fills the subscription counts and the
     * cards array, then a default-SIM block always runs, so the callback gets a success object
     * even when the first stage threw or only requested permissions.
     */
    private void getSimInfo() {
        TelephonyManager telephonyManager;
        Context context = cordova.getActivity().getApplicationContext();
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Boxed and left null to mean "not read"; the later puts add each count only if it was
        // assigned, so a count that was never reached is absent rather than zero.
        Integer phoneCount = null;
        Integer activeSubscriptionInfoCount = null;
        Integer activeSubscriptionInfoCountMax = null;
        JSONArray cards = null;

        try {

            /* Read Sim Cards Info of Dual Sim */
            phoneCount = telephonyManager.getPhoneCount();

            /* Check PERMISSION */
            if (!simPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                // The answer reaches onRequestPermissionResult in this order: phone state, cell phone, location.
                cordova.requestPermissions(this, MY_PERMISSIONS_REQUEST_CODE, new String[]{
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                        Manifest.permission.ACCESS_FINE_LOCATION});
            } else {

                // Reached only when READ_PHONE_STATE is already held; this is the only branch that
                // sets the two subscription counts and creates cards.
                SubscriptionManager subscriptionManager = (SubscriptionManager) context
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                activeSubscriptionInfoCount = subscriptionManager.getActiveSubscriptionInfoCount();
                activeSubscriptionInfoCountMax = subscriptionManager.getActiveSubscriptionInfoCountMax();

                cards = new JSONArray();
                // If this list call throws, the general catch below swallows it and cards stays an
                // empty array, which the final check leaves out; an exception partway through the
                // loop keeps the cards already added.
                for (SubscriptionInfo subInfo : subscriptionManager.getActiveSubscriptionInfoList()) {
                    CharSequence carrierName = subInfo.getCarrierName();
                    String countryCode = subInfo.getCountryIso();
                    int dataRoaming = subInfo.getDataRoaming();
                    CharSequence displayName = subInfo.getDisplayName();
                    String simSerialNumber = subInfo.getIccId();

                    int mcc = subInfo.getMcc();
                    int mnc = subInfo.getMnc();
                    String phoneNumber = subInfo.getNumber();

                    int simSlotIndex = subInfo.getSimSlotIndex();
                    boolean isNetworkRoaming = subscriptionManager.isNetworkRoaming(subInfo.getSubscriptionId());
                    int subscriptionId = subInfo.getSubscriptionId();

                    JSONObject subInfoObj = new JSONObject();

                    subInfoObj.put("carrierName", carrierName.toString());
                    subInfoObj.put("displayName", displayName.toString());
                    subInfoObj.put("countryCode", countryCode);
                    subInfoObj.put("mcc", mcc);
                    subInfoObj.put("mnc", mnc);
                    subInfoObj.put("isNetworkRoaming", isNetworkRoaming);
                    // Only DATA_ROAMING_ENABLE maps to true. Every other value maps to false.
                    subInfoObj.put("isDataRoaming",dataRoaming==SubscriptionManager.DATA_ROAMING_ENABLE);
                    subInfoObj.put("simSlotIndex", simSlotIndex);
                    subInfoObj.put("phoneNumber", phoneNumber);
                    subInfoObj.put("simSerialNumber", simSerialNumber);
                    subInfoObj.put("subscriptionId", subscriptionId);

                    cards.put(subInfoObj);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        /* Read Default Sim Info */
        JSONObject obj = null;

        // These default-SIM reads run whether or not the permission is held and sit outside any
        // try, so an exception here escapes getSimInfo and is handled by execute.
        String countryCode = telephonyManager.getSimCountryIso();
        String simOperator = telephonyManager.getSimOperator();
        String carrierName = telephonyManager.getSimOperatorName();
        int callState = telephonyManager.getCallState();
        int dataActivity = telephonyManager.getDataActivity();
        int networkType = telephonyManager.getNetworkType();
        int phoneType = telephonyManager.getPhoneType();
        int simState = telephonyManager.getSimState();
        boolean isNetworkRoaming = telephonyManager.isNetworkRoaming();


        String mcc = "";
        String mnc = "";
        /* The first 3 digits are the MCC, the rest is the MNC */
        if (simOperator.length() >= 3) {
            mcc = simOperator.substring(0, 3);
            mnc = simOperator.substring(3);
        }

        obj = new JSONObject();
        try {

                obj.put("carrierName", carrierName);
                obj.put("countryCode", countryCode);
                obj.put("mcc", mcc);
                obj.put("mnc", mnc);
                obj.put("callState", callState);
                obj.put("dataActivity", dataActivity);
                obj.put("networkType", networkType);
                obj.put("phoneType", phoneType);
                obj.put("simState", simState);
                obj.put("isNetworkRoaming", isNetworkRoaming);



                // phoneCount is read before the permission check, so it is normally present; the
                // two subscription counts appear only when the permission was already held.
                if (phoneCount != null)
                    obj.put("phoneCount", phoneCount);
                if (activeSubscriptionInfoCount != null)
                    obj.put("activeSubscriptionInfoCount", activeSubscriptionInfoCount);
                if (activeSubscriptionInfoCountMax != null)
                    obj.put("activeSubscriptionInfoCountMax", activeSubscriptionInfoCountMax);


                /* Check PERMISSION */
                if (simPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                    obj.put("phoneNumber", null);
                    obj.put("deviceId", null);
                    obj.put("deviceSoftwareVersion", null);
                    obj.put("simSerialNumber", null);
                    obj.put("subscriberId", null);
                }

                // cards is null when the permission was missing and empty when no subscription was
                // read; in both cases the key is left out.
                if(cards != null && !(cards.length()==0)  )
                    obj.put("cards",cards);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success is sent on every path that reaches here, including the one that only requested
        // permissions.
        callbackContext.success(obj);
    }

    private boolean simPermissionGranted(String permission) {
        return cordova.hasPermission(permission);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0) {
                    // Results are read by position in the order the permissions were requested; if
                    // any one is denied, a toast appears and the call fails with "Permission
                    // Denied".
                    boolean phoneStatePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean cellPhonePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean locationPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    // When all three are granted nothing more is sent; the caller keeps the
                    // default-SIM data already returned and must call getSimInfo again to get
                    // cards.
                    if (phoneStatePermission && cellPhonePermission && locationPermission) {

                    } else {
                        Toast.makeText(cordova.getActivity(), "Permission Denied", Toast.LENGTH_LONG).show();
                        callbackContext.error("Permission Denied");

                    }
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Numeric codes 1001 and 1002 are reported with OK status and the code as the payload.
        // A cancelled picker (any other result code for 2000) fails with "cancelled".
        if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra holds either the number with "+91" removed or the string "err" that
                // AutoGetMobile sends when no credential came back.
                String mobile = intent.getStringExtra("result");
                PluginResult res = new PluginResult(PluginResult.Status.OK, mobile);
                callbackContext.sendPluginResult(res);

            }else if (resultCode == CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT) {

                PluginResult res = new PluginResult(PluginResult.Status.OK, resultCode);
                callbackContext.sendPluginResult(res);

            }else if (resultCode == CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE) {

                PluginResult res = new PluginResult(PluginResult.Status.OK,resultCode);
                callbackContext.sendPluginResult(res);

            }else {

                PluginResult res = new PluginResult(PluginResult.Status.ERROR, "cancelled");
                callbackContext.sendPluginResult(res);

            }
        } else {

            PluginResult res = new PluginResult(PluginResult.Status.ERROR, "error");
            callbackContext.sendPluginResult(res);

        }
    }

}
