/*
 * Shows a WebView that loads AUTH_URL and, once that page finishes, injects JavaScript that passes
 * the inner text of the page's first pre element, wrapped in html tags, to the WebContentReader
 * bridge. The bridge strips the wrapper, parses the JSON into AppleAccountInfo with Gson and
 * finishes the activity. It returns RESULT_OK with the token and full name as intent extras, or
 * RESULT_CANCELED with no intent when parsing fails or yields null. pageUrl is written by the
 * WebViewClient callbacks and read from the bridge, whose calls arrive on a different thread,
 * hence the volatile field.
 */
package com.evsafen.android.profile.social

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.evsafen.android.R
import com.evsafen.android.extensions.intent
import com.evsafen.android.extensions.setOnClickCoroutine

import timber.log.Timber

class AppleSignInActivity : AppCompatActivity() {
    // URL of the page currently shown in the WebView
    @Volatile
    private var pageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apple_sign_in)
        // A tap on the background closes the screen without setting a result, so the caller gets
        // the default RESULT_CANCELED.
        findViewById<View>(R.id.bkg).setOnClickCoroutine {
            finish()
        }

        val webView: WebView? = findViewById(R.id.webView)
        webView?.let { init(it) }
    }

    // init the webView
    private fun init(webView: WebView) {
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.webViewClient = AppleWebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(AUTH_URL)
        webView.addJavascriptInterface(WebContentReader(this), "WebContentReader")
    }

    // If action bar can,
    // navigate back when user tap home button on action bar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    inner class AppleWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageUrl = url
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            pageUrl = url
            // Only the AUTH_URL page is read; every other page, including any before a redirect
            // lands there, is left alone.
            if (url != AUTH_URL || view == null) return
            // The wrapper tags added here are exactly what cropContentFromHtml removes; if the
            // page has no pre element the script throws and handle is never called.
            view.loadUrl("javascript:WebContentReader.handle(" +
                    "'<html>'+document.getElementsByTagName('pre')" +
                    "[0].innerText+'</html>'" +
                    ");")
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            // let the WebView load every URL itself
            return false
        }
    }

    // extract the content from html page
    inner class WebContentReader(val activity: Activity) {
        @JavascriptInterface
        fun handle(html: String) {
            // Checked again because the WebView may have moved to another page before this bridge
            // call arrives.
            if (pageUrl != AUTH_URL) return
            val json = AppleSignInModule.cropContentFromHtml(html)
            val info = try {
                Gson().fromJson(json, AppleAccountInfo::class.java)
            } catch (e: JsonSyntaxException) {
                Timber.e(e)
                null
            }
            // A parsed object with no idToken still counts as RESULT_OK but carries an empty
            // token, which AppleSignInModule turns into its empty-token failure.
            val (code, intent) = if (info == null) {
                Activity.RESULT_CANCELED to null
            } else {
                val intent = intent(
                    AppleSignInModule.TOKEN to (info.idToken ?: ""),
                    AppleSignInModule.FULL_NAME to (info.user?.name?.fullName ?: "")
                )
                Activity.RESULT_OK to intent
            }
            activity.setResult(code, intent)
            activity.finish()
        }
    }

    companion object {
        const val AUTH_URL = "https://auth.example/apple-redirect.php"
    }
}
