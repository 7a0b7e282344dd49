package com.tellazo.shoppoints.social.vkontakte;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.ParseUtils;

import java.util.Date;

/**
 * Shows the VKontakte sign-in page. When the page redirects to Config.REDIRECT_URL, the token,
 * user id and lifetime it carries are handed to VKontakteManager; a redirect without them counts
 * as a failure and the back key as a cancellation. The screen closes in every case, and the outcome
 * is handed on once it is no longer the current activity, so what follows shows on the screen below.
 */
public class AuthenticationActivity extends BaseActivity
{
    private Runnable outcome;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_authenticaion);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                String path = Uri.parse(url).getPath();
                if (path != null && path.endsWith(Config.REDIRECT_URL))
                {
                    // Loading stops so the redirect page is never shown; the URL itself carries
                    // the result.
                    view.stopLoading();
                    onRedirect(url);
                }
                else
                {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        webView.loadUrl(String.format(Config.LOGIN_FORMAT_URL, Config.APP_ID, Config.SCOPE_CLIENT,
                Config.REDIRECT_URL, Config.RESPONSE_TYPE_CLIENT));
    }

    /**
     * The result comes in the fragment, e.g. blank.html#access_token=...&expires_in=0&user_id=...,
     * or as error=... when sign-in was refused; the query is read when there is no fragment.
     */
    private void onRedirect(String url)
    {
        Uri uri = Uri.parse(url);
        // The fragment takes precedence over the query whenever it is present.
        String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
        // Parsing the parameters as a query lets getQueryParameter split and decode the values.
        Uri values = new Uri.Builder().encodedQuery(params).build();
        final String token = values.getQueryParameter("access_token");
        final String userId = values.getQueryParameter("user_id");
        String expiresIn = values.getQueryParameter("expires_in");
        if (token != null && userId != null && expiresIn != null)
        {
            // expires_in is in seconds from now
            final Date expires = new Date(System.currentTimeMillis() + ParseUtils.objToInt(expiresIn) * 1000L);
            outcome = new Runnable()
            {
                public void run()
                {
                    VKontakteManager.getInstance().onAuthenticationGranted(token, userId, expires);
                }
            };
        }
        else
        {
            outcome = new Runnable()
            {
                public void run()
                {
                    VKontakteManager.getInstance().onAuthenticationFailed();
                }
            };
        }
        // The outcome does not run here; it runs from onPause.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        outcome = new Runnable()
        {
            public void run()
            {
                VKontakteManager.getInstance().onAuthenticationCancelled();
            }
        };
        // Finishing the screen leads to onPause, where the cancellation is handed on.
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // super.onPause runs first so BaseActivity has already cleared the current activity before
        // the outcome runs.
        super.onPause();
        if (outcome != null)
        {
            outcome.run();
            // Cleared so the outcome runs only once, even if the screen pauses again.
            outcome = null;
        }
    }
}
