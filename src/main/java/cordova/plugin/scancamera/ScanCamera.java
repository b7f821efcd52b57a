/*
 * Wraps the ML Kit document scanner as a Cordova action. execute takes a type id from "1" to "4"
 * and stores it in the shared ID field along with the callback. onScanButtonClicked then asks for
 * a start intent and launches it through the static launcher, which host code must first register
 * with setScannerLauncher. The host passes the scanner's result back through the static
 * handleActivityResult, which hands it to the last constructed instance. processResult then runs
 * on the Cordova thread pool and sends one JSON object per page, with keys chosen by ID, always
 * keeping the callback open.
 */
package cordova.plugin.scancamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanCamera extends CordovaPlugin {

  /**
   * Each constructor call overwrites this, so scanner results reach whichever plugin object was
   * built last.
   */
  private static ScanCamera instance;
  /**
   * Stays null until setScannerLauncher is called; the success listener in onScanButtonClicked
   * calls launch on it.
   */
  private static ActivityResultLauncher<IntentSenderRequest> scannerLauncher;
  private CallbackContext callbackContext;
  /**
   * Written by execute and read again by processResult when the result arrives, so it decides how
   * the pages of the pending scan are packaged.
   */
  private String ID = "";
  boolean isGalleryImport = false;
  /**
   * Quality hint passed to Bitmap.compress in convertBitmapToBase64.
   */
  int imageQuality = 100;
  private ProgressDialog progressDialog;

  public ScanCamera() {
    instance = this; // Assign the current instance
  }

  public static void setScannerLauncher(ActivityResultLauncher<IntentSenderRequest> launcher) {
    scannerLauncher = launcher;
  }

  /**
   * Static bridge for the host code that owns the launcher; if no instance has been constructed
   * yet, the result is dropped.
   */
  public static void handleActivityResult(ActivityResult result) {
    if (instance != null) {
      instance.onActivityResult(result);
    }
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext_) throws JSONException {
    if (action.equals("coolMethod")) {
      String type_id = args.getString(0);
      if (type_id.equals("1")) {
        this.ID = "1";
        this.coolMethod(type_id, callbackContext_);
      } else if (type_id.equals("2")) {
        this.ID = "2";
        this.coolMethod(type_id, callbackContext_);
      } else if (type_id.equals("3")) {
        this.ID = "3";
        this.coolMethod(type_id, callbackContext_);
      } else if (type_id.equals("4")) {
        this.ID = "4";
        this.coolMethod(type_id, callbackContext_);
      } else {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Saves the callback so the asynchronous listeners and processResult can reply on it later, then
   * starts the scanner; an empty message gets an error reply instead.
   */
  private void coolMethod(String message, CallbackContext callbackContext_) {
    if (message != null && message.length() > 0) {
      this.callbackContext = callbackContext_;
      onScanButtonClicked(); // Launch the document scanner
    } else {
      callbackContext_.error("Expected one non-empty string argument.");
    }
  }

  public void onScanButtonClicked() {
    // Only type "4" lets the user pick an image from the gallery instead of using the camera.
    isGalleryImport = ID.equals("4");
    try {
      // The page limit of 1 caps each scan at a single page.
      GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
          .setScannerMode(2)
          .setResultFormats(102, 101)
          .setGalleryImportAllowed(isGalleryImport)
          .setPageLimit(1)
          .build();


      GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
      // The start intent arrives asynchronously; on failure the callback receives the error.
      scanner.getStartScanIntent(cordova.getActivity())
          .addOnSuccessListener(intentSender -> {
            IntentSenderRequest request = new IntentSenderRequest.Builder(intentSender).build();
            scannerLauncher.launch(request);
          })
          .addOnFailureListener(e -> {
            Log.e("error", String.valueOf(e.getMessage()));
            callbackContext.error(String.valueOf(e.getMessage()));
          });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on whatever thread the host uses to deliver the launcher result.
   */
  private void onActivityResult(ActivityResult result) {
    // Shown before any check, so every path of processResult must dismiss it: after each page is
    // sent, in setNoResult, or in the catch.
    progressDialog = ProgressDialog.show(cordova.getActivity(), "Processing", "Please wait...", true);
    // Off the main thread, where detectTextFromImage may wait for the recognizer.
    cordova.getThreadPool().execute(() -> processResult(result));
  }

  /**
   * A non-OK result code, a missing result or null pages goes to setNoResult. Otherwise each page
   * is decoded and run through text recognition. ID "1" sends the front image, a greyscale and a
   * black-and-white variant, and the text. "2" sends the back image and its text. "3" and "4" send
   * only the image. Any other ID sends ERROR with an empty object.
   */
  private void processResult(ActivityResult result) {
    try {
      int resultCode = result.getResultCode();
      GmsDocumentScanningResult gmsDocumentScanningResult = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
      if (resultCode == Activity.RESULT_OK && gmsDocumentScanningResult != null) {
        if (gmsDocumentScanningResult.getPages() != null) {
          for (GmsDocumentScanningResult.Page page : gmsDocumentScanningResult.getPages()) {
            // If decoding fails this is null, and the next calls throw; the catch below then
            // dismisses the dialog without sending a result.
            Bitmap main = getBitmapFromUri(page.getImageUri());
            String text = detectTextFromImage(main);
            JSONObject dict = new JSONObject();

            if (ID.equals("1")) {
              // Both variants are derived from the same decoded page, so this case encodes three
              // full images into one message.
              GrayscaleTransformation grayscaleTransformation = new GrayscaleTransformation(cordova.getContext());
              BlackAndWhiteTransformation blackAndWhiteTransformation = new BlackAndWhiteTransformation(cordova.getContext());

              Bitmap storedBitmapGrayscale = grayscaleTransformation.transform(null, main, 0, 0);
              Bitmap storedBitmapBlack = blackAndWhiteTransformation.transform(null, main, 0, 0);

              dict.put("imageFront", convertBitmapToBase64(main));
              dict.put("imageGrey", convertBitmapToBase64(storedBitmapGrayscale));
              dict.put("imageBlackWhite", convertBitmapToBase64(storedBitmapBlack));
              dict.put("imageFrontText", text); // Add the extracted text

              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dict);
              // Keeping the callback lets the same JavaScript success handler receive every page
              // and any later NO_RESULT.
              pluginResult.setKeepCallback(true);
              callbackContext.sendPluginResult(pluginResult);
            } else if (ID.equals("2")) {
              dict.put("imageBack", convertBitmapToBase64(main));
              dict.put("imageBackText", text); // Add the extracted text

              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dict);
              pluginResult.setKeepCallback(true);
              callbackContext.sendPluginResult(pluginResult);
            } else if (ID.equals("3")) {
              dict.put("image", convertBitmapToBase64(main));

              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dict);
              pluginResult.setKeepCallback(true);
              callbackContext.sendPluginResult(pluginResult);
            } else if (ID.equals("4")) {
              dict.put("image", convertBitmapToBase64(main));

              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dict);
              pluginResult.setKeepCallback(true);
              callbackContext.sendPluginResult(pluginResult);
            } else {
              PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, dict);
              pluginResult.setKeepCallback(true);
              callbackContext.sendPluginResult(pluginResult);
            }

            // Dismissed after each page is sent; for a single-page scan this ends the spinner once
            // the result is sent.
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          }
        } else {
          setNoResult();
        }
      } else {
        setNoResult();
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * Passes rotation 0, so the bitmap is read as decoded. A fresh recognizer is made for each call
   * and closed in finally, whether recognition succeeds or not. Any failure returns "", so callers
   * cannot tell "no text found" from "recognition failed".
   */
  private String detectTextFromImage(Bitmap bitmap) {
    // Convert the bitmap to an InputImage
    InputImage image = InputImage.fromBitmap(bitmap, 0);

    // Create a TextRecognizer
    TextRecognizer textRecognizer = TextRecognition.getClient(new TextRecognizerOptions.Builder().build());

    try {
      // Waits for the recognizer's Task, so this must not run on the main thread.
      return Tasks.await(textRecognizer.process(image)).getText();
    } catch (Exception e) {
      // Log the error if text recognition fails
      Log.e("TextRecognition", "Text recognition failed.", e);
      return "";
    } finally {
      textRecognizer.close();
    }
  }

  /**
   * Uses only the URI's path as a file path and ignores its scheme. decodeFile returns null when
   * the file cannot be read or decoded, and that null is passed on to the caller.
   */
  private Bitmap getBitmapFromUri(Uri uri) {
    Bitmap imageBitmap = null;
    try {
      String imgString = uri.getPath();
      File imgFile = new File(imgString);
      imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return imageBitmap;
  }

  /**
   * inJustDecodeBounds makes BitmapFactory read only the header into outWidth and outHeight, with
   * no pixel allocation. If opening or reading throws, the Point stays at 0, 0.
   */
  private Point getImageDimensionsFromUri(Uri uri) {
    Point dimensions = new Point();
    try {
      InputStream is = cordova.getContext().getContentResolver().openInputStream(uri);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(is, null, options);
      is.close();
      dimensions.x = options.outWidth;
      dimensions.y = options.outHeight;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return dimensions;
  }

  /**
   * PNG output is lossless. Base64.DEFAULT inserts a line break every 76 output characters, so the
   * returned string spans several lines, which the receiver must tolerate.
   */
  public String convertBitmapToBase64(Bitmap bitmap) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();
    return Base64.encodeToString(byteArray, Base64.DEFAULT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    setNoResult();
  }

  /**
   * Reached on a cancelled or empty scan and on destroy. It sends NO_RESULT with the callback kept
   * open, so the caller gets no data and no error.
   */
  public void setNoResult() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // No scan was ever requested, so there is no callback to notify
    if (callbackContext == null) {
      return;
    }
    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
  }
}
