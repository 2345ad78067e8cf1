/*
 * Runs the sign-in screen: it either routes a returning user straight on or shows a web login page
 * in a WebView and takes the result from that page. On a normal start, initView reads stored
 * preferences and the cached login object. If the user is remembered and the cache and user id are
 * present, it opens MainActivity. Otherwise it restarts itself with loginOut=1, and that run
 * clears cookies, configures the WebView and loads the login page. The page reports the login
 * outcome as a JSON string through a JavaScript alert, which onJsAlert parses to store the user,
 * wipe data from a different tenant, pick the next screen and switch the app language.
 */
package com.miravo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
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
import com.miravo.util.CacheUtils;
import com.miravo.util.DateUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.vo.LoginBean;

import java.util.Locale;

/**
 * Runs in two modes chosen by the "loginOut" extra: 1 shows the web login, and any other value
 * only forwards to another activity and finishes.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Only set up with settings and clients when clearCookie runs, which happens only in the
     * loginOut==1 mode; onDestroy nulls it after destroying it.
     */
    private WebView mWebView;
     /**
      * Loading indicator driven by the WebChromeClient installed in initJs; hidden at 100 percent
      * and shown again on any lower value.
      */
     private ProgressBar bar;

    /**
     * Read once in initView from the "isChecked" preference; false makes a normal start go to the
     * web login and, after login, counts toward routing to SetConnActivity.
     */
    boolean isChecked;
    /**
     * Static, so the double-press-to-exit window survives across instances; reset to false by the
     * handler two seconds after the first back press.
     */
    private static boolean isExit;
    /**
     * Copy of the "loginOut" intent extra, defaulting to 0 when absent.
     */
    int loginOut;
    /**
     * Any message clears isExit; exit() sends message 0 with a 2000 ms delay, so the second back
     * press must come within that window.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    @Override
    public Integer getContentViewID() {
        return R.layout.activity_login;
    }

    @Override
    public void onBoClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pfxx.initPfxx runs before initView, so whatever it sets up is ready before any routing
        // decision is made.
        super.onCreate(savedInstanceState);
        //设置屏幕横竖屏状态
        Pfxx.initPfxx(this, true);
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        // One stored tenant id, compared as a literal, locks this screen to portrait; every other
        // tenant keeps the default orientation.
        if ("bj3py1go".equals(tenantId)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        }
        //登陆和退出操作
        initView();

        //运行时权限处理
        verifyStoragePermissions(this);


    }
    /**
     * Login page address; it is also the cookie domain in clearCookie, the prefix that
     * onPageFinished matches, and the origin that isLoginOrigin accepts alerts from.
     */
    private String url = "https://c1.yonyoucloud.com/iuap-ipaas-base/nativeapp/login?appCode=YOUR_APP_CODE&appKey=YOUR_APP_KEY";

    public void initView() {
        mWebView = findViewById(R.id.web);
        bar = findViewById(R.id.pb);
        Button backbtn = findViewById(R.id.btn_titleBack);
        Button scanbtn = findViewById(R.id.btn_titlescan);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.title_login));
        backbtn.setVisibility(View.GONE);
        scanbtn.setVisibility(View.GONE);
        // Business date is reset to the device's local date each time this screen starts.
        Pfxx.dbizDate = DateUtil.getLocalDate();
        loginOut = getIntent().getIntExtra("loginOut", 0);
        isChecked = SharedPreferenceUtil.getBooleanData("isChecked");
        // loginOut==1 means the web login should be shown now; every other path ends in
        // startActivity plus finish without loading a page.
        if (loginOut == 1) {
            clearCookie();
        } else {
            // These flags are written only on the forwarding path, before the decision below.
            SharedPreferenceUtil.SaveData("isflag", "N");
            SharedPreferenceUtil.SaveData("isLogin", "Y");
            // Not remembered: relaunches this activity with loginOut=1, so the user always passes
            // through the web login.
            if (isChecked == false) {
                Pfxx.setIs_login(false);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("loginOut", 1);
                startActivity(intent);
                finish();

            } else {
                // Auto-login needs both the login object cached by onJsAlert under VERSION_UPDATA
                // and a stored userId; if either is missing, the target is replaced by the
                // web-login relaunch.
                boolean cached = CacheUtils.isReadDataCache(this, CacheUtils.VERSION_UPDATA);
                String userid = SharedPreferenceUtil.getStringData("userId");
                Pfxx.setIs_login(true);
                Intent intent = new Intent(this, MainActivity.class);

                if (!cached || ValueFormat.isNull(userid)) {
                    Pfxx.setIs_login(false);
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("loginOut", 1);
                }
                startActivity(intent);
                finish();
            }
        }

    }

    public void clearCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        try {
            // Only cookies for the login URL are examined; a null result means none are stored,
            // and the method falls through to sync and initWebView.
            String saveCookie = cookieManager.getCookie(url);
            if (saveCookie == null) {
                // 目标域没有任何 Cookie，直接进入下面的逻辑
            } else {
                // The cookie header is split on ';', so each entry is one name=value pair,
                // possibly with a leading space; contains() still matches it.
                String[] cookieArrays = saveCookie.split(";");
                // Session cookies are removed first; entries whose text contains TARGET_COOKIE_KEY
                // are then written back through setCookie, so the wipe keeps them.
                cookieManager.removeSessionCookie();
                for (String cookie : cookieArrays) {
                    if (cookie.contains(TARGET_COOKIE_KEY)) {
                        cookieManager.setCookie(url, cookie);
                    }
                }
            }
        } catch (Exception e) {
            // Any cookie failure is only printed, so the WebView is still initialised and the
            // login page still loads.
            System.err.println("Error handling cookies: " + e.getMessage());
        }

        // 同步 Cookie
        CookieSyncManager.getInstance().sync();
        // 初始化 WebView 并加载 URL
        initWebView();
    }

    /**
     * Must run after the WebView is looked up in initView; it installs the WebViewClient and then
     * issues the first loadUrl.
     */
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();

        // 按宽加载，避免出现横向滚动
        webSettings.setLoadWithOverviewMode(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Wide viewport together with overview mode off keeps the page at its own width instead of
        // zooming out to fit.
        webSettings.setUseWideViewPort(true);

        // 允许 JavaScript 自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //web缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //启用JS
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);

        // 关掉 WebView 自带缩放按钮
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 固定文本缩放为 100%
        webSettings.setTextZoom(100);

        // 设置 WebViewClient，处理页面跳转和加载
        mWebView.setWebViewClient(new WebViewClient() {
            // 拦截跳转，按系统语言追加 locale 参数后重新加载
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The WebChromeClient, which handles alerts and progress, is installed here, so
                // alerts are only intercepted after the first link navigation inside the page.
                initJs();

                // English adds the query parameter locale=en_US. Chinese with country TW or a Hant
                // script tag adds locale=zh_TW, for example zh-Hant-HK. Other Chinese and all other
                // languages load the target unchanged.
                String lang = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();
                if("en".equals(lang)){
                    url = withLocale(url, "en_US");
                }else if("zh".equals(lang)){
                    String languageTag =  Locale.getDefault().toLanguageTag();
                    if("TW".equals(country) || languageTag.contains("Hant")){
                        url = withLocale(url, "zh_TW");
                    }
                }

                // Here url is the navigation target parameter, which shadows the field; returning
                // true tells the WebView the load was handled by this call.
                mWebView.loadUrl(url);
                return true;
            }

            // 登录页加载完成后适配 H5 视口，并延迟再适配两次
            @Override
            public void onPageFinished(WebView view, String url) {
                // Compares against the login URL field, so only pages whose address begins with it
                // are fitted.
                if (url != null && url.startsWith(LoginActivity.this.url)) {
                    fitH5Viewport( view);
                    // The page is fitted right away and again after 800 ms and 2500 ms, to catch
                    // layout that settles after the finish event.
                    final int[] postFitDelaysMs = new int[]{800, 2500};
                    for (final int delay : postFitDelaysMs) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fitH5Viewport(view);
                            }
                        }, delay);
                    }
                }
            }
        });
        //加载网页
        mWebView.loadUrl(url);
    }

    /**
     * Cookie name used by clearCookie to pick which cookie entries are written back.
     */
    private static final String TARGET_COOKIE_KEY = "acw_tc";

    /**
     * The address with the query parameter locale added before any fragment, unless it has one.
     */
    static String withLocale(String address, String locale) {
        Uri uri = Uri.parse(address);
        if (!uri.isHierarchical() || uri.getQueryParameter("locale") != null) {
            return address;
        }
        return uri.buildUpon().appendQueryParameter("locale", locale).build().toString();
    }

    /**
     * Accepts a page only when scheme, host and port all equal the login URL's; Uri.getPort gives
     * -1 when no port is written, so an explicit ":443" does not match an implied one.
     */
    private boolean isLoginOrigin(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri login = Uri.parse(url);
        return login.getScheme().equalsIgnoreCase(page.getScheme())
                && login.getHost().equalsIgnoreCase(page.getHost())
                && login.getPort() == page.getPort();
    }

    /**
     * 复位横向滚动，内容宽于窗口时按比例缩放 body，并记录 java 侧与 h5 侧的尺寸信息。
     */
    private void fitH5Viewport(WebView view) {
        // fitH5Viewport is called from delayed runnables, so a null view returns at once.
        if (view == null) {
            return;
        }
        // The Java-side metrics are only logged; an exception here is logged and does not stop the
        // script below from running.
        try {
            Context ctx = MappApplication.getInstance();
            String TAG = "LoginActivity";
            DisplayMetrics jdm = getResources().getDisplayMetrics();
            float jdp = jdm.density;
            int jPx = jdm.widthPixels;
            int webViewW = view.getWidth();
            float scale = view.getScale();
            QLLog.e(ctx, TAG, "fitH5Viewport java侧: webViewW=" + webViewW + ", scale=" + scale + ", density=" + jdp + ", screenW=" + jPx);
        } catch (Exception e) {
            QLLog.e(MappApplication.getInstance(), "LoginActivity", "fitH5Viewport java侧取值异常:" + e.getMessage());
        }
        // The script injects a style once (forcing #login to left 0) and installs a one-time
        // focusin handler that resets scrolling 60 ms after focus. It clears earlier body scaling,
        // then measures the left and right edges of every visible element. If content is wider
        // than the window it scales body from the top-left, for example vw 360, contentW 400 gives
        // 0.9×0.98 = 0.882. It returns a JSON summary or "err:".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("(function(){try{var d=document,h=d.documentElement,b=d.body;var vw=window.innerWidth||h.clientWidth||0;var st=d.getElementById('kxb-fit-login');if(!st){st=d.createElement('style');st.id='kxb-fit-login';(d.head||h).appendChild(st);}st.textContent='#login{left:0!important;margin-left:0!important;}';if(!window.__kxbFocusFix){window.__kxbFocusFix=1;d.addEventListener('focusin',function(){setTimeout(function(){try{window.scrollTo(0,0);var c1=d.getElementById('container');if(c1){c1.scrollLeft=0;}if(b){b.scrollLeft=0;}h.scrollLeft=0;}catch(e2){}},60);},true);}window.scrollTo(0,0);if(b){b.scrollLeft=0;}h.scrollLeft=0;var c0=d.getElementById('container');if(c0){c0.scrollLeft=0;}if(b){b.style.transform='';b.style.transformOrigin='';}var minL=1e9,maxR=-1e9,all=b?b.querySelectorAll('*'):[];for(var i=0;i<all.length;i++){var el=all[i],tn=el.tagName;if(tn==='SCRIPT'||tn==='STYLE'||tn==='META'||tn==='LINK')continue;var r=el.getBoundingClientRect();if(r.width<=0||r.height<=0)continue;if(r.left<minL)minL=r.left;if(r.right>maxR)maxR=r.right;}var contentW=(maxR>minL)?(maxR-minL):vw;var ratio=(contentW>vw&&vw>0)?(vw/contentW):1;var scaled=false;if(ratio<1&&b){ratio=ratio*0.98;b.style.transformOrigin='0 0';b.style.transform='scale('+ratio+')';scaled=true;}var box=d.getElementById('login');var rb=box?box.getBoundingClientRect():null;return JSON.stringify({vw:vw,sx:window.pageXOffset,hsl:h.scrollLeft,hasBox:!!box,boxLeft:rb?Math.round(rb.left):-1,boxRight:rb?Math.round(rb.right):-1,contentW:Math.round(contentW),ratio:ratio,scaled:scaled});}catch(e){return 'err:'+e.message;}})()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    QLLog.e(MappApplication.getInstance(), "LoginActivity", "fitH5Viewport h5侧=" + value);
                }
            });
        } else {
            // Before API 19 there is no evaluateJavascript, so the same script runs through a
            // javascript: URL and its return value is not read back.
            view.loadUrl("javascript:" + "(function(){try{var d=document,h=d.documentElement,b=d.body;var vw=window.innerWidth||h.clientWidth||0;var st=d.getElementById('kxb-fit-login');if(!st){st=d.createElement('style');st.id='kxb-fit-login';(d.head||h).appendChild(st);}st.textContent='#login{left:0!important;margin-left:0!important;}';if(!window.__kxbFocusFix){window.__kxbFocusFix=1;d.addEventListener('focusin',function(){setTimeout(function(){try{window.scrollTo(0,0);var c1=d.getElementById('container');if(c1){c1.scrollLeft=0;}if(b){b.scrollLeft=0;}h.scrollLeft=0;}catch(e2){}},60);},true);}window.scrollTo(0,0);if(b){b.scrollLeft=0;}h.scrollLeft=0;var c0=d.getElementById('container');if(c0){c0.scrollLeft=0;}if(b){b.style.transform='';b.style.transformOrigin='';}var minL=1e9,maxR=-1e9,all=b?b.querySelectorAll('*'):[];for(var i=0;i<all.length;i++){var el=all[i],tn=el.tagName;if(tn==='SCRIPT'||tn==='STYLE'||tn==='META'||tn==='LINK')continue;var r=el.getBoundingClientRect();if(r.width<=0||r.height<=0)continue;if(r.left<minL)minL=r.left;if(r.right>maxR)maxR=r.right;}var contentW=(maxR>minL)?(maxR-minL):vw;var ratio=(contentW>vw&&vw>0)?(vw/contentW):1;var scaled=false;if(ratio<1&&b){ratio=ratio*0.98;b.style.transformOrigin='0 0';b.style.transform='scale('+ratio+')';scaled=true;}var box=d.getElementById('login');var rb=box?box.getBoundingClientRect():null;return JSON.stringify({vw:vw,sx:window.pageXOffset,hsl:h.scrollLeft,hasBox:!!box,boxLeft:rb?Math.round(rb.left):-1,boxRight:rb?Math.round(rb.right):-1,contentW:Math.round(contentW),ratio:ratio,scaled:scaled});}catch(e){return 'err:'+e.message;}})()");
        }
    }

    //javascript调用
    private void initJs() {
        // Invokes the page's callAndroid function; the login page is expected to answer through
        // alert(), handled in onJsAlert below.
        mWebView.loadUrl("javascript:callAndroid()");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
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
                // Alerts from any other origin are dismissed without being parsed, so only the
                // login host can drive the login flow.
                if (!isLoginOrigin(url)) {
                    result.cancel();
                    return true;
                }

                Gson gson = new Gson();
                // The login answer is LoginBean JSON; the fields read below (code, data,
                // tenantList, userName, userId) come from it. Any other alert of the page (a
                // hint, or empty) is shown by the WebView as usual.
                LoginBean user;
                try {
                    user = gson.fromJson(message, LoginBean.class);
                } catch (JsonParseException e) {
                    user = null;
                }
                if (user == null) {
                    return super.onJsAlert(view, url, message, result);
                }
                // Success requires code 0 and at least one tenant; code 0 with an empty tenant
                // list falls to the else branch and shows a specific message.
                if (user.getCode() == 0 && user.getData().getTenantList().size() >= 1) {
                    Pfxx.setLoginUserName(user.getData().getUserName().toString());
                    // This cached object is what initView checks on the next start to decide
                    // whether auto-login can skip the web page.
                    CacheUtils.saveObject(LoginActivity.this, user, CacheUtils.VERSION_UPDATA);
                    Pfxx.setIs_login(true);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    String tenantid = SharedPreferenceUtil.getStringData("tenantId");
                    String orgId = SharedPreferenceUtil.getStringData("orgId");
                    String userid = SharedPreferenceUtil.getStringData("userId");
                    String loginuserid = user.getData().getUserId();

                    // Goes to SetConnActivity when the logged-in user differs from the stored
                    // userId, or when tenant or org is missing; otherwise the MainActivity intent
                    // stands.
                    if (!loginuserid.equals(userid) || ValueFormat.isNull(tenantid) || ValueFormat.isNull(orgId)) {
                        intent = new Intent(LoginActivity.this, SetConnActivity.class);
                        // issave becomes true if the previously stored tenant appears anywhere in
                        // the new user's tenant list.
                        String oldtenantid = SharedPreferenceUtil.getStringData("tenantId");
                        boolean issave = false;
                        for (LoginBean.DataBean.TenantListBean item : user.getData().getTenantList()
                        ) {
                            if (oldtenantid.equals(item.getTenantId())) {
                                issave = true;
                            }
                        }

                        // For this one stored tenant id, Pfxx data, the local org and warehouse
                        // tables and the tenant/org preferences are always wiped, whatever issave
                        // says.
                        if ("cjlrq53u".equals(oldtenantid)) {
                            Pfxx.cleardata();
                            deleteData();
                            SharedPreferenceUtil.getDelectData("tenantId");
                            SharedPreferenceUtil.getDelectData("orgId");
                            SharedPreferenceUtil.getDelectData("orgName");
                            SharedPreferenceUtil.getDelectData("yxyId");

                        } else if (issave == false) {//不是当前帐套下的用户需要做清除操作
                            Pfxx.cleardata();
                            deleteData();
                            SharedPreferenceUtil.getDelectData("tenantId");
                            SharedPreferenceUtil.getDelectData("orgId");
                            SharedPreferenceUtil.getDelectData("orgName");
                            SharedPreferenceUtil.getDelectData("yxyId");
                        }

                        // The old user identity and b2cflag are always reset on this path before
                        // the new identity is saved below.
                        SharedPreferenceUtil.getDelectData("userId");
                        SharedPreferenceUtil.getDelectData("userName");
                        SharedPreferenceUtil.SaveData("b2cflag", false);

                    }


                    // Saved on every successful login, so the comparison at the next login uses
                    // this user.
                    SharedPreferenceUtil.SaveData("userId", user.getData().getUserId());
                    SharedPreferenceUtil.SaveData("userName", user.getData().getUserName());

                    // The next screen is started and this one finished before the language switch
                    // runs.
                    startActivity(intent);
                    finish();

                    //按系统语言切换应用语种
                    String lang = Locale.getDefault().getLanguage();
                    String country = Locale.getDefault().getCountry();
                    // English maps to Locale.US. Other languages choose Traditional Chinese for
                    // country TW or a Hant script, and Simplified Chinese otherwise, including for
                    // non-Chinese locales.
                    if("en".equals(lang)){
                        changeAppLanguage(Locale.US);
                    }else{
                        String languageTag =  Locale.getDefault().toLanguageTag();
                        if("TW".equals(country) || languageTag.contains("Hant")){
                            changeAppLanguage(Locale.TRADITIONAL_CHINESE);
                        }else{
                            changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                        }
                    }

                } else {
                    if (user.getCode() == 0 && user.getData().getTenantList().size() == 0) {
                        Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.msg_gyhbzrhyktytmdzhx), Toast.LENGTH_SHORT).show();
                    } else {
                        // Any nonzero code shows the server's message; both failure paths then
                        // restart this activity with no loginOut extra, so a normal start runs
                        // again.
                        Toast.makeText(LoginActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                // cancel() closes the alert without a dialog; returning true tells the WebView the
                // alert was handled here.
                result.cancel();
                return true;
            }
        });

    }
    //修改语种
    public void changeAppLanguage(Locale locale) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 获得设置对象
        Configuration conf = getResources().getConfiguration();
        // Configuration.setLocale exists from API 17; older versions assign the public locale
        // field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        }else{
            conf.locale = locale;
        }
        getResources().updateConfiguration(conf, dm);
        // The language code is stored in Pfxx.langcode before the activity is recreated.
        Pfxx.langcode = locale.getLanguage();
        //刷新Activity
        recreate();
    }

    @Override
    protected void onStop() {
        // The activity finishes whenever it stops, so leaving the screen does not keep it on the
        // back stack.
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Loads an empty page and clears form data, history and cache; the view is detached
            // from its parent before destroy() and the field is nulled.
            mWebView.loadDataWithBaseURL(null, "", "text/html",
                    "utf-8", null);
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // Back never navigates inside the WebView; it only drives the two-press exit, and
            // returning false reports the key as unhandled.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // First press shows a toast and arms isExit for two seconds; a second press in that window
        // finishes the activity.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(),  getResources().getString(R.string.msg_zayctccx), Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }

    private void deleteData() {
        // Both deletes and the counter update run in one transaction; successTransaction is called
        // before endTransaction so the changes are committed together.
        DBCrud.beginTransaction(LoginActivity.this);
        DBCrud.delete(LoginActivity.this, "mapp_org_stockorg ");
        DBCrud.delete(LoginActivity.this, "mapp_bd_stordoc ");
        // Resets the counter and last timestamp for idata rows 101 and 103 only.
        DBCrud.execSql(LoginActivity.this, "update mapp_datamanager set idatacount = 0,lastts='' where idata in(101,103)");
        DBCrud.successTransaction(LoginActivity.this);
        DBCrud.endTransaction(LoginActivity.this);
    }

    //运行时权限
    public static void verifyStoragePermissions(Activity activity) {
        // Storage Permissions
        final int REQUEST_EXTERNAL_STORAGE = 1;
        // Requested as one group, but only WRITE_EXTERNAL_STORAGE is checked before asking.
        String[] PERMISSIONS_STORAGE = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA",
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.BLUETOOTH",
        };
        final int REQUEST_PHONE_STATE = 3;

        try {

            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // When write access is missing, the whole list is requested twice, with request codes
            // 1 and 3; when it is granted, nothing is requested even if others are missing.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_PHONE_STATE);
            }

        } catch (Exception e) {
            // Failures are only printed, so onCreate carries on either way.
            e.printStackTrace();
        }
    }

}
