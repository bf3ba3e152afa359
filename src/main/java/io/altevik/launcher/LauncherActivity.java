/*
 * Hosts the web page that drives the app and acts as its bridge to native features. On create it
 * runs asset extraction and goes fullscreen. It then either shows a guide screen whose start
 * button begins the update check, or begins that check at once. Once the check succeeds, showView
 * registers the Bluetooth callbacks, loads the page and exposes this activity to script as zg.
 * Script calls the @JavascriptInterface methods, which mostly store values in GlobalInfo or
 * forward to the BluetoothConnect singleton. Results from Bluetooth, permission prompts and child
 * activities come back by evaluating named JavaScript functions in the page.
 */
package io.altevik.launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import io.welnerix.BluetoothConnect;
import io.welnerix.BluetoothConnectInterface;
import io.welnerix.GlassesCalibration;
import io.welnerix.GlassesConfig;
import io.welnerix.GlassesUserLog;
import io.welnerix.GlobalInfo;
import io.welnerix.Interlude;

import org.json.JSONObject;

import java.util.List;

public class LauncherActivity extends FragmentActivity {
  private final static String TAG=LauncherActivity.class.getSimpleName();
  /**
   * Request codes must stay distinct from each other and from GlobalInfo's INSTALL_REQUEST_CODE,
   * which onActivityResult treats as the update installer.
   */
  private final int CODE_REQ_LOCATION_PERMISSIONS = 0x299;
  /**
   * Passed to startActivityForResult by launch(); its result is reported to the page as
   * OnGameBack.
   */
  private final int CODE_GAME_BACK = 0x29a;
  /**
   * Used for the system cast settings screen opened by GoToCast.
   */
  private final int CODE_CAST_BACK = 0x29b;
  /**
   * Used for the system prompt that turns Bluetooth on, so its answer arrives in onActivityResult
   * rather than onRequestPermissionsResult.
   */
  private final int CODE_REQ_BLE_PERMISSIONS = 0x29c;
  /**
   * Null until showView runs; the Bluetooth callbacks and the result handlers all evaluate script
   * on it.
   */
  private WebView mainWebView=null;
  /**
   * Fetched lazily by HaveScreen2 on its first call.
   */
  private DisplayManager m_cDisplayMg=null;
  private AssetExtractor m_cAssetExtractor = null;
  /**
   * True while the interlude may still be running; StopInterlude clears it so the view is stopped
   * at most once.
   */
  private boolean m_bInterlude=true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("LauncherActivity.java", "onCreate()");
    m_cAssetExtractor = new AssetExtractor(this);
    // Runs before m_bFirst is read below to choose between the guide screen and the immediate
    // update check.
    m_cAssetExtractor.run();

    View decorView =getWindow().getDecorView();
    // Lays content under the status bar and keeps sticky immersive fullscreen with dark status bar
    // icons.
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    // The screen stays on while this activity is in the foreground.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

     // On a first open the update check waits for the guide's start button; otherwise it starts at
     // once.
     if (AssetExtractor.m_bFirst){
       setContentView(R.layout.guide);
       ImageButton btn_start = findViewById(R.id.startButton);
       btn_start.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           CheckUpdate();
         }
       });
     }else{
       CheckUpdate();
     } 

  }


  /**
   * Asks UpdateManager to check and runs the callback when it is done; the callback reads the
   * status left behind. Either failure status shows a dialog whose only button closes the
   * activity, so the page is never loaded in that case.
   */
  private void CheckUpdate(){
     UpdateManager.GetInstance().CheckUpdate(this,new Runnable(){
      public void run() {
         if (UpdateManager.GetInstance().GetStatus() == UpdateManager.UpdateStatus.UPDATE_FAILED){
           new AlertDialog.Builder(LauncherActivity.this).setTitle("更新失败").setMessage("更新失败，请稍后再试").setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                      LauncherActivity.this.finish();
                    }
                }).show();
         }else if (UpdateManager.GetInstance().GetStatus() == UpdateManager.UpdateStatus.CHECK_UPDATE_FAILED){
          new AlertDialog.Builder(LauncherActivity.this).setTitle("检查更新失败").setMessage("检查更新失败，请稍后再试").setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                      LauncherActivity.this.finish();
                    }
                }).show();
         }else{
           // After a CHECK_UPDATE status the asset extraction runs a second time before the page
           // is shown; other non-failure statuses go straight to showView.
           if (UpdateManager.GetInstance().GetStatus() == UpdateManager.UpdateStatus.CHECK_UPDATE)
              m_cAssetExtractor.run();
           showView();
         }
      }
     });
  }

  @Override
	protected void onDestroy(){
    // Releases the Bluetooth singleton set up by Init, whose callback refers to this activity's
    // WebView.
    BluetoothConnect.GetInstance().Destroy();
    super.onDestroy();

  }

  /**
   * Binds the Bluetooth singleton to this activity and registers one callback that turns each
   * device event into a call to a page function, with values written as JavaScript literals.
   * Called from showView before mainWebView is assigned.
   */
  private void Init(){
    BluetoothConnect.GetInstance().Init(this);
    BluetoothConnect.GetInstance().AddCallBack(new BluetoothConnectInterface(){
      public void OnBluetoothBatteryCapacity(int battery){
         mainWebView.evaluateJavascript("javascript:OnGetGlassesBattery("+battery+")",null);
      }
      public void OnBluetoothFound(String name,String address){//蓝牙设备搜索回调
          Log.d(TAG,"找到设备: "+name);
          // JSONObject.quote wraps each string in double quotes and escapes it, so a name
          // containing a quote still becomes a valid JavaScript string literal.
          mainWebView.evaluateJavascript("javascript:OnGlassesFound("+JSONObject.quote(name)+","+JSONObject.quote(address)+")",null);
      }

      @Override
      public void OnBluetoothStatusChanged(int status) {
        // status: 1 connected, 2 connect failed, 5 disconnected
        switch(status){
          case 2:
            Log.d(TAG,"连接失败");
            mainWebView.evaluateJavascript("javascript:OnConnectGlassesFailed()",null);
          break;
          case 1:
            Log.d(TAG,"连接成功");
            BluetoothDevice device=BluetoothConnect.GetInstance().GetConnectDevice();
            // Name and address come from the device the singleton reports as connected at the
            // moment of the callback.
            mainWebView.evaluateJavascript("javascript:OnConnectGlassesSuccess("+JSONObject.quote(device.getName())+","+JSONObject.quote(device.getAddress())+")",null);
          break;
          case 5:
            Log.d(TAG,"连接断开");
            mainWebView.evaluateJavascript("javascript:OnConnectGlassesDisconnect()",null);
          break;
        }
      }
      @Override
      public void OnGetGlassesStatus(int openLeft,int openRight,int extra,int uvrea){
          mainWebView.evaluateJavascript("javascript:OnGetGlassesStatus("+openLeft+","+openRight+","+extra+","+uvrea+")",null);
      }
      @Override
      public void OnGetVersion(String version){
          mainWebView.evaluateJavascript("javascript:OnGetGlassesVersion("+JSONObject.quote(version)+")",null);
      }
      @Override
      public void OnGetDistance(int distance){
          mainWebView.evaluateJavascript("javascript:OnGetDistance("+distance+")",null);
      }
      @Override
      public void OnGetMode(int status){
          mainWebView.evaluateJavascript("javascript:OnGetGlassesMode("+status+")",null);
      }
      @Override
      public void OnGetUserLogList(List<GlassesUserLog> list){
          // Builds a JavaScript array of object literals with short unquoted keys: ft far time, nt
          // near time, fd and nd average far and near distance, sc switch count, m mode. Two logs
          // give OnGetUserLogList([{ft:..},{ft:..}]); an empty list gives OnGetUserLogList([]).
          // The unquoted keys are valid as JavaScript, though not as JSON.
          StringBuilder builder_json = new StringBuilder();
          builder_json.append("javascript:OnGetUserLogList([");
          for( int i=0;i<list.size();i++ ){
            GlassesUserLog log=list.get(i);
            if( i>0 ){
              builder_json.append(",");
            }
            builder_json.append("{");
            builder_json.append("ft:");
            builder_json.append(log.m_iFarTime);
            builder_json.append(",");
            builder_json.append("nt:");
            builder_json.append(log.m_iNearTime);
            builder_json.append(",");
            builder_json.append("fd:");
            builder_json.append(log.m_i16AverageFarDistance);
            builder_json.append(",");
            builder_json.append("nd:");
            builder_json.append(log.m_i16AverageNearDistance);
            builder_json.append(",");
            builder_json.append("sc:");
            builder_json.append(log.m_i16SwitchCount);
            builder_json.append(",");
            builder_json.append("m:");
            builder_json.append(log.m_i8Mode);
            builder_json.append("}");
          }
          builder_json.append("])");
          Log.d(TAG, builder_json.toString());
          mainWebView.evaluateJavascript(builder_json.toString(),null);
      }
      @Override
      public void OnGetNowUserLog(GlassesUserLog log){
          Log.d(TAG, "OnGetNowUserLog:\n" + log.toString());
          // Uses the same short keys as the list callback, for a single log object.
          mainWebView.evaluateJavascript("javascript:OnGetNowUserLog({ft:"+log.m_iFarTime+",nt:"+log.m_iNearTime+",fd:"+log.m_i16AverageFarDistance
              +",nd:"+log.m_i16AverageNearDistance+",sc:"+log.m_i16SwitchCount+",m:"+log.m_i8Mode+"})",null);
      }
      @Override
      public void OnCalibration(GlassesCalibration calibration){
          String json = calibration.toString();
          Log.d(TAG, "OnCalibration:\n" + json);
          // Newlines are escaped so the multi-line text fits inside the single-quoted literal
          // below.
          json = json.replace("\n", "\\n");
          mainWebView.evaluateJavascript("javascript:OnCalibration('" + json + "')", null);
      }
      @Override
      public void OnReceiveData(byte[] data){

      }
      @Override
      public void OnSendData(byte[] data){
      }
    });
  }
  
  /**
   * Runs only after a non-failing update check. It swaps in the main layout, starts the interlude
   * over it, and loads the page.
   */
  private void showView(){
    Init();
    setContentView(R.layout.activity_launcher);
    Interlude inter = findViewById(R.id.interlude);
    inter.Start(null,3000);
    m_bInterlude=true;
    mainWebView = findViewById(R.id.mainWebView);
    // JavaScript must be on both for the page and for the zg bridge calls; third-party cookies are
    // also accepted for this WebView.
    mainWebView.getSettings().setJavaScriptEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView,true);
    mainWebView.loadUrl("https://www.launcher.example/app/device/index");
    // Exposes every @JavascriptInterface method of this activity to the page under the name zg.
    mainWebView.addJavascriptInterface(this,"zg");
  }

  @Override
  public void onActivityResult( int requestCode, int resultCode,Intent data){
    super.onActivityResult(requestCode,resultCode,data);

    // Returns from the cast settings and from the game activity are reported to the page without
    // checking resultCode.
    if (requestCode == CODE_CAST_BACK){
      mainWebView.evaluateJavascript("javascript:OnCastBack()",null);
    }else if (requestCode == CODE_GAME_BACK){
        mainWebView.evaluateJavascript("javascript:OnGameBack()",null);
    }else{
      // request code of the update installer
      if (requestCode==GlobalInfo.GetInstance().INSTALL_REQUEST_CODE){
          new AlertDialog.Builder(LauncherActivity.this).setTitle("安装失败").setMessage("安装失败，是否重新安装？").setPositiveButton("是", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                  UpdateManager.GetInstance().ReInstall();
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface arg0, int arg1)
              {
                LauncherActivity.this.finish();
              }
          }).show();
		} else if (requestCode == CODE_REQ_BLE_PERMISSIONS) {
			mainWebView.evaluateJavascript("javascript:OnBlePermissionBack()",null);
		}
    }
  }

  @Override
  public void onRequestPermissionsResult( int requestCode,String[] permissions,int[] grantResults){
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    // The page is told only when every requested permission was granted; a single denial returns
    // without any callback. The null check covers a result arriving before showView.
    if (requestCode == CODE_REQ_LOCATION_PERMISSIONS){
       for( int i=0;i<grantResults.length;i++){
         if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
            return;
       }
       if (mainWebView!=null)
         mainWebView.evaluateJavascript("javascript:OnLocationPermissionBack()",null);
    }
    
  }

  @Override
  public void onBackPressed(){
    // Back first walks the page history and leaves the activity only when there is none.
    if (mainWebView!=null && mainWebView.canGoBack())
        mainWebView.goBack();
    else
        super.onBackPressed();
  }

  @JavascriptInterface
  public void StopInterlude(){
     // Repeated calls from the page after the first do nothing.
     if (m_bInterlude){
       m_bInterlude=false;
       Interlude inter = findViewById(R.id.interlude);
        if (inter!=null)
          inter.Stop();
     }
  }


  /**
   * True when the display manager reports more than one display, for example the built-in screen
   * plus a cast or attached one.
   */
  @JavascriptInterface
  public boolean HaveScreen2(){
      if (m_cDisplayMg==null)
       m_cDisplayMg=(DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
      return m_cDisplayMg.getDisplays().length>1;
  }
  @JavascriptInterface
  public void GoToCast(){
    // Returning from the cast settings triggers OnCastBack through onActivityResult.
    Intent intent = new Intent(android.provider.Settings.ACTION_CAST_SETTINGS); 
    startActivityForResult(intent,CODE_CAST_BACK);
  }
  
  @JavascriptInterface
  public boolean Ping(String ip){
    return GlobalInfo.GetInstance().Ping(ip);
  }


  /**
   * This setter and the two below only store values in the GlobalInfo singleton; nothing is sent
   * or started here.
   */
  @JavascriptInterface
  public void SetMode(int mode){
    GlobalInfo.GetInstance().m_iMode=mode;
  }

  @JavascriptInterface
  public void SetSerAddr(String address,int port){
    GlobalInfo.GetInstance().m_sDisplayIP=address;
    GlobalInfo.GetInstance().m_iDisplayPort=port;
  }

  @JavascriptInterface
  public void StartAppSettings(int qid){
      GlobalInfo.GetInstance().m_iQuestionBank=qid;
  }


  /**
   * Defaults are user id 0, empty name and token, and sex 1.
   */
  @JavascriptInterface
  public void StartGame(int gid){
    StartGame3(gid,0,"","",1);
  }


  @JavascriptInterface
  public void StartGame2(int gid,int uid,String name,String token){
    StartGame3(gid,uid,name,token,1);
  }


  /**
   * Writes the game and user fields into GlobalInfo before launch, so they are in place before
   * MainActivity starts.
   */
  @JavascriptInterface
  public void StartGame3(int gid, int uid, String name, String token,int sex){
    GlobalInfo.GetInstance().m_iGameID=gid;
    GlobalInfo.GetInstance().m_iUserID=uid;
    GlobalInfo.GetInstance().m_strName=name;
    GlobalInfo.GetInstance().m_strToken=token;
	GlobalInfo.GetInstance().m_iSex=sex;

    launch();
  }


  @JavascriptInterface
  public String GetVersion(){
    return UpdateManager.GetInstance().GetVersion(this);
  }


    /**
     * Scanning and connecting only start the work here; found devices and connection changes come
     * back through the callbacks registered in Init.
     */
    @JavascriptInterface
    public boolean StartScanGlasses(String filterType){
        return BluetoothConnect.GetInstance().StartScan(filterType);
    }


    @JavascriptInterface
    public void StopScan(){
        BluetoothConnect.GetInstance().StopScan();
    }

    @JavascriptInterface
    public boolean ConnectGlasses(String address){
        return BluetoothConnect.GetInstance().Connect(address);
    }

    @JavascriptInterface
    public void DisconnectGlasses(){
      BluetoothConnect.GetInstance().Disconnect();
    }

    @JavascriptInterface
    public void FastConnectGlasses(String address){
      BluetoothConnect.GetInstance().FastConnect(address);
    }


    /**
     * Returns an empty string when nothing is connected or no device is reported, so the page
     * never receives null.
     */
    @JavascriptInterface
    public String GetConnectAddress(){
       if(!BluetoothConnect.GetInstance().IsConnectBle())
        return "";
      BluetoothDevice device=BluetoothConnect.GetInstance().GetConnectDevice();
      if (device==null)
        return "";
      return device.getAddress();
    }

    /**
     * The page's values are packed into one GlassesConfig in argument order and sent as a single
     * update; the bridge converts JavaScript numbers to the short and byte parameters.
     */
    @JavascriptInterface
    public boolean UpdateGlassesConfig(short farDistance, short measuringInterval, short continuousFarTime, short continuousNearTime, short leftTime, short rightTime, byte forceAlert1, byte forceAlert2, byte repeatRemind, byte soundEffect, byte musicVolume, byte bootUpRemind, byte farRemind, byte nearRemind){
      GlassesConfig config=new GlassesConfig(farDistance,measuringInterval,continuousFarTime,continuousNearTime,leftTime,rightTime,forceAlert1,forceAlert2,repeatRemind,soundEffect,musicVolume,bootUpRemind,farRemind,nearRemind);
      return BluetoothConnect.GetInstance().UpdateGlassesConfig(config);
    }

    @JavascriptInterface
    public boolean ChangeGlassesMode(byte mode){
        return BluetoothConnect.GetInstance().ChangeGlassesMode(mode);
    }

    /**
     * The boolean is the singleton's return value, not the mode; the mode itself arrives through
     * OnGetMode.
     */
    @JavascriptInterface
    public boolean GetGlassesMode(){
        return BluetoothConnect.GetInstance().GetGlassesMode();
    }


    @JavascriptInterface
    public boolean SetGlassesStatus(byte openLeft,byte openRight,byte extra,byte uvrea){
       return BluetoothConnect.GetInstance().SetGlassesStatus(openLeft,openRight,extra,uvrea);
    }

    @JavascriptInterface
    public boolean GetGlassesStatus(){
        // The status arrives later through OnGetGlassesStatus.
        return BluetoothConnect.GetInstance().GetGlassesStatus();
    }


    @JavascriptInterface
    public boolean GetGlassesBattery(){
        return BluetoothConnect.GetInstance().GetGlassesBattery();
    }

    @JavascriptInterface
    public boolean GetGlassesVersion(){
        return BluetoothConnect.GetInstance().GetGlassesVersion();
    }

    @JavascriptInterface
    public boolean GetGlassesDistance(){
       return BluetoothConnect.GetInstance().GetGlassesDistance();
    }

    @JavascriptInterface
    public boolean GetUserLog(){
        return BluetoothConnect.GetInstance().GetUserLog();
    }

    @JavascriptInterface
    public boolean GetNowUserLog(){
        // The current log arrives later through OnGetNowUserLog.
        return BluetoothConnect.GetInstance().GetNowUserLog();
    }

    @JavascriptInterface
    public boolean PlaySound(byte sound){
        return BluetoothConnect.GetInstance().PlaySound(sound);
    }

    @JavascriptInterface
    public boolean Calibration(){
        return BluetoothConnect.GetInstance().Calibration();
    }

  @JavascriptInterface
  public void SyncCookies(){
    // Writes cookies held in memory to persistent storage.
    CookieManager.getInstance().flush();
  }

  /**
   * Asks for coarse and fine location together; the answer is handled in
   * onRequestPermissionsResult.
   */
  @JavascriptInterface
  public void RequestLocationPermission(){
    String[]perms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
    requestPermissions(perms,CODE_REQ_LOCATION_PERMISSIONS);
  }

  @JavascriptInterface
  public boolean CheckLocationPermission(){
    // True only when both location permissions are held.
    return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    
  }

  @JavascriptInterface
  public void RequestBlePermission(){
    // Shows the system prompt that turns Bluetooth on; this is not a runtime permission request.
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    startActivityForResult(intent,CODE_REQ_BLE_PERMISSIONS);
  
  }

  
  @JavascriptInterface
  public boolean CheckBlePermission(){
     BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
     BluetoothAdapter adapter = manager.getAdapter();
     // False when the device has no Bluetooth adapter or the adapter is off.
     return adapter != null && adapter.isEnabled();
  }

  @JavascriptInterface
  public boolean IsFirstOpen(){
    // Same flag that chose the guide screen in onCreate.
    return AssetExtractor.m_bFirst;
  }

  @JavascriptInterface
  public void Finish(){
    // Lets the page close the launcher, which then runs onDestroy and tears down Bluetooth.
    finish();
  }



  /**
   * Starts MainActivity with a fixed argument extra; its return is reported to the page as
   * OnGameBack.
   */
  private void launch(){
    Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("argument", "ZhunGua");
		startActivityForResult(intent, CODE_GAME_BACK);
  } 
  
}
