/*
 * Shows a single container layout and hands it to ExoHelper, which plays media configured by the
 * launching intent's extras.
 */
package quamelor.utils.exoPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import quamelor.R;

/**
 * An activity that plays media using {@link ExoHelper}.
 */
public class PlayerActivity extends Activity {

  private ExoHelper exoHelper;

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);
    exoHelper = new ExoHelper();
    exoHelper.setView(this, (ViewGroup) findViewById(R.id.container));
    // The view and the parameters are given to the helper before the player is initialized; the
    // player is released in onDestroy.
    exoHelper.setParams(getIntent().getExtras());
    exoHelper.initializePlayer();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    exoHelper.releasePlayer();
  }
}
