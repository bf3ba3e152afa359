package io.altevik.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, as the README runs it: LauncherActivity as a freshly installed app, printing
 * what it shows. Left out of the test run; run it with mvn test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    LauncherActivity cActivity = Host.Start().get();
    if (cActivity.findViewById(R.id.startButton) != null) {
      System.out.println("screen: guide, start button " + cActivity.findViewById(R.id.startButton).getContentDescription());
      cActivity.findViewById(R.id.startButton).performClick();
      System.out.println("(start button pressed)");
    }
    System.out.println("screen: update, showing " + Host.Draw(cActivity));
    System.out.println("update screen showed " + Host.AwaitUpdate(cActivity));
    AlertDialog cDialog = ShadowAlertDialog.getLatestAlertDialog();
    if (cDialog != null) {
      System.out.println("dialog: " + shadowOf(cDialog).getTitle() + " / "
          + ((TextView) cDialog.findViewById(android.R.id.message)).getText());
    } else if (cActivity.findViewById(R.id.mainWebView) != null) {
      System.out.println("screen: main, page " + shadowOf((android.webkit.WebView) cActivity.findViewById(R.id.mainWebView)).getLastLoadedUrl()
          + ", resource version " + cActivity.GetVersion());
    }
  }
}
