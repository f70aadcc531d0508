package com.mivorio.dev137436.app228491;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: it shows no ads and only lets the code that calls it run.
 */
public final class AdManager
{
  //===================================
  private AdManager() {
  }

  //===================================
  public static void onActivityStop(Activity activity) {
  }

  //===================================
  public static void onInterstitialFinished() {
  }

  //===================================
  /**
   * The banner slot of a screen: it stays empty.
   */
  public static void attachBanner(Activity activity, LinearLayout layout) {
  }

  //===================================
  public static void resume() {
  }
}
