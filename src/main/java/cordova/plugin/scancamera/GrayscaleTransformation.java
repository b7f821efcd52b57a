package cordova.plugin.scancamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Makes a grey copy of a bitmap: each pixel's red, green and blue become its luminance.
 */
public class GrayscaleTransformation {

  public GrayscaleTransformation(Context context) {
  }

  /**
   * The pool is not used and the copy keeps the source's size, whatever outWidth and outHeight say.
   */
  public Bitmap transform(Object pool, Bitmap source, int outWidth, int outHeight) {
    int width = source.getWidth();
    int height = source.getHeight();
    int[] pixels = new int[width * height];
    source.getPixels(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      int grey = grey(pixels[i]);
      pixels[i] = Color.argb(Color.alpha(pixels[i]), grey, grey, grey);
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  protected int grey(int pixel) {
    return (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
  }
}
