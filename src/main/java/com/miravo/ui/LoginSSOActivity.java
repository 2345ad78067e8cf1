/*
 * Hosts a single sign-on login page in a WebView and turns the page's answer into navigation.
 * onCreate reads the stored login URL before initView, which reads intent and preference values
 * and calls clearCookie. clearCookie keeps only cookies containing the target key and then calls
 * initWebView, which configures the WebView and loads the page. Each overridden navigation
 * installs the chrome client through initJs, whose onJsAlert parses a login result from alerts on
 * the login origin and either opens SetConnActivity or restarts this activity. Each finished
 * login-page load runs fitH5Viewport, and a static flag with a handler makes two back presses
 * close the screen.
 */
package com.miravo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miravo.application.MappApplication;
import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.DateUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.vo.LoginBean;

import java.util.Locale;

public class LoginSSOActivity extends BaseActivity {

    /**
     * Clears isExit when the delayed message sent by exit() arrives, which closes the two-second
     * window in which a second back press finishes the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    /**
     * Static, so the flag is shared by every instance of this activity, not kept per screen.
     */
    private static boolean isExit;
    private WebView mWebView;
    private ProgressBar bar;
    /**
     * Replaced in onCreate by the stored loginurl value, which is the base for cookie pruning, the
     * page-finished prefix check and the origin check on alerts.
     */
    private String url = "https://c2.yonyoucloud.com/iuap-ipaas-base/nativeapp/login?appCode=YOUR_APP_CODE&appKey=YOUR_APP_KEY";
    int loginOut;
    boolean isChecked;
    /**
     * Name fragment of the only cookies that clearCookie writes back after session cookies are
     * removed.
     */
    private static final String TARGET_COOKIE_KEY = "acw_tc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pfxx.initPfxx(this, true);
        // Portrait is locked only for this one stored tenant id; other tenants keep the default
        // orientation.
        if ("bj3py1go".equals(SharedPreferenceUtil.getStringData("tenantId"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must run before initView, because clearCookie and initWebView both read url.
        url = SharedPreferenceUtil.getStringData("loginurl");
        initView();
        verifyStoragePermissions(this);

    }

    @Override
    public void onBoClick(View view) {

    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_login;
    }

    /**
     * 初始化布局
     */
    public void initView() {
        mWebView = findViewById(R.id.web);
        bar = findViewById(R.id.pb);
        Button backbtn = findViewById(R.id.btn_titleBack);
        Button scanbtn = findViewById(R.id.btn_titlescan);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.title_login));
        backbtn.setVisibility(View.GONE);
        scanbtn.setVisibility(View.GONE);

        Pfxx.dbizDate = DateUtil.getLocalDate();//更新登陆时业务日期
        Intent intent = getIntent();
        loginOut = intent.getIntExtra("loginOut", 0);
        isChecked = SharedPreferenceUtil.getBooleanData("isChecked");

        // clearCookie ends by calling initWebView, so the page is requested only after the cookies
        // have been pruned.
        clearCookie();
    }

    public void clearCookie() {


        CookieManager cookieManager = CookieManager.getInstance();
        try {
            // The cookies come back as one string of name=value pairs separated by semicolons, or
            // as null when the URL has none.
            String strCookies = cookieManager.getCookie(url);
            if (strCookies != null) {
                String[] cookies = strCookies.split(";");
                // 清除会话Cookie
                cookieManager.removeSessionCookie();
                // 遍历所有现有的Cookie
                for (String cookie : cookies) {
                    // contains matches the key anywhere in the pair, value included, and each
                    // matching pair is set again for the login URL.
                    if (cookie.contains(TARGET_COOKIE_KEY)) {
                        // 将目标Cookie重新设置
                        cookieManager.setCookie(url, cookie);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error handling cookies: " + e.getMessage());
        }
        // Flushes the cookie changes before the page is requested.
        CookieSyncManager.getInstance().sync();
        initWebView();
    }


    private void initWebView() {
        final WebSettings settings = mWebView.getSettings();
        settings.setLoadWithOverviewMode(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With no cache, each load fetches the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript must be on for the callAndroid call, the fit script and the alert that
        // carries the login result.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(false);
        settings.setBuiltInZoomControls(false);
        // 宽viewport + 禁用缩放控件 + 默认排版 + 固定文字缩放
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setTextZoom(100);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Sets the chrome client and calls the page's callAndroid script, so progress and
                // alert handling exist only once a navigation has passed through here.
                initJs();
                // The assignments below change the url parameter, which shadows the field, so the
                // stored login URL keeps its value.
                String lang =
                        Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();
                // The locale is added as a query parameter, once. zh-TW or a Hant script gets zh_TW.
                // Other Chinese gets none.
                if ("en".equals(lang)) {
                    url = LoginActivity.withLocale(url, "en_US");
                } else if ("zh".equals(lang)) {
                    String languageTag = Locale.getDefault().toLanguageTag();
                    if ("TW".equals(country) || languageTag.contains("Hant")) {
                        // 繁体中文适配逻辑
                        url = LoginActivity.withLocale(url, "zh_TW");
                    }
                }
                // Returning true after loading the rewritten address keeps the WebView from also
                // loading the original one.
                mWebView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                // 登录页加载完成后调整视口，并在延迟后再调整两次
                if (url != null && url.startsWith(LoginSSOActivity.this.url)) {
                    fitH5Viewport(view);
                    int[] delays = new int[]{800, 2500};
                    for (int d : delays) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fitH5Viewport(view);
                            }
                        }, d);
                    }
                }
            }

        });
        mWebView.loadUrl(url);
    }

    /**
     * 调用页面脚本，并处理加载进度和页面 alert 返回的登录结果
     */
    private void initJs() {
        mWebView.loadUrl("javascript:callAndroid()");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; a lower value shows it again if it is hidden and sets its
                // position, so each new load reuses the same bar.
                if (newProgress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts from a different scheme, host or port are dismissed with no dialog and
                // are never parsed.
                if (!isLoginOrigin(url)) {
                    result.cancel();
                    return true;
                }
                // An alert that is no LoginBean JSON (a hint, or empty) is shown by the WebView as
                // usual.
                LoginBean bean;
                try {
                    // Gson returns null for empty input, and malformed JSON throws; both cases
                    // fall through to the ordinary alert.
                    bean = new Gson().fromJson(message, LoginBean.class);
                } catch (JsonParseException e) {
                    bean = null;
                }
                if (bean == null) {
                    return super.onJsAlert(view, url, message, result);
                }
                // A code of 0 with at least one tenant means login succeeded and opens
                // SetConnActivity. Code 0 without tenants shows its own message, any other code the
                // server's; both start a fresh instance of this activity.
                if (bean.getCode() == 0 && bean.getData().getTenantList().size() >= 1) {
                    // Marks the session as logged in before SetConnActivity starts; this activity
                    // then finishes.
                    Pfxx.setIs_login(true);
                    Intent intent = new Intent(LoginSSOActivity.this, SetConnActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (bean.getCode() == 0 && bean.getData().getTenantList().size() == 0) {
                        Toast.makeText(LoginSSOActivity.this,
                                getResources().getString(R.string.msg_gyhbzrhyktytmdzhx),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginSSOActivity.this, bean.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // Any other answer starts a new instance of this activity, so the page loads
                    // again and cookies are pruned again.
                    Intent intent = new Intent(LoginSSOActivity.this, LoginSSOActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Cancelling the result and returning true means no native alert dialog is shown
                // for a login answer.
                result.cancel();
                return true;
            }
        });
    }


    private boolean isLoginOrigin(String pageUrl) {
        // A null page URL or a null login URL counts as a foreign origin.
        if (pageUrl == null || url == null) return false;
        Uri page = Uri.parse(pageUrl);
        Uri login = Uri.parse(url);
        // getPort returns -1 when no port is written, so an explicit :443 on one side and no port
        // on the other do not match.
        return login.getHost() != null && login.getHost().equalsIgnoreCase(page.getHost())
                && login.getScheme() != null && login.getScheme().equalsIgnoreCase(page.getScheme())
                && login.getPort() == page.getPort();
    }

    /**
     * 调整登录页 H5 视口：登录框 left 归零，横向滚动清零，内容比视口宽时整页等比缩小。
     * 先记录 java 侧的 WebView 宽度、缩放和屏幕参数，再记录 h5 侧返回的结果。
     */
    private void fitH5Viewport(WebView view) {
        if (view == null) return;
        // java 侧先取一次界面值（只读），写日志供定位
        try {
            // Only reads values; the WebView width, scale, density and screen width are logged
            // next to the script's later result.
            QLLog.e(MappApplication.getInstance(), "LoginSSOActivity",
                    "fitH5Viewport java侧: webViewW=" + view.getWidth() + ", scale=" + view.getScale()
                            + ", density=" + getResources().getDisplayMetrics().density + ", screenW="
                            + getResources().getDisplayMetrics().widthPixels);
        } catch (Exception e) {
            QLLog.e(MappApplication.getInstance(), "LoginSSOActivity",
                    "fitH5Viewport java侧取值异常:" + e.getMessage());
        }
        // The script first removes any transform it set earlier, so each run measures the unscaled
        // page, and it adds the style element and the focus listener only once, finding them again
        // by id and by a window flag. Content width is the span from the leftmost to the rightmost
        // visible box, or the viewport width if there is none. Example: viewport 360 and boxes
        // spanning -20 to 430 give width 450 and ratio 0.8, cut by 0.98 to 0.784 and applied as a
        // scale from the top-left corner. Errors return a string starting with err:.
        final String js = "(function(){try{var d=document,h=d.documentElement,b=d.body;"
                // 1) 视口宽度
                + "var vw=window.innerWidth||h.clientWidth||0;"
                // 2) 注入样式：登录框 left / margin-left 归零
                + "var st=d.getElementById('kxb-fit-login');if(!st){st=d.createElement('style');st.id='kxb-fit-login';(d.head||h).appendChild(st);}"
                + "st.textContent='#login{left:0!important;margin-left:0!important;}';"
                // 3) 输入框获得焦点时，延迟复位滚动位置
                + "if(!window.__kxbFocusFix){window.__kxbFocusFix=1;d.addEventListener('focusin',function(){setTimeout(function(){try{window.scrollTo(0,0);var c1=d.getElementById('container');if(c1){c1.scrollLeft=0;}if(b){b.scrollLeft=0;}h.scrollLeft=0;}catch(e2){}},60);},true);}"
                // 4) 横向滚动清零
                + "window.scrollTo(0,0);if(b){b.scrollLeft=0;}h.scrollLeft=0;var c0=d.getElementById('container');if(c0){c0.scrollLeft=0;}"
                // 5) 清掉 body 上的 transform
                + "if(b){b.style.transform='';b.style.transformOrigin='';}"
                // 6) 量取所有可见元素的包围盒，内容比视口宽时整页等比缩小
                + "var minL=1e9,maxR=-1e9,all=b?b.querySelectorAll('*'):[];"
                + "for(var i=0;i<all.length;i++){var el=all[i],tn=el.tagName;"
                + "if(tn==='SCRIPT'||tn==='STYLE'||tn==='META'||tn==='LINK')continue;"
                + "var r=el.getBoundingClientRect();if(r.width<=0||r.height<=0)continue;"
                + "if(r.left<minL)minL=r.left;if(r.right>maxR)maxR=r.right;}"
                + "var contentW=(maxR>minL)?(maxR-minL):vw;"
                + "var ratio=(contentW>vw&&vw>0)?(vw/contentW):1;var scaled=false;"
                + "if(ratio<1&&b){ratio=ratio*0.98;b.style.transformOrigin='0 0';b.style.transform='scale('+ratio+')';scaled=true;}"
                // 7) 返回调整后的状态 JSON，供日志记录
                + "var box=d.getElementById('login');var rb=box?box.getBoundingClientRect():null;"
                + "return JSON.stringify({vw:vw,sx:window.pageXOffset,hsl:h.scrollLeft,hasBox:!!box,"
                + "boxLeft:rb?Math.round(rb.left):-1,boxRight:rb?Math.round(rb.right):-1,"
                + "contentW:Math.round(contentW),ratio:ratio,scaled:scaled});"
                + "}catch(e){return 'err:'+e.message;}})()";
        // evaluateJavascript passes back the script's JSON string for logging; the javascript: URL
        // path runs the same script but returns nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    QLLog.e(MappApplication.getInstance(), "LoginSSOActivity", "fitH5Viewport h5侧=" + value);
                }
            });
        } else {
            view.loadUrl("javascript:" + js);
        }
    }



    /**
     * 切换语言
     *
     * @param locale
     */
    public void changeAppLanguage(Locale locale) {
        final Resources resources = getResources();//获得res资源对象
        final Configuration config = resources.getConfiguration();//获得设置对象
        final DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        // Updates the shared resource configuration in place, then recreate rebuilds the activity
        // so strings and layouts load for the new locale; Pfxx.langcode keeps only the language
        // part, such as zh for zh_TW.
        resources.updateConfiguration(config, dm);

        Pfxx.langcode = locale.getLanguage();
        //重新刷新页面
        recreate();
    }


    @Override
    protected void onStop() {
        // Finishing here means that once another activity or app covers this screen, it ends, and
        // a later return starts a new instance.
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The page is replaced with empty content and its form data, history and cache are
            // cleared before the view is detached and destroyed; the cast requires the parent to
            // be a ViewGroup.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearFormData();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for back, so the framework's own back handling never starts and
        // exit() alone decides; false reports the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * * 退出系统
     */
    private void exit() {
        // The first press sets the flag, shows a hint and schedules the handler to clear the flag
        // after 2000 ms; a second press inside that window finishes the activity.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_zayctccx),
                    Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }


    private void deleteData() {
        // The two deletes and the counter reset commit together: successTransaction marks the work
        // as successful before endTransaction closes the transaction.
        DBCrud.beginTransaction(this);

        //删除数据
        DBCrud.delete(this, "mapp_org_stockorg ");
        DBCrud.delete(this, "mapp_bd_stordoc ");
        // Resets the record count and last timestamp for idata entries 101 and 103 together with
        // the two cleared tables.
        DBCrud.execSql(this, "update mapp_datamanager set idatacount = 0,lastts='' where idata in(101,103)");
        DBCrud.successTransaction(this);
        DBCrud.endTransaction(this);

    }


    //以下是android6.0 请求写入sd卡权限的检测：

    public static void verifyStoragePermissions(Activity activity) {
        // Only the write permission is checked; when it is missing, the whole list is requested,
        // first under request code 1 and then under code 3.
        int REQUEST_EXTERNAL_STORAGE = 1;
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH
        };
        try {
            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 3);
            }
        } catch (Exception e) {
            // Any exception from the check or the request is printed and otherwise ignored, so
            // onCreate goes on.
            e.printStackTrace();
        }
    }


}
