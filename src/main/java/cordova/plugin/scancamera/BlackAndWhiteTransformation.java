package cordova.plugin.scancamera;

import android.content.Context;

/**
 * Makes a black-and-white copy of a bitmap: pixels darker than mid-grey become black, the rest white.
 */
public class BlackAndWhiteTransformation extends GrayscaleTransformation {

  public BlackAndWhiteTransformation(Context context) {
    super(context);
  }

  @Override
  protected int grey(int pixel) {
    return super.grey(pixel) < 128 ? 0 : 255;
  }
}
