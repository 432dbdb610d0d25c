/*
 * Maps a deep-link path to a shortcut id, passes it to MainActivity as the SHORTCUT_ID_HOME_SCREEN
 * extra, and then finishes itself so it does not stay on the back stack.
 */
package com.meldanix.expensemanager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String shortcutId = getShortcutId();

    Intent intent = new Intent(this, MainActivity.class);
    if (shortcutId != null) {
      intent.putExtra("SHORTCUT_ID_HOME_SCREEN", shortcutId);
    }
    startActivity(intent);
    finish();
  }

  private String getShortcutId() {
    String shortcutId = null;
    Uri uri = getIntent().getData();
    if (uri != null) {
      // Example: the path "/add_expense" gives "add_expense". Any other path leaves the id null,
      // and no extra is added.
      switch (uri.getPath()) {
        case "/add_income":
          shortcutId = "add_income";
          break;
        case "/add_expense":
          shortcutId = "add_expense";
          break;
      }
    }

    return shortcutId;
  }
}
