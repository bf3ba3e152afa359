package io.altevik.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.welnerix.GlobalInfo;

/**
 * Stand-in for the game engine's activity, which LauncherActivity.launch() starts. The engine is
 * not rebuilt: this screen only shows what the game would be started with. Back returns to the
 * launcher, which hears OnGameBack.
 */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GlobalInfo cInfo = GlobalInfo.GetInstance();
    TextView cText = new TextView(this);
    cText.setText("argument: " + getIntent().getStringExtra("argument")
        + "\ngame: " + cInfo.m_iGameID + "\nuser: " + cInfo.m_iUserID + "\nname: " + cInfo.m_strName
        + "\nmode: " + cInfo.m_iMode + "\ndisplay: " + cInfo.m_sDisplayIP + ":" + cInfo.m_iDisplayPort
        + "\nquestion bank: " + cInfo.m_iQuestionBank);
    setContentView(cText);
  }
}
