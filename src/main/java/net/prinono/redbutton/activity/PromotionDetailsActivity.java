package net.prinono.redbutton.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows a promotion's web application for the signed-in viewer: the intent's data URL with the
 * linkID assertion of "promotion.assertion" as its SAMLAssertion parameter, titled with
 * "promotion.name".
 */
public class PromotionDetailsActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("promotion.name"));

        WebView webView = new WebView(this);
        setContentView(webView);

        String url = getIntent().getDataString();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SAMLAssertion", getIntent().getStringExtra("promotion.assertion")));
        webView.loadUrl(url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncodedUtils.format(params, "UTF-8"));
    }
}
