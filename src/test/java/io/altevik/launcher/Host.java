package io.altevik.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import io.welnerix.BluetoothConnect;
import io.welnerix.GlobalInfo;


import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's part that Robolectric leaves out: the install, and the display drawing frames. */
public class Host {
  /** Starts LauncherActivity as an installed app: an install sets the package's lastUpdateTime. */
  public static ActivityController<LauncherActivity> Start() {
    // Each test is a new process for the app, so its singletons start anew.
    ReflectionHelpers.setStaticField(BluetoothConnect.class, "m_cInstance", null);
    ReflectionHelpers.setStaticField(UpdateManager.class, "m_cInstance", null);
    ReflectionHelpers.setStaticField(GlobalInfo.class, "m_cInstance", null);
    android.content.Context cContext = RuntimeEnvironment.getApplication();
    shadowOf(cContext.getPackageManager()).getInternalMutablePackageInfo(cContext.getPackageName()).lastUpdateTime = 1700000000000L;
    return Robolectric.buildActivity(LauncherActivity.class).setup();
  }

  /** Starts the app, presses the guide's start button and lets the update check run out. */
  public static ActivityController<LauncherActivity> Launch() throws InterruptedException {
    ActivityController<LauncherActivity> cController = Start();
    cController.get().findViewById(R.id.startButton).performClick();
    AwaitUpdate(cController.get());
    return cController;
  }

  /**
   * Runs the update server stand-in as its own process, as the README does, and waits until it
   * listens. A null folder leaves the CDN down; "chunked" after it sends files with no length.
   */
  public static Process Serve(String sNewest, boolean bIsApk, File cFolder, String... aMore) throws IOException {
    List<String> lsCommand = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "stubs/UpdateServer.java", sNewest, "" + bIsApk));
    if (cFolder != null)
      lsCommand.add(cFolder.getPath());
    lsCommand.addAll(Arrays.asList(aMore));
    Process cServer = new ProcessBuilder(lsCommand).redirectErrorStream(true).start();
    String sLine = new BufferedReader(new InputStreamReader(cServer.getInputStream())).readLine();
    if (sLine == null || !sLine.startsWith("update server ready"))
      throw new IOException("update server did not start: " + sLine);
    return cServer;
  }

  public static void Stop(Process cServer) throws InterruptedException {
    cServer.destroy();
    cServer.waitFor();
  }

  /** The update server with no update, around a test class that needs only the main screen. */
  public static ExternalResource NoUpdate() {
    return new ExternalResource() {
      private Process m_cServer;

      @Override
      protected void before() throws Throwable {
        m_cServer = Serve("1.1.7", false, null);
      }

      @Override
      protected void after() {
        try {
          Stop(m_cServer);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    };
  }

  /** Draws one frame of the activity's window and returns the texts that it drew. */
  public static List<String> Draw(Activity cActivity) {
    final List<String> lsTexts = new ArrayList<>();
    shadowOf(Looper.getMainLooper()).idle();
    View cDecor = cActivity.getWindow().getDecorView();
    Canvas cCanvas = new Canvas(Bitmap.createBitmap(Math.max(1, cDecor.getWidth()), Math.max(1, cDecor.getHeight()), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String sText, float fX, float fY, Paint cPaint) {
        lsTexts.add(sText);
        super.drawText(sText, fX, fY, cPaint);
      }
    };
    cDecor.draw(cCanvas);
    shadowOf(Looper.getMainLooper()).idle();
    return lsTexts;
  }

  /** Draws frames while the update screen is up, until its check or update has led somewhere. */
  public static List<String> AwaitUpdate(Activity cActivity) throws InterruptedException {
    List<String> lsSeen = new ArrayList<>();
    AlertDialog cBefore = ShadowAlertDialog.getLatestAlertDialog();
    for (int i = 0; i < 600 && cActivity.findViewById(R.id.dottedLineProgressBar) != null
        && ShadowAlertDialog.getLatestAlertDialog() == cBefore; i++) {
      for (String sText : Draw(cActivity))
        if (!lsSeen.contains(sText))
          lsSeen.add(sText);
      Thread.sleep(50);
    }
    return lsSeen;
  }
}
