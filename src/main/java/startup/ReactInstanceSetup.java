package startup;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactInstanceSetup {
  /** Gets the React instance going at app start: its context is created in the background. */
  public static void initialize(Context context, ReactInstanceManager reactInstanceManager) {
    // Once creation has begun, repeated calls do nothing.
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
      reactInstanceManager.createReactContextInBackground();
    }
  }
}
