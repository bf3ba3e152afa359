/*
 * Runs the launcher's update flow under Robolectric. Each test starts a server process with
 * Host.Serve, launches LauncherActivity through Host.Launch, and then checks UpdateManager's
 * status, the page that was loaded, the files under the app's data dir, and the alert dialogs and
 * their buttons. Two shared helpers support this: Zip writes a one-entry archive into the
 * temporary folder that a test hands to Host.Serve, and Answer presses a button on the newest
 * dialog and drains the main looper. Each test that starts a server stops it in a finally block,
 * so a failed assertion still ends the process.
 */
package io.altevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update jobs against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * A new folder is made for each test. It is the served folder when a test passes its root to
   * Host.Serve; tests that pass null instead see the download fail.
   */
  @Rule
  public TemporaryFolder m_cCdn = new TemporaryFolder();

  /**
   * Writes the archive sName with the single entry sEntry holding sText as UTF-8.
   * Try-with-resources closes the stream, which finishes the archive before any server reads it.
   */
  private void Zip(String sName, String sEntry, String sText) throws Exception {
    try (ZipOutputStream cZip = new ZipOutputStream(new FileOutputStream(new File(m_cCdn.getRoot(), sName)))) {
      cZip.putNextEntry(new ZipEntry(sEntry));
      cZip.write(sText.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Fails unless the newest dialog's title is sTitle, then clicks iButton, a
   * DialogInterface.BUTTON_ constant. Idling the main looper lets whatever the click posted run
   * before the caller asserts, for example isFinishing.
   */
  private static void Answer(String sTitle, int iButton) {
    AlertDialog cDialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(sTitle, shadowOf(cDialog).getTitle().toString());
    cDialog.getButton(iButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void noUpdateLoadsTheMainPageWithTheBridge() throws Exception {
    // With 1.1.7 as the newest version, the check reports no update, so the launcher loads the
    // main page at once.
    Process cServer = Host.Serve("1.1.7", false, null);
    try {
      LauncherActivity cActivity = Host.Launch().get();
      assertEquals(UpdateManager.UpdateStatus.NEED_NOT_UPDATE, UpdateManager.GetInstance().GetStatus());
      WebView cWeb = cActivity.findViewById(R.id.mainWebView);
      assertEquals("https://www.launcher.example/app/device/index", shadowOf(cWeb).getLastLoadedUrl());
      // The activity itself must be registered as the page's JavaScript interface under the name
      // zg.
      assertSame(cActivity, shadowOf(cWeb).getJavascriptInterface("zg"));
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void httpUtilSignsPostsAsTheServerChecksAndAsksForTheNewestVersion() throws Exception {
    Process cServer = Host.Serve("2.0.1", true, null);
    try {
      // The name field holds non-ASCII text, a space, & and =. These must survive form encoding so
      // that the signature the server computes over the decoded fields matches; a mismatch would
      // come back as code 1 with a non-empty payload instead of need_update.
      HttpUtil.HttpReturn cRet = HttpUtil.GetInstance().HttpPost("check_update",
          new JSONObject().put("version", "1.1.7").put("name", "张三 & 李四=1"));
      assertEquals("", cRet.m_sError);
      assertEquals(0, cRet.m_cRes.getInt("code"));
      assertTrue(cRet.m_cRes.getJSONObject("data").getBoolean("need_update"));
      assertEquals("2.0.1", UpdateManager.GetInstance().GetNewVersion());
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void resourceUpdateUnzipsIntoFiles() throws Exception {
    // After the update, GetVersion is expected to report the 1.2.0 written into this entry.
    Zip("zhungua-1.2.0.zip", "CoreData/Python/version.py", "version = '1.2.0'\n");
    Process cServer = Host.Serve("1.2.0", false, m_cCdn.getRoot());
    try {
      LauncherActivity cActivity = Host.Launch().get();
      assertEquals(UpdateManager.UpdateStatus.UPDATE_SUCCESS, UpdateManager.GetInstance().GetStatus());
      assertEquals("1.2.0", cActivity.GetVersion());
      // The downloaded archive is deleted once it has been unpacked.
      assertFalse(new File(cActivity.getApplicationInfo().dataDir, "files/zhungua-1.2.0.zip").exists());
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void resourceUpdateSentWithoutALengthIsReadToTheEnd() throws Exception {
    Zip("zhungua-1.2.0.zip", "CoreData/Python/version.py", "version = '1.2.0'\n");
    // The chunked flag makes the file arrive without a Content-Length, so the download has to read
    // until end of stream rather than rely on a length.
    Process cServer = Host.Serve("1.2.0", false, m_cCdn.getRoot(), "chunked");
    try {
      assertEquals("1.2.0", Host.Launch().get().GetVersion());
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void zipEntryOutsideFilesIsRefusedAndTheDialogCloses() throws Exception {
    // The entry's .. would unpack one level above files, into the data dir. The launcher must
    // refuse it, so escaped.txt never appears and the update-failed dialog shows.
    Zip("zhungua-1.2.0.zip", "../escaped.txt", "out");
    Process cServer = Host.Serve("1.2.0", false, m_cCdn.getRoot());
    try {
      LauncherActivity cActivity = Host.Launch().get();
      assertFalse(new File(cActivity.getApplicationInfo().dataDir, "escaped.txt").exists());
      Answer("更新失败", DialogInterface.BUTTON_POSITIVE);
      assertTrue(cActivity.isFinishing());
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void missingZipFallsBackToTheApkAndItsInstaller() throws Exception {
    // The folder holds only launcher.apk, so the zip download fails and the launcher fetches and
    // installs the apk instead.
    Files.write(new File(m_cCdn.getRoot(), "launcher.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
    Process cServer = Host.Serve("1.2.0", false, m_cCdn.getRoot());
    try {
      LauncherActivity cActivity = Host.Launch().get();
      ShadowActivity cShadow = shadowOf(cActivity);
      ShadowActivity.IntentForResult cInstall = cShadow.getNextStartedActivityForResult();
      assertEquals(9876, cInstall.requestCode);
      assertEquals(Intent.ACTION_VIEW, cInstall.intent.getAction());
      // The installer receives the apk copied into getFilesDir through a content URI, not a file
      // path.
      assertEquals("content://altevik.fileProvider/files/launcher.apk", cInstall.intent.getData().toString());
      assertEquals("apk", new String(Files.readAllBytes(new File(cActivity.getFilesDir(), "launcher.apk").toPath()), StandardCharsets.UTF_8));

      // Cancelling the installer brings up the install-failed dialog. Its positive button starts
      // the installer again with the same request code; its negative button finishes the activity.
      cShadow.receiveResult(cInstall.intent, Activity.RESULT_CANCELED, null);
      Answer("安装失败", DialogInterface.BUTTON_POSITIVE);
      assertEquals(9876, cShadow.getNextStartedActivityForResult().requestCode);
      cShadow.receiveResult(cInstall.intent, Activity.RESULT_CANCELED, null);
      Answer("安装失败", DialogInterface.BUTTON_NEGATIVE);
      assertTrue(cActivity.isFinishing());
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void downloadFailureShowsTheUpdateFailedDialog() throws Exception {
    Process cServer = Host.Serve("1.2.0", false, null);
    try {
      Host.Launch().get();
      assertEquals("更新失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    } finally {
      Host.Stop(cServer);
    }
  }

  @Test
  public void checkFailureShowsItsDialogWhoseButtonCloses() throws Exception {
    // No server runs in this test, so the update check fails.
    LauncherActivity cActivity = Host.Launch().get();
    // The update screen stays under the dialog; its later frames show no second dialog.
    AlertDialog cDialog = ShadowAlertDialog.getLatestAlertDialog();
    Host.Draw(cActivity);
    assertSame(cDialog, ShadowAlertDialog.getLatestAlertDialog());
    Answer("检查更新失败", DialogInterface.BUTTON_POSITIVE);
    assertTrue(cActivity.isFinishing());
  }
}
