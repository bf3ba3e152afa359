/*
 * Runs a self-update check at launch. CheckUpdate swaps the activity to the update layout, reads
 * the installed version from version.py under the app's data directory and posts it to the server
 * asynchronously. The reply either finishes at once or calls StartUpdate, which picks a versioned
 * zip resource package or a full launcher APK and hands off to downLoadFile. downLoadFile streams
 * the file into the app's files directory, then installs the APK or unpacks the zip in place,
 * reporting progress through the shared UpdateView. Most finishing paths pass the caller's
 * callback to UpdateView.Back, and m_eStatus records the outcome.
 */
package io.altevik.launcher;

import android.app.Activity;

import io.welnerix.GlobalInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UpdateManager {
    /**
     * Created lazily by GetInstance; all the update state below lives on this one shared instance,
     * so it carries over between calls.
     */
    private static UpdateManager m_cInstance = null;

    private String m_sRegion = "";
    private String m_sBucket = "";

    private Activity m_cActivity = null;

    /**
     * Set from the server's is_apk flag and switched to true when the zip package is missing.
     * Together with m_sFileName and m_sFileExtension it decides the download URL, the saved path,
     * and whether the finished file is installed or unzipped.
     */
    private boolean m_bIsApk = false;
    private String m_sFileExtension = "";
    private String m_sFileName = "";

    /**
     * Sequence recorded in m_eStatus: CHECK_UPDATE while the server is queried, then NEED_UPDATE,
     * NEED_NOT_UPDATE or CHECK_UPDATE_FAILED, then UPDATING during the download, then
     * UPDATE_SUCCESS after a zip is unpacked or UPDATE_FAILED.
     */
    public enum UpdateStatus {
        NONE,
        CHECK_UPDATE,
        NEED_UPDATE,
        NEED_NOT_UPDATE,
        CHECK_UPDATE_FAILED,
        UPDATING,
        UPDATE_FAILED,
        UPDATE_SUCCESS
    }

    private UpdateStatus m_eStatus = UpdateStatus.NONE;

    /**
     * m_sVersion is the installed version read by GetVersion; m_sNewVersion is the server's
     * new_version and names the zip to fetch.
     */
    private String m_sVersion = "";
    private String m_sNewVersion = "";

    private UpdateView m_cUpdateView = null;

    public static UpdateManager GetInstance() {
        if (m_cInstance == null) {
            m_cInstance = new UpdateManager();
        }

        return m_cInstance;
    }

    public UpdateStatus GetStatus() {
        return this.m_eStatus;
    }

    /**
     * Reads only the first line of version.py and returns the text between its first pair of
     * single quotes. For example, the line VERSION = '1.2.3' splits into "VERSION = ", "1.2.3" and
     * "", which yields 1.2.3. A file that cannot be read yields an empty string.
     */
    public String GetVersion(Activity activity) {
        String sFileName = activity.getApplicationInfo().dataDir + "/files/CoreData/Python/version.py";
        try {
            BufferedReader cBr = new BufferedReader(new FileReader(new File(sFileName)));
            String sLine = cBr.readLine();
            cBr.close();
            String[] aSplit = sLine.split("'");
            return aSplit[1];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Blocking GET of the version endpoint. It returns the data string only when there is no
     * transport error and the JSON code is 0; otherwise it returns an empty string.
     */
    public String GetNewVersion() {
        HttpUtil.HttpReturn cRet = HttpUtil.GetInstance().HttpGet("version");
        if (!"".equals(cRet.m_sError)) {
            return "";
        }
        try {
            if (0 == cRet.m_cRes.getInt("code")) {
                return cRet.m_cRes.getString("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Binds the activity whose data directory and UpdateView every later step uses, so it must run
     * before StartUpdate, downLoadFile or ReInstall.
     */
    public void CheckUpdate(Activity activity, final Runnable onUpdateFinish) {
        this.m_eStatus = UpdateStatus.CHECK_UPDATE;

        this.m_cActivity = activity;
        this.m_cActivity.setContentView(R.layout.update);

        m_cUpdateView = this.m_cActivity.findViewById(R.id.dottedLineProgressBar);
        m_cUpdateView.SetText("正在检查更新");
        m_sVersion = GetVersion(this.m_cActivity);
        // Removes files an earlier run may have left behind: a downloaded launcher APK, and a zip
        // named after the currently installed version.
        File fApk = new File(this.m_cActivity.getApplicationInfo().dataDir + "/files/launcher.apk");
        if (fApk.exists()) {
            fApk.delete();
        }
        File fZip = new File(this.m_cActivity.getApplicationInfo().dataDir + "/files/zhungua-" + m_sVersion + ".zip");
        if (fZip.exists()) {
            fZip.delete();
        }
        JSONObject cJson = new JSONObject();
        try {
            cJson.put("version", m_sVersion);
        } catch (Exception e) {
            e.printStackTrace();
            this.m_eStatus = UpdateStatus.CHECK_UPDATE_FAILED;
            onUpdateFinish.run();
            return;
        }

        // The reply is read as code plus data holding new_version, need_update and is_apk. A
        // non-zero code, a transport error or a missing field counts as a failed check, and the
        // caller still continues through Back.
        HttpUtil.GetInstance().HttpPostAsy(new HttpUtil.HttpCallBack() {
            @Override
            public void HttpRes(HttpUtil.HttpReturn cRet) {
                try {
                    if ("".equals(cRet.m_sError) && 0 == cRet.m_cRes.getInt("code")) {
                        JSONObject cData = cRet.m_cRes.getJSONObject("data");
                        m_sNewVersion = cData.getString("new_version");
                        boolean bNeed = cData.getBoolean("need_update");
                        m_bIsApk = cData.getBoolean("is_apk");
                        if (bNeed) {
                            m_eStatus = UpdateStatus.NEED_UPDATE;
                            StartUpdate(onUpdateFinish);
                        } else {
                            m_eStatus = UpdateStatus.NEED_NOT_UPDATE;
                            m_cUpdateView.Back(onUpdateFinish);
                        }
                    } else {
                        m_eStatus = UpdateStatus.CHECK_UPDATE_FAILED;
                        m_cUpdateView.Back(onUpdateFinish);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    m_eStatus = UpdateStatus.CHECK_UPDATE_FAILED;
                    m_cUpdateView.Back(onUpdateFinish);
                }
            }
        }, "check_update", cJson);
    }

    /**
     * Shows bytes as megabytes and the fraction as arc progress. For example, 5242880 of 10485760
     * bytes gives 5.00M/10.00M and 0.5, which UpdateView turns into a 180 degree arc. Both
     * download and unzip progress go through here.
     */
    private void UpdateDownProgressText(long lSize, long lTotalSize) {
        float fSize = (float) lSize;
        float fTotalSize = (float) lTotalSize;
        this.m_cUpdateView.SetText(String.format("%.2fM/%.2fM", fSize / 1024 / 1024, fTotalSize / 1024 / 1024));
        this.m_cUpdateView.SetProgress(fSize / fTotalSize);
    }

    /**
     * Builds the local path dataDir/files/<name><extension>, such as files/zhungua-<new
     * version>.zip or files/launcher.apk. It is only meaningful after StartUpdate has set the name
     * and extension.
     */
    private String GetSavedFileName() {
        return this.m_cActivity.getApplicationInfo().dataDir + "/files/" + this.m_sFileName + this.m_sFileExtension;
    }

    /**
     * Uses the same name and extension as GetSavedFileName, so the remote file and the local file
     * always correspond.
     */
    private String GetDownloadUrl() {
        return "https://cdn.update.example/" + this.m_sFileName + this.m_sFileExtension;
    }

    /**
     * Installs again whatever file the last update saved. It relies on m_cActivity and on the file
     * name set by an earlier CheckUpdate and StartUpdate.
     */
    public void ReInstall() {
        GlobalInfo.GetInstance().InstallAPK(this.GetSavedFileName(), this.m_cActivity);
    }

    /**
     * Downloads the chosen file and finishes the update. On HTTP 404, a zip request falls back to
     * the full APK by recursing, while a 404 for the APK itself fails. Any exception closes the
     * open streams, marks UPDATE_FAILED and calls Back.
     */
    protected void downLoadFile(Runnable onUpdateFinish) {
        File cFile = new File(GetSavedFileName());
        FileOutputStream cOutput = null;
        InputStream cInput = null;
        try {
            URL cUrl = new URL(GetDownloadUrl());
            HttpsURLConnection cHttpConn = (HttpsURLConnection)cUrl.openConnection();
            cHttpConn.connect();
            if (cHttpConn.getResponseCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                // 找不到资源包时改为下载完整安装包
                if (this.m_bIsApk) {
                    this.m_eStatus = UpdateStatus.UPDATE_FAILED;
                    this.m_cUpdateView.Back(onUpdateFinish);
                } else {
                    // Setting m_bIsApk before recursing makes the nested call take the failing
                    // branch on a second 404, so the fallback happens at most once.
                    this.m_bIsApk = true;
                    this.m_sFileExtension = ".apk";
                    this.m_sFileName = "launcher";
                    this.downLoadFile(onUpdateFinish);
                }
            } else {
                cInput = cHttpConn.getInputStream();
                cOutput = new FileOutputStream(cFile);
                byte[] aBuffer = new byte[1024 * 10];
                int iReadLen = 0;
                long lSize = 0;
                // -1: the server gave no length, so the download runs to the end of the stream.
                long lTotalSize = cHttpConn.getContentLength();
                // Stops when the announced length is reached, or when read returns -1 at the end
                // of the stream or 0.
                while ((lSize < lTotalSize || lTotalSize < 0) && cInput != null) {
                    iReadLen = cInput.read(aBuffer);
                    if (iReadLen > 0){
                        cOutput.write(aBuffer, 0, iReadLen);
                        lSize += iReadLen;
                        UpdateDownProgressText(lSize, lTotalSize);
                    } else {
                        break;
                    }
                }
                cOutput.close();
                // A short read against a known length counts as a failed download. With an unknown
                // length, whatever arrived is accepted.
                if (lSize == lTotalSize || lTotalSize < 0) {
                    if (this.m_bIsApk) {
                        this.m_cUpdateView.SetProgress(1.0f);
                        this.m_cUpdateView.SetText("开始安装");
                        GlobalInfo.GetInstance().InstallAPK(this.GetSavedFileName(), this.m_cActivity);
                    } else {
                        String sfilesDir = this.m_cActivity.getApplicationInfo().dataDir + "/files/";
                        FileInputStream gbkFileIn = null;
                        ZipInputStream gbkIn = null;
                        try {
                            // 先遍历一次压缩包，统计解压总大小
                            gbkFileIn = new FileInputStream(GetSavedFileName());
                            // Entry names are decoded as GBK, so archives whose names were written
                            // in that charset list correctly.
                            gbkIn = new ZipInputStream(new BufferedInputStream(gbkFileIn), Charset.forName("GBK"));
                            long lUnzipTotalSize = 0;
                            ZipEntry ze = null;
                            while ((ze = gbkIn.getNextEntry()) != null) {
                                lUnzipTotalSize += ze.getSize();
                            }
                            gbkIn.close();
                            gbkFileIn.close();
                            // A ZipInputStream cannot rewind, so the archive is reopened for the
                            // second pass, which actually writes the files.
                            gbkFileIn = new FileInputStream(GetSavedFileName());
                            gbkIn = new ZipInputStream(new BufferedInputStream(gbkFileIn), Charset.forName("GBK"));
                            ze = null;
                            byte[] buffer = new byte[1024 * 4];
                            long lUnzipSize = 0;
                            // Every entry must resolve, after canonicalisation, inside the files
                            // directory. An entry such as ../x resolves outside it, and the
                            // IOException thrown ends extraction as UPDATE_FAILED; entries already
                            // written stay in place.
                            String sCanonicalDir = new File(sfilesDir).getCanonicalPath() + File.separator;
                            while ((ze = gbkIn.getNextEntry()) != null) {
                                String szName = ze.getName();

                                File file = new File(sfilesDir + szName);
                                String sCanonicalPath = file.getCanonicalPath();
                                if (!sCanonicalPath.startsWith(sCanonicalDir)
                                        && !(sCanonicalPath + File.separator).equals(sCanonicalDir)) {
                                    throw new IOException("Zip entry outside target directory: " + szName);
                                }
                                if (ze.isDirectory()) {
                                    if (!file.exists()){
                                        file.mkdirs();
                                    }
                                } else {
                                    // Creates parent folders when no directory entry came first.
                                    // Existing files are overwritten, because FileOutputStream
                                    // truncates.
                                    File folder = new File(file.getParent());
                                    if (!folder.exists()){
                                        folder.mkdirs();
                                    }

                                    cOutput = new FileOutputStream(file);
                                    BufferedOutputStream bos = new BufferedOutputStream(cOutput, 1024 * 4);
                                    int read = 0;
                                    // read returns -1 at the end of the current entry, not of the
                                    // archive, so each file receives only its own bytes.
                                    while ((read = gbkIn.read(buffer, 0, buffer.length)) != -1) {
                                        bos.write(buffer, 0, read);
                                        lUnzipSize += read;
                                        UpdateDownProgressText(lUnzipSize,  lUnzipTotalSize);
                                    }

                                    bos.flush();
                                    bos.close();
                                    cOutput.close();
                                }
                            }
                            gbkIn.close();
                            gbkFileIn.close();
                            this.m_eStatus = UpdateStatus.UPDATE_SUCCESS;

                            // The zip is deleted only after a complete extraction; if extraction
                            // fails, it stays on disk.
                            File cFileZip = new File(GetSavedFileName());
                            if (cFileZip.exists()) {
                                cFileZip.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (null != gbkIn) {
                                try {
                                    gbkIn.close();
                                    gbkFileIn.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            this.m_eStatus = UpdateStatus.UPDATE_FAILED;
                        }
                    }
                    // Reached after both the install and the unzip branch. In the APK branch the
                    // status stays at UPDATING.
                    this.m_cUpdateView.Back(onUpdateFinish);
                } else {
                    this.m_eStatus = UpdateStatus.UPDATE_FAILED;
                    this.m_cUpdateView.Back(onUpdateFinish);
                }
                cOutput.close();
                cInput.close();
            }
            cHttpConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (null != cOutput) {
                    cOutput.close();
                }
                if (null != cInput) {
                    cInput.close();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            this.m_eStatus = UpdateStatus.UPDATE_FAILED;
            this.m_cUpdateView.Back(onUpdateFinish);
        }
    }

    /**
     * Chooses what to fetch: a zip named zhungua-<new version> for a resource update, or
     * launcher.apk when the server asks for a full install. The name and extension stay in fields
     * for downLoadFile, GetSavedFileName and ReInstall.
     */
    private void StartUpdate(final Runnable onUpdateFinish) {
        this.m_cUpdateView.SetText("正在更新");
        this.m_eStatus = UpdateStatus.UPDATING;

        this.m_sFileName = "zhungua-" + m_sNewVersion;
        if (this.m_bIsApk) {
            this.m_sFileName = "launcher";
            this.m_sFileExtension = ".apk";
        } else {
            this.m_sFileExtension = ".zip";
        }
        downLoadFile(onUpdateFinish);
    }
}
