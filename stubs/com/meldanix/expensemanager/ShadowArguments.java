// Stand-in for React Native's native bridge maps, which need its native library: Arguments.createMap()
// gives the Java-only map instead. Registered in robolectric.properties.
package com.meldanix.expensemanager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
