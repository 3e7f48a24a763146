/*
 * Lets JavaScript in a WebView call onclickDownload, because the method carries
 * @JavascriptInterface. The arguments, including a price parsed to an int, are packed into a
 * BKDownloadObj. That object is then posted as message 600 to MainActivity's handler. WebView runs
 * such calls off the UI thread, so the work goes through the handler.
 */
package kr.velrovio.iclooplayer;

import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import kr.velrovio.tools.BKTools;

public class BKJavaInterface {
    public static final String TAG = BKJavaInterface.class.getSimpleName();
    private WebView mAppView;

    public BKJavaInterface(WebView appView) {
        this.mAppView = appView;
    }

    @JavascriptInterface
    public void onclickDownload(String strURL, String strName, String strPrice) {
        Message msg = Message.obtain();
        msg.what = 600;
        msg.obj = new BKDownloadObj(strURL, strName, BKTools.StringToInt(strPrice));
        MainActivity.g_main.mHandler.sendMessage(msg);
    }

    /**
     * A non-static inner class, so each instance also holds a reference to the interface that
     * created it.
     */
    public class BKDownloadObj
    {
        BKDownloadObj(String strUrl, String name, int nPrice) {
            strURL = strUrl;
            strName = name;
            this.nPrice = nPrice;
        }
        String strURL;
        String strName;
        int nPrice;
    }
}
