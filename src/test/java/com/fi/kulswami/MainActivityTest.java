/*
 * Starts MainActivity under Robolectric, finishes the page-load handshake, then calls the axisupi
 * and ScanCamera plugins through the PluginManager and reads their answers from the last
 * JavaScript the shadow web view evaluated. For phone-number tests, the test builds the
 * AutoGetMobile activity MainActivity started and feeds its result back by hand. SIM tests first
 * fill the telephony and subscription shadows. Scan tests register a scanner screen, answer it
 * with a PNG page file, and decode the Base64 images from the result JSON. After every test the
 * Cordova thread pool is shut down.
 */
package com.fi.kulswami;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.android.gms.auth.api.credentials.Credential;

import cordova.plugin.axisupi.AutoGetMobile;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app and calls its plugins the way cordova.exec does, through MainActivity's web view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private PluginManager plugins;
    /**
     * Counter shared by all services, so ids run on across plugins: the first three calls in a
     * test are axisupi1, ScanCamera2, ScanCamera3.
     */
    private int calls;
    /**
     * The intent the scanner screen was started with; its extras carry the options ScanCamera
     * chose, such as galleryImportAllowed.
     */
    private Intent scanner;
    /**
     * Request code of the scanner launch, kept so that answerScanner can answer the same launch
     * again and reach ScanCamera.handleActivityResult through MainActivity's launcher.
     */
    private int scanRequestCode;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        // The cast needs the view found there to be a Cordova engine view, which is how the
        // PluginManager that exec calls into is reached.
        plugins = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager();
        // The page loads, and cordova.js selects the bridge mode that evaluates JavaScript in the web view.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:3", new JsPromptResult(result -> { }));
    }

    /** Ends the background work of the test, Cordova's page-load timeout included. */
    @After
    public void awaitBackgroundWork() throws InterruptedException {
        // Cordova hands all plugins one shared pool, so shutting it down through ScanCamera also
        // stops work queued by axisupi.
        ExecutorService pool = plugins.getPlugin("ScanCamera").cordova.getThreadPool();
        pool.shutdownNow();
        // Waits at most 30 seconds; if tasks are still running, the method returns false and the
        // test ends anyway.
        pool.awaitTermination(30, TimeUnit.SECONDS);
    }

    /** Calls SERVICE.ACTION with the JSON args as cordova.exec does; returns the callback id. */
    private String exec(String service, String action, String args) {
        // Pre-increment makes the first id end in 1.
        String callbackId = service + ++calls;
        plugins.exec(service, action, callbackId, args);
        return callbackId;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of idling the main looper and sleeping 50 ms, about 30 seconds.
        // Idling runs callbacks that background threads have posted. On timeout it returns
        // quietly, so the caller's assertion fails rather than hangs.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** What the web view was last told for the callback, as cordova.callbackFromNative(...). */
    private String result(String callbackId) throws InterruptedException {
        // The quotes keep 'ScanCamera1' from matching inside 'ScanCamera10'.
        waitFor(() -> javascript().contains("'" + callbackId + "'"));
        return javascript();
    }

    private String javascript() {
        String javascript = shadowOf(webView).getLastEvaluatedJavascript();
        // Before any script has run, the shadow gives null; mapping it to "" lets contains checks
        // simply fail.
        return javascript == null ? "" : javascript;
    }

    @Test
    public void startsAndRefusesUnknownActionsAndScanTypes() throws Exception {
        String axisupi = exec("axisupi", "unknown", "[]");
        // In Cordova's callbackFromNative(id, success, status, args, keepCallback), status 7 is
        // INVALID_ACTION, which PluginManager sends when a plugin refuses an action.
        assertTrue(result(axisupi).contains("cordova.callbackFromNative('axisupi1',false,7,"));
        String scanCamera = exec("ScanCamera", "unknown", "[]");
        assertTrue(result(scanCamera).contains("cordova.callbackFromNative('ScanCamera2',false,7,"));
        // A scan type outside 1 to 4 is expected to be refused just like an unknown action.
        String type5 = exec("ScanCamera", "coolMethod", "[\"5\"]");
        assertTrue(result(type5).contains("cordova.callbackFromNative('ScanCamera3',false,7,"));
    }

    /** The first argument the web view was given for the callback, as JSON. */
    private JSONObject json(String callbackId) throws Exception {
        String javascript = result(callbackId);
        // Takes the text from just after the first "[{" to the "}" of the last "}]". For example,
        // ...,true,1,[{"a":1}],true); gives {"a":1}. This only works when the first argument is an
        // object.
        return new JSONObject(javascript.substring(javascript.indexOf("[{") + 1, javascript.lastIndexOf("}]") + 1));
    }

    /** getMobileNumber, with AutoGetMobile's hint picker answered as Google Play services would. */
    private String pickNumber(int pickerResult, Intent pickerData) {
        String callbackId = exec("axisupi", "getMobileNumber", "[]");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The axisupi plugin starts AutoGetMobile for a result. Robolectric only records that
        // start, so the test builds the activity from the recorded intent.
        assertEquals(2000, started.requestCode);
        AutoGetMobile picker = Robolectric.buildActivity(AutoGetMobile.class, started.intent).setup().get();
        assertEquals(599, shadowOf(picker).getLastIntentSenderRequest().requestCode);
        // The hint picker's answer goes to the picker activity under the request code it used.
        shadowOf(picker).callOnActivityResult(599, pickerResult, pickerData);
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to MainActivity as if the picker screen had closed.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Gives "" when nothing was sent for this call, so a script from an earlier call cannot
        // pass the checks.
        return javascript().contains("'" + callbackId + "'") ? javascript() : "";
    }

    @Test
    public void getMobileNumberReturnsThePickedNumber() {
        Intent picked = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+919876543210").build());
        // "+919876543210" is expected back as "9876543210", with status 1 (OK) and the callback
        // not kept.
        assertTrue(pickNumber(RESULT_OK, picked).contains(",true,1,[\"9876543210\"],false)"));
    }

    @Test
    public void getMobileNumberReportsOtherPickerAnswers() {
        // The test expects OK without a credential to still succeed, but with "err". An unknown
        // result code such as 1001 comes back as a number. Cancel is expected to fail with status
        // 9 (ERROR) and "cancelled".
        assertTrue(pickNumber(RESULT_OK, new Intent()).contains(",true,1,[\"err\"],false)"));
        assertTrue(pickNumber(1001, null).contains(",true,1,[1001],false)"));
        assertTrue(pickNumber(RESULT_CANCELED, null).contains(",false,9,[\"cancelled\"],false)"));
        String callbackId = exec("axisupi", "getMobileNumber", "[]");
        // A result under a request code the plugin did not use is expected to fail with "error".
        shadowOf(activity).callOnActivityResult(7, RESULT_OK, null);
        assertTrue(javascript().contains("cordova.callbackFromNative('" + callbackId + "',false,9,[\"error\"],false)"));
    }

    /** A default SIM with operator 40445 and two cards, the first roaming on subscription 1 in slot 0. */
    private void insertSims() {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // The test expects the plugin to split "40445" into mcc "404" and mnc "45".
        shadowOf(telephony).setSimOperator("40445");
        shadowOf(telephony).setSimOperatorName("Airtel");
        shadowOf(telephony).setPhoneCount(2);
        SubscriptionManager subscriptions = activity.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Airtel")
                        .setDisplayName("Airtel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Jio")
                        .setDisplayName("Jio").buildSubscriptionInfo());
        // Only subscription 1 (slot 0) roams, so card 0 is expected to roam and card 1 not.
        shadowOf(subscriptions).setNetworkRoamingStatus(1, true);
    }

    @Test
    public void getSimInfoReportsTheDefaultSimAndEachCard() throws Exception {
        insertSims();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        JSONObject sim = json(exec("axisupi", "getSimInfo", "[]"));
        assertEquals("Airtel", sim.getString("carrierName"));
        assertEquals("404", sim.getString("mcc"));
        assertEquals("45", sim.getString("mnc"));
        assertEquals(2, sim.getInt("phoneCount"));
        assertEquals(2, sim.getInt("activeSubscriptionInfoCount"));
        assertEquals(2, sim.getJSONArray("cards").length());
        assertTrue(sim.getJSONArray("cards").getJSONObject(0).getBoolean("isNetworkRoaming"));
        assertFalse(sim.getJSONArray("cards").getJSONObject(1).getBoolean("isNetworkRoaming"));
    }

    @Test
    public void getSimInfoWithoutPhoneStateAsksForThePermissions() throws Exception {
        insertSims();
        JSONObject sim = json(exec("axisupi", "getSimInfo", "[]"));
        assertEquals(2, sim.getInt("phoneCount"));
        // Without READ_PHONE_STATE, only the basic fields are expected; the subscription fields
        // are left out entirely.
        assertFalse(sim.has("activeSubscriptionInfoCount") || sim.has("cards"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, granted, granted});
        // When all three permissions are granted, no toast is expected.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionDenialShowsAToast() throws Exception {
        // No SIMs are needed here; only the answer to the permission request is checked.
        exec("axisupi", "getSimInfo", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Refusing just the second permission, CALL_PHONE, is enough to get the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
    }

    /** coolMethod with the scanner screen answered by resultCode and, when a page is given, that page. */
    private String scan(String type, int resultCode, boolean withPage) throws Exception {
        // The scanner screen is there, as Google Play services' scanner module is on a device.
        ComponentName screen = new ComponentName("com.google.android.gms", "Scanner");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(screen);
        // With this activity and filter in place, GmsDocumentScanner.getStartScanIntent can
        // resolve the SCAN action and return an IntentSender. Without them it fails, as
        // scanWithoutTheScannerFails expects.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(screen,
                new IntentFilter("com.google.mlkit.vision.documentscanner.SCAN"));
        String callbackId = exec("ScanCamera", "coolMethod", "[\"" + type + "\"]");
        // Lets the plugin's queued work on the main thread launch the IntentSender before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        scanner = shadowOf(activity).getNextStartedActivity();
        scanRequestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        answerScanner(resultCode, withPage);
        return callbackId;
    }

    /** The scanner screen's answer; a page is a PNG file with a few printed words. */
    private void answerScanner(int resultCode, boolean withPage) throws Exception {
        Intent data = new Intent();
        if (withPage) {
            // 600 by 160 white with text in Paint's default black; the size checks in the tests
            // and the "HELLO SCANNER" text checks rely on these values.
            Bitmap page = Bitmap.createBitmap(600, 160, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(56);
            canvas.drawText("HELLO SCANNER", 30, 100, paint);
            File file = File.createTempFile("page", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // "pages" is the extra GmsDocumentScanningResult reads. Without it,
            // fromActivityResultIntent returns null, which covers the empty-scan case.
            data.putParcelableArrayListExtra("pages", new ArrayList<>(List.of(Uri.fromFile(file))));
        }
        shadowOf(activity).callOnActivityResult(scanRequestCode, resultCode, data);
    }

    /** The scanned page's result, which must be OK with the callback kept. */
    private JSONObject scanned(String type) throws Exception {
        String callbackId = scan(type, RESULT_OK, true);
        // The whole payload must be the one JSON object, and the last flag true means the callback
        // is kept open.
        assertTrue(result(callbackId).endsWith("',true,1,[" + json(callbackId) + "],true);"));
        // Only type "4" is expected to allow gallery import; the false default covers types that
        // never set the extra.
        assertEquals(type.equals("4"), scanner.getBooleanExtra("galleryImportAllowed", false));
        return json(callbackId);
    }

    private static Bitmap image(JSONObject result, String name) throws Exception {
        // BitmapFactory returns null for bytes that are not an image, so a bad field fails the
        // test at its first use.
        byte[] png = Base64.decode(result.getString(name), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void scanType1SendsThePageInColourGreyAndBlackAndWhiteWithItsText() throws Exception {
        JSONObject result = scanned("1");
        Bitmap front = image(result, "imageFront");
        assertEquals(600, front.getWidth());
        assertEquals(160, front.getHeight());
        Bitmap grey = image(result, "imageGrey");
        Bitmap blackWhite = image(result, "imageBlackWhite");
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 160; y++) {
                int pixel = grey.getPixel(x, y);
                assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
                // Masking out alpha leaves only the colour, which must be pure black or pure
                // white.
                int rgb = blackWhite.getPixel(x, y) & 0xFFFFFF;
                assertTrue(rgb == 0 || rgb == 0xFFFFFF);
            }
        }
        // The recognized text is passed as the failure message, so a mismatch shows what was read.
        assertTrue(result.getString("imageFrontText"), result.getString("imageFrontText").contains("HELLO SCANNER"));
    }

    @Test
    public void scanType2SendsTheBackWithItsText() throws Exception {
        JSONObject result = scanned("2");
        assertEquals(600, image(result, "imageBack").getWidth());
        assertTrue(result.getString("imageBackText").contains("HELLO SCANNER"));
    }

    @Test
    public void scanType3SendsTheImage() throws Exception {
        assertEquals(600, image(scanned("3"), "image").getWidth());
    }

    @Test
    public void scanType4AllowsGalleryImportAndSendsTheImage() throws Exception {
        assertEquals(600, image(scanned("4"), "image").getWidth());
    }

    @Test
    public void scanWithoutTheScannerFails() throws Exception {
        // No scanner screen is registered, so starting the scan is expected to fail with status 9.
        String callbackId = exec("ScanCamera", "coolMethod", "[\"3\"]");
        assertTrue(result(callbackId).contains("cordova.callbackFromNative('" + callbackId + "',false,9,"));
    }

    @Test
    public void cancelledOrEmptyScanClosesTheDialogAndKeepsTheCallback() throws Exception {
        // A cancelled scan and then an OK answer without pages must each close the progress dialog
        // and send nothing. A later answer with a page under the same request code must still
        // reach the callback.
        String callbackId = scan("3", RESULT_CANCELED, false);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        answerScanner(RESULT_OK, false);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Checked without quotes, so no script naming this id may have been evaluated yet.
        assertFalse(javascript().contains(callbackId));
        answerScanner(RESULT_OK, true);
        assertTrue(result(callbackId).contains("',true,1,[{\"image\":"));
    }

    @Test
    public void destructionClosesTheDialog() throws Exception {
        scan("3", RESULT_OK, true);
        // Destroys the activity right after the answer, without waiting for the result.
        controller.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
