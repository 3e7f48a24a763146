package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import kr.velrovio.tools.BKTools;

/**
 * A web page (GET, or POST when postData is given) with the BKJavaInterface bridge of
 * BKTools.initWebview. The top header holds a back button.
 */
public class BKWebViewFragment extends Fragment {
    public boolean bShowTopHeader = true;
    public WebView mWebView = null;
    String strURL;
    String strPostData;

    public BKWebViewFragment(String url, String postData) {
        strURL = url;
        strPostData = postData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview_main, container, false);
        view.findViewById(R.id.layWebHeader).setVisibility(bShowTopHeader ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnWebBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        mWebView = view.findViewById(R.id.webview);
        BKTools.initWebview(mWebView);
        if (strPostData != null && strPostData.length() > 0) {
            mWebView.postUrl(strURL, strPostData.getBytes());
        } else {
            mWebView.loadUrl(strURL);
        }
        return view;
    }
}
