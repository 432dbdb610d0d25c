/*
 * Gives React Native one native module, a new RNCommonModule bound to the context passed in, and
 * no view managers. JavaScript can reach that module, but this package adds no native views.
 */
package modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.meldanix.expensemanager.rnmodules.RNCommonModule;

import java.util.Collections;
import java.util.List;

public class AppPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new RNCommonModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
