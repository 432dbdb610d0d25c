// Stand-in for what Android does before MainApplication.onCreate and Robolectric does not: loading
// native libraries (SoLoader goes into test mode), the Android Keystore (AndroidKeyStoreProvider)
// and WorkManager's start-up content provider. Named in robolectric.properties.
package com.meldanix.expensemanager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.facebook.soloader.SoLoader;

import java.security.Security;

public class HostApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    Security.addProvider(new AndroidKeyStoreProvider());
    // What WorkManager.initialize does with the default configuration; as a delegate, so that each
    // test's application gets its own WorkManager in Robolectric's one process.
    Configuration configuration = new Configuration.Builder().build();
    // Replaces any earlier instance; WorkManager.initialize would throw instead.
    WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    super.onCreate();
  }
}
