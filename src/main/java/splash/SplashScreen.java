package splash;

import android.app.Activity;

public class SplashScreen {
  /** Shows the splash theme: called before the activity is created. */
  public static void init(Activity activity, int themeResId) {
    // The theme applies only to views inflated after this call.
    activity.setTheme(themeResId);
  }
}
