/*
 * Base for the Glide transformations here, built with the application context.
 */
package quamelor.utils.bitmap.glide;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import quamelor.App;

abstract public class Transformation extends BitmapTransformation {

  public Transformation() {
    super(App.get());
  }
}
