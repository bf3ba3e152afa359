/*
 * Sends HTTP requests with JSON parameters to a fixed base URL and returns the status code, the
 * parsed JSON body or an error text in a HttpReturn. Every public method leads to HttpRequest,
 * which can add a timestamp and an MD5 signature, form-encodes the parameters, puts them in the
 * query for GET or in the body otherwise, and parses the whole response as one JSONObject. The
 * synchronous methods block the caller; each asynchronous variant runs the same request on a new
 * thread and passes the result to a callback on that thread. POST methods always sign; GET signs
 * only when asked.
 */
package io.altevik.launcher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HttpUtil {
    public static class HttpReturn {
        /**
         * Failures before a response arrives, such as a signing failure or a connection exception,
         * leave this at 200, so callers need m_sError or m_cRes to tell success.
         */
        public int m_iStatusCode = 200;
        public JSONObject m_cRes = null;
        public String m_sError = "";
    }

    public interface HttpCallBack {
        void HttpRes(HttpReturn cRet);
    }

    private final String m_sSignSecret = "YOUR_SIGN_SECRET";
    private final String m_sURLBase = "http://api.example/api2/";

    private static HttpUtil m_cInstance = new HttpUtil();

    public static HttpUtil GetInstance() {
        return m_cInstance;
    }

    public HttpUtil() {}

    /**
     * Gives 32 lowercase hex digits; %02x pads each byte and prints negative bytes unsigned, so
     * the byte -1 becomes "ff". Returns an empty string if the digest cannot be made.
     */
    public static String EncryptToMD5(String sParam) {
        String sRet = "";
        try {
            MessageDigest cMD = MessageDigest.getInstance("MD5");

            byte[] digest = cMD.digest(sParam.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            sRet = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRet;
    }

    private final Comparator<String> m_cKeyCmp = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            // Natural String order compares char values, so uppercase keys sort before lowercase
            // ones: "B" comes before "a".
            return o1.compareTo(o2);
        }
    };

    /**
     * For {b:2, a:1} the signed text is "a:1 | b:2 | " followed by the secret, and its MD5 is
     * returned. An empty result means a value could not be read, and HttpRequest treats it as
     * failure.
     */
    private String Sign(JSONObject cJO) {
        List<String> arr = new ArrayList<>();
        Iterator<String> iter = cJO.keys();
        while (iter.hasNext()) {
            String sKey = iter.next();
            arr.add(sKey);
        }
        arr.sort(m_cKeyCmp);

        StringBuilder cSB = new StringBuilder();
        for (String k: arr) {
            cSB.append(k).append(":");
            try {
                cSB.append(cJO.get(k));
            } catch (Exception e) {
                return "";
            }
            cSB.append(" | ");
        }
        cSB.append(m_sSignSecret);

        return EncryptToMD5(cSB.toString());
    }

    /**
     * Keys follow the JSONObject's iteration order and are not encoded; values are URL-encoded as
     * UTF-8, so {q:"x y"} becomes "q=x+y". If a value fails, its key is written with an empty
     * value.
     */
    private String ChangeParam(JSONObject cParam) {
        StringBuilder cSB = new StringBuilder();
        Iterator<String> iter = cParam.keys();
        boolean bFirst = true;
        while (iter.hasNext()) {
            String key = iter.next();
            if (bFirst) {
                bFirst = false;
            } else {
                cSB.append("&");
            }
            cSB.append(key).append("=");
            try {
                cSB.append(URLEncoder.encode(cParam.get(key).toString(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cSB.toString();
    }

    private void HttpRequestWithCallBack(String sMethod, String sURL, JSONObject cParam, boolean bSign, HttpCallBack cb) {
        HttpUtil.HttpReturn cRet = HttpRequest(sMethod, sURL, cParam, bSign);
        if (cb != null) {
            cb.HttpRes(cRet);
        }
    }

    // 同步发送HTTP请求
    private HttpUtil.HttpReturn HttpRequest(
        String sMethod,
        String sURL,
        JSONObject cParam,
        boolean bSign)
    {
        HttpUtil.HttpReturn cRet = new HttpUtil.HttpReturn();
        HttpURLConnection cConn = null;

        // A caller's object is changed in place: timestamp and sign are added to it.
        if (cParam == null) {
            cParam = new JSONObject();
        }
        try {
            if (bSign) {
                // Seconds since the epoch; the timestamp is included in the signature.
                cParam.put("timestamp", System.currentTimeMillis() / 1000);
                String sSign = Sign(cParam);
                if (sSign.equals("")) {
                    cRet.m_sError = "sign failed";
                    return cRet;
                }
                // Added after signing, so the signature does not cover its own key.
                cParam.put("sign", sSign);
            }

            // GET sends the parameters in the query; a body would turn it into a POST.
            String sParam = ChangeParam(cParam);
            boolean bGet = "GET".equals(sMethod);
            // A GET to "user" with {id:5} becomes the base URL plus "user?id=5"; with no
            // parameters no "?" is added.
            URL url = new URL(m_sURLBase + sURL + (bGet && !sParam.isEmpty() ? "?" + sParam : ""));
            cConn = (HttpURLConnection) url.openConnection();
            cConn.setDoInput(true);
            cConn.setDoOutput(!bGet);
            cConn.setRequestProperty("accept","application/json");
            cConn.setRequestMethod(sMethod);
            if (!bGet) {
                DataOutputStream dos = new DataOutputStream(cConn.getOutputStream());
                dos.writeBytes(sParam);
            }

            cRet.m_iStatusCode = cConn.getResponseCode();
            // Any status other than 200, even another 2xx, is returned as an error with the status
            // line message, and the body is not read.
            if (HttpURLConnection.HTTP_OK != cRet.m_iStatusCode) {
                cRet.m_sError = cConn.getResponseMessage();
                cConn.disconnect();
                return cRet;
            }

            InputStream is = cConn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder cSB = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined before parsing; a body that is
            // not a JSON object throws and is reported through the catch below.
            while((line = br.readLine()) != null){
                cSB.append(line);
            }

            cRet.m_cRes = new JSONObject(cSB.toString());

            cConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // The error text is the exception's toString; m_iStatusCode keeps whatever was set
            // before the failure.
            cRet.m_sError = e.toString();
            if (cConn != null) {
                cConn.disconnect();
            }
            return cRet;
        }

        return cRet;
    }

    // 同步GET接口方法
    public HttpUtil.HttpReturn HttpGet(String sURL, JSONObject cParam, boolean bSign) {
        return HttpRequest("GET", sURL, cParam, bSign);
    }

    // 同步GET接口方法
    public HttpUtil.HttpReturn HttpGet(String sURL, JSONObject cParam) {
        return HttpRequest("GET", sURL, cParam, false);
    }

    // 同步GET接口方法
    public HttpUtil.HttpReturn HttpGet(String sURL) {
        return HttpRequest("GET", sURL, null, false);
    }

    // 同步POST接口方法
    public HttpUtil.HttpReturn HttpPost(String sURL, JSONObject cParam) {
        // POST always signs, so it also adds timestamp and sign to the parameters.
        return HttpRequest("POST", sURL, cParam, true);
    }

    // 同步POST接口方法
    public HttpUtil.HttpReturn HttpPost(String sURL) {
        return HttpRequest("POST", sURL, null, true);
    }

    // 异步调用
    // 异步GET接口方法
    public void HttpGetAsy(final HttpCallBack callBack, final String url, final JSONObject data, final boolean sign) {
        // Each call starts its own thread, and the callback runs on that thread, not on the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestWithCallBack("GET", url, data, sign, callBack);
            }
        }).start();
    }

    // 异步GET接口方法
    public void HttpGetAsy(final HttpCallBack callBack, final String url, final JSONObject data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestWithCallBack("GET", url, data, false, callBack);
            }
        }).start();
    }

    // 异步GET接口方法
    public void HttpGetAsy(final HttpCallBack callBack, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestWithCallBack("GET", url, null, false, callBack);
            }
        }).start();
    }

    // 异步POST接口方法
    public void HttpPostAsy(final HttpCallBack callBack, final String url, final JSONObject data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestWithCallBack("POST", url, data, true, callBack);
            }
        }).start();
    }

    // 异步POST接口方法
    public void HttpPostAsy(final HttpCallBack callBack, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestWithCallBack("POST", url, null, true, callBack);
            }
        }).start();
    }
}
