package io.altevik.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import io.welnerix.AdvertisementPresentation;
import io.welnerix.GlobalInfo;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;

/** The main screen and what its page asks of the bridge zg, past an update check with no update. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @ClassRule
  public static final ExternalResource m_cServer = Host.NoUpdate();
  private LauncherActivity m_cActivity;
  private WebView m_cWeb;

  @Before
  public void Launch() throws Exception {
    m_cActivity = Host.Launch().get();
    m_cWeb = m_cActivity.findViewById(R.id.mainWebView);
  }

  private String Page() {
    return shadowOf(m_cWeb).getLastEvaluatedJavascript();
  }

  private static void IdleFor(int iMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMs));
  }

  @Test
  public void interludeCoversThePageUntilStoppedOnceAndBackWalksTheHistory() {
    View cInterlude = m_cActivity.findViewById(R.id.interlude);
    assertEquals(View.VISIBLE, cInterlude.getVisibility());
    assertTrue(m_cWeb.getSettings().getJavaScriptEnabled());
    assertTrue(CookieManager.getInstance().acceptCookie());
    m_cActivity.StopInterlude();
    IdleFor(400);
    assertEquals(View.VISIBLE, cInterlude.getVisibility());
    IdleFor(100);
    assertEquals(View.INVISIBLE, cInterlude.getVisibility());
    cInterlude.setVisibility(View.VISIBLE);
    m_cActivity.StopInterlude();
    IdleFor(600);
    assertEquals(View.VISIBLE, cInterlude.getVisibility());

    shadowOf(m_cWeb).setCanGoBack(true);
    m_cActivity.onBackPressed();
    assertEquals(1, shadowOf(m_cWeb).getGoBackInvocations());
    assertFalse(m_cActivity.isFinishing());
    shadowOf(m_cWeb).setCanGoBack(false);
    m_cActivity.onBackPressed();
    assertEquals(1, shadowOf(m_cWeb).getGoBackInvocations());
    assertTrue(m_cActivity.isFinishing());
  }

  @Test
  public void gameLaunchFillsGlobalInfoAndItsReturnReachesThePage() {
    m_cActivity.SetMode(2);
    m_cActivity.SetSerAddr("display.local", 9000);
    m_cActivity.StartAppSettings(21);
    m_cActivity.StartGame3(7, 42, "Ann", "tok", 2);
    ShadowActivity.IntentForResult cGame = shadowOf(m_cActivity).getNextStartedActivityForResult();
    assertEquals(MainActivity.class.getName(), cGame.intent.getComponent().getClassName());
    assertEquals("ZhunGua", cGame.intent.getStringExtra("argument"));
    GlobalInfo cInfo = GlobalInfo.GetInstance();
    assertEquals(7, cInfo.m_iGameID);
    assertEquals(42, cInfo.m_iUserID);
    assertEquals("Ann", cInfo.m_strName);
    assertEquals("tok", cInfo.m_strToken);
    assertEquals(2, cInfo.m_iSex);
    assertEquals(2, cInfo.m_iMode);
    assertEquals("display.local", cInfo.m_sDisplayIP);
    assertEquals(9000, cInfo.m_iDisplayPort);
    assertEquals(21, cInfo.m_iQuestionBank);

    m_cActivity.StartGame(5);
    cGame = shadowOf(m_cActivity).getNextStartedActivityForResult();
    assertEquals(5, cInfo.m_iGameID);
    assertEquals(0, cInfo.m_iUserID);
    assertEquals("", cInfo.m_strName);
    assertEquals("", cInfo.m_strToken);
    assertEquals(1, cInfo.m_iSex);
    shadowOf(m_cActivity).receiveResult(cGame.intent, Activity.RESULT_CANCELED, null);
    assertEquals("javascript:OnGameBack()", Page());

    m_cActivity.Finish();
    assertTrue(m_cActivity.isFinishing());
  }

  @Test
  public void secondScreenCastAndPresentation() {
    assertFalse(m_cActivity.HaveScreen2());
    int iDisplay = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);
    assertTrue(m_cActivity.HaveScreen2());

    m_cActivity.GoToCast();
    ShadowActivity.IntentForResult cCast = shadowOf(m_cActivity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_CAST_SETTINGS, cCast.intent.getAction());
    shadowOf(m_cActivity).receiveResult(cCast.intent, Activity.RESULT_OK, null);
    assertEquals("javascript:OnCastBack()", Page());

    Display cDisplay = m_cActivity.getSystemService(DisplayManager.class).getDisplay(iDisplay);
    FrameLayout cLayout = new FrameLayout(m_cActivity);
    AdvertisementPresentation cPresentation = new AdvertisementPresentation(cLayout, m_cActivity, cDisplay);
    cPresentation.show();
    assertTrue(cPresentation.isShowing());
    assertEquals(iDisplay, cPresentation.m_iDisplayID);
    assertEquals(iDisplay, cPresentation.getDisplay().getDisplayId());
    assertSame(cLayout, ((ViewGroup) cPresentation.findViewById(android.R.id.content)).getChildAt(0));
    assertNotEquals(0, cPresentation.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  @Test
  public void pingAnswersOnlyWhenTheHostReplies() {
    assertTrue(m_cActivity.Ping("127.0.0.1"));
    assertFalse(m_cActivity.Ping("no-such-host.invalid"));
  }

  @Test
  public void locationPermissionsReachThePageOnlyWhenBothAreGranted() {
    String[] aPerms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    assertFalse(m_cActivity.CheckLocationPermission());
    m_cActivity.RequestLocationPermission();
    ShadowActivity.PermissionsRequest cRequest = shadowOf(m_cActivity).getLastRequestedPermission();
    assertArrayEquals(aPerms, cRequest.requestedPermissions);
    String sBefore = Page();
    m_cActivity.onRequestPermissionsResult(cRequest.requestCode, aPerms,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals(sBefore, Page());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(aPerms);
    assertTrue(m_cActivity.CheckLocationPermission());
    m_cActivity.onRequestPermissionsResult(cRequest.requestCode, aPerms,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertEquals("javascript:OnLocationPermissionBack()", Page());
  }

  @Test
  public void bluetoothRequestReachesThePageAndTheCheckFollowsTheAdapter() {
    BluetoothAdapter cAdapter = m_cActivity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(cAdapter).setEnabled(false);
    assertFalse(m_cActivity.CheckBlePermission());
    m_cActivity.RequestBlePermission();
    ShadowActivity.IntentForResult cEnable = shadowOf(m_cActivity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, cEnable.intent.getAction());
    shadowOf(cAdapter).setEnabled(true);
    shadowOf(m_cActivity).receiveResult(cEnable.intent, Activity.RESULT_OK, null);
    assertEquals("javascript:OnBlePermissionBack()", Page());
    assertTrue(m_cActivity.CheckBlePermission());
  }
}
