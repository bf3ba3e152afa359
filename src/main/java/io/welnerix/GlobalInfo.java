/*
 * Keeps app-wide state in a lazily created shared instance: mode, display address and port, game
 * and question-bank choice, and user identity. The constructor sets each field to a default. It
 * also offers two helpers. One checks reachability by running the system ping once. The other
 * hands an APK to the system installer through a FileProvider content URI.
 */
package io.welnerix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class GlobalInfo {

    private static GlobalInfo m_cInstance;

    public final int INSTALL_REQUEST_CODE = 9876;

    public int m_iMode;

    public String m_sDisplayIP;
    public int m_iDisplayPort;

    public int m_iGameID;
    public int m_iQuestionBank;

    public int m_iUserID;
    public String m_strName;
    public String m_strToken;
    public int m_iSex;

    /**
     * Creates the instance on first call and returns the same one afterwards. The constructor is
     * public, so callers that bypass this method get a separate instance.
     */
    public static GlobalInfo GetInstance()
    {
        if (m_cInstance == null)
        {
            m_cInstance = new GlobalInfo();
        }
        return m_cInstance;
    }

    public GlobalInfo()
    {
        m_iMode = 0;
        m_sDisplayIP = "";
        m_iDisplayPort = 0;
        m_iGameID = 0;
        m_iQuestionBank = 15;
        m_iUserID = 0;
        m_strName = "";
        m_strToken = "";
        m_iSex = 0;
    }


    /**
     * Returns true only when a single ping of sIP exits with status 0. Any other exit code, an IO
     * failure or an interruption gives false. The calling thread blocks until ping finishes.
     */
    public boolean Ping(String sIP){
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec("ping -c 1 " + sIP);
            if(process.waitFor()==0){
                return true;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void InstallAPK(String sFilePath, Activity cActivity){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(sFilePath);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority string must match a provider declared in the app's manifest, or
        // getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(cActivity, "altevik.fileProvider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        // The outcome is reported to cActivity's onActivityResult with request code
        // INSTALL_REQUEST_CODE.
        cActivity.startActivityForResult(intent, INSTALL_REQUEST_CODE);
    }
}
