/*
 * Starts the React Native runtime for the app process. An anonymous DefaultReactNativeHost
 * supplies the JS entry module, the package list, the Hermes and developer-support flags, and a
 * JSI module package that puts WatermelonDB's native JSI modules into the JS context. onCreate
 * loads SoLoader first, then asks the host for its ReactInstanceManager and hands it, with the
 * application, to ReactInstanceSetup.initialize. The host is built once per Application instance,
 * and getReactNativeHost returns that same host every time.
 */
package com.meldanix.expensemanager;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.nozbe.watermelondb.jsi.WatermelonDBJSIPackage;

import java.util.ArrayList;
import java.util.List;

import modules.AppPackage;
import startup.ReactInstanceSetup;

public class MainApplication extends Application implements ReactApplication {

  private final DefaultReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    // Never assigned, so the new architecture stays off.
    private boolean newArchEnabled;
    private final boolean hermesEnabled = true;

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Starts from the autolinked package list, then appends the app's own AppPackage after it.
      ArrayList<ReactPackage> packages = new PackageList(this).getPackages();
      packages.add(new AppPackage());
      return packages;
    }

    @Override
    protected Boolean isHermesEnabled() {
      return hermesEnabled;
    }

    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the instance manager loads the bundled JS instead of
      // connecting to a packager, even in debug builds.
      return false;
    }

    @Override
    protected boolean isNewArchEnabled() {
      return newArchEnabled;
    }

    // Builds a new list on each call and copies in the modules WatermelonDB creates for the given
    // React and JS contexts.
    private static final List<JSIModuleSpec> getWatermelonJSIModules(
      ReactApplicationContext reactContext,
      JavaScriptContextHolder jsContext
    ) {
      List<JSIModuleSpec> packages = new ArrayList<>();
      /** `WatermelonDB` added here... */
      List<JSIModuleSpec> watermelonDBJSIPackage = new WatermelonDBJSIPackage().getJSIModules(
        reactContext,
        jsContext
      );
      packages.addAll(watermelonDBJSIPackage);
      return packages;
    }

    @Override
    protected JSIModulePackage getJSIModulePackage() {
      // The lambda runs when the instance sets up JSI, and passes that moment's contexts through
      // to getWatermelonJSIModules.
      return (reactApplicationContext, jsContext) -> getWatermelonJSIModules(reactApplicationContext, jsContext);
    }
  };

  @Override
  public DefaultReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loadable before the instance manager is created on the next line;
    // false means no native exopackage.
    SoLoader.init(this, false);

    // The host creates the manager on its first call and returns the same one after that.
    ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
    ReactInstanceSetup.initialize(this, reactInstanceManager);
  }

}
