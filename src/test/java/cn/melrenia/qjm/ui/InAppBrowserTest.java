package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import app.news.model.NewsItem;
import b3.JsBridge;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppRedirect;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseWebViewActivity;
import cn.melrenia.qjm.ui.shop.ShopInternalBrowser;
import cn.melrenia.qjm.ui.shop.ShopWebViewFragment;
import stubserver.StubServer;

/** The in-app browser and its bridge, the shop browser, a long-press on a web image (QR codes, the big picture). */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    @Before
    public void setUp() {
        // The stub server serves the game, image and post requests the tests check for, so it runs
        // before each test.
        AppTestSupport.startServer();
    }

    /** Opens the browser the way the app's IntentRouter call does from a screen. */
    private static InternalBrowser openBrowser(String url, String title) {
        // A plain activity stands in for the screen the browser is opened from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        IntentRouter.openBrowser(from, url, title);
        // Builds the browser from the intent IntentRouter started, with the same extras a real
        // open would carry.
        InternalBrowser browser = Robolectric.buildActivity(InternalBrowser.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Gives the web fragment time to attach and load the page before the tests inspect it.
        AppTestSupport.settle(100);
        return browser;
    }

    private static ShadowWebView page(BaseWebViewActivity browser) {
        // The WebView lives in the browser's current web fragment, not in the activity's own
        // layout.
        return shadowOf(browser.getCurrentWebFragment().getWebView());
    }

    private static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails with a clear message when no dialog was shown at all.
        assertNotNull("no sheet is shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void theBrowserLoadsThePageWithTheAppsAgentAndBridgeAndHandsItTheLoginToken() {
        InternalBrowser browser = openBrowser("https://h5.newsapp.example/h5/page/activity", "活动");
        WebView web = browser.getCurrentWebFragment().getWebView();
        ShadowWebView page = shadowOf(web);
        assertEquals("https://h5.newsapp.example/h5/page/activity", page.getLastLoadedUrl());
        // With nobody logged in the page is loaded with no extra headers, so no token is sent.
        assertTrue(page.getLastAdditionalHttpHeaders().isEmpty());   // nobody logged in: no token header
        // The user agent ends in the app's own marker with its version and build.
        assertTrue(web.getSettings().getUserAgentString().endsWith("/QJMApp/4.9.6(309)"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(AppTestSupport.texts(browser.getWindow().getDecorView()).contains("活动"));

        // the page's call_native bridge opens an app screen
        ((JsBridge) page.getJavascriptInterface("call_native")).openAction("cn.melrenia.qjm.ui.About");
        AppTestSupport.settle(50);
        assertEquals(About.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // a login while the page is open reaches the page through saveToken; the next load sends the token header
        AppTestSupport.logIn(2);
        String token = AppContext.getInstance().getLoginInfo().getToken();
        // A login while the page is open is pushed into the page as a saveToken call with the new
        // token.
        assertEquals("javascript:saveToken('" + token + "')", page.getLastEvaluatedJavascript());
        browser.getCurrentWebFragment().refresh();
        // After the login, a refresh sends the token as a request header.
        assertEquals(token, page.getLastAdditionalHttpHeaders().get("token"));
    }

    @Test
    public void theHeaderMenuRefreshesAndSharesWhatThePageGivesAndBackWalksTheWebHistoryFirst() {
        InternalBrowser browser = openBrowser("https://h5.newsapp.example/h5/page/activity", null);
        ShadowWebView page = page(browser);

        browser.findViewById(R.id.head_more_menu).performClick();
        AppTestSupport.settle(50);
        AppTestSupport.click(sheet(), "刷新");
        // The sheet's refresh button reloads the WebView once.
        assertEquals(1, page.getReloadInvocations());

        browser.findViewById(R.id.head_more_menu).performClick();
        AppTestSupport.settle(50);
        AppTestSupport.click(sheet(), "分享");
        // Share asks the page for its data by evaluating qjmShareData(); the page's JSON answer
        // arrives in the callback.
        assertEquals("javascript:qjmShareData();", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(
                "{\"id\":7,\"title\":\"端午活动\",\"description\":\"报名开始\",\"url\":\"https://h5.newsapp.example/h5/page/activity\",\"image\":\"\"}");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("端午活动", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text starts with the description and a line break; the link follows after it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("报名开始\n"));
        // a page without qjmShareData() gives "null": nothing is shared
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        page.setCanGoBack(true);
        // While the page can go back, back walks the web history and keeps the browser open.
        browser.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        page.setCanGoBack(false);
        // Once the history is used up, back finishes the browser.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET request with a user gesture, enough for
        // shouldOverrideUrlLoading to decide on its URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void thePageKeepsWebLinksHandsOtherLinksToTheAppAndGetsTheFileTheUserPicks() {
        InternalBrowser browser = openBrowser("https://h5.newsapp.example/h5/page/activity", null);
        WebView web = browser.getCurrentWebFragment().getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        View loading = browser.findViewById(R.id.loading);
        client.onPageStarted(web, "https://h5.newsapp.example/h5/page/activity", null);
        // The loading view shows from page start to page finish.
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(web, "https://h5.newsapp.example/h5/page/activity");
        assertEquals(View.GONE, loading.getVisibility());

        // False keeps a web link inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://h5.newsapp.example/h5/post/2")));
        // True means the app takes over; a tel: link becomes a dial intent with the same number as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:057412345")));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:057412345", dial.getDataString());

        // <input type=file>: the picker opens (after the storage permission) and its pick goes back to the page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A one-element array lets the lambda store the callback's result, since a local variable
        // it captures must stay effectively final.
        Uri[][] picked = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> picked[0] = files, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult picker = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picked URI is passed straight back to the page's callback.
        shadowOf(browser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", picked[0][0].toString());
    }

    @Test
    public void aLinkPostPingsTheStatsEndpointAndAnArticleDoesNot() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the same post twice, once as a link post and once as an article, each through a
        // full browser start.
        for (String model : new String[]{"link", "article"}) {
            NewsItem post = NewsItem.parseNewsItem("{\"id\":50,\"post_model\":\"" + model + "\",\"title\":\"外链\",\"url\":\""
                    + StubServer.url() + "/h5/post/1\"}", NewsItem.class);
            IntentRouter.openItem(from, post);
            Robolectric.buildActivity(InternalBrowser.class, shadowOf(from).getNextStartedActivity()).setup();
            // Each pass waits long enough for any stats request to reach the server.
            AppTestSupport.settle(300);
        }
        // One request for both passes, so only the link post asked the server for the post's
        // detail.
        assertEquals(1, StubServer.requests().stream().filter(r -> r.equals("GET /api/v20210312/post/getPostDetailById/id/50")).count());
    }

    @Test
    public void aClassNameLinkOpensTheShopBrowserOnItsPage() {
        // The query names the activity class to open, and the part after #url- is the page it
        // loads.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.shop.ShopInternalBrowser#url-https://www.shop.example/h5/page/shop"));
        // The redirect starts the next screen from the application, which is why the intent is
        // read from the application's shadow.
        Robolectric.buildActivity(AppRedirect.class, link).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShopInternalBrowser.class.getName(), next.getComponent().getClassName());

        ShopInternalBrowser shop = Robolectric.buildActivity(ShopInternalBrowser.class, next).setup().get();
        AppTestSupport.settle(100);
        // The shop browser uses its own web fragment, which still gets the same call_native
        // bridge.
        assertTrue(shop.getCurrentWebFragment() instanceof ShopWebViewFragment);
        assertEquals("https://www.shop.example/h5/page/shop", page(shop).getLastLoadedUrl());
        assertTrue(page(shop).getJavascriptInterface("call_native") instanceof JsBridge);
    }

    private static byte[] qrPng(String text) {
        try {
            // The text holds non-ASCII characters, so the encoder is told to use UTF-8.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (Exception e) {
            // Turns any encoding error into a test failure, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void longPressingAWebImageFindsItsQrCodeAndATapShowsThePictureBig() {
        // serveFile puts the PNG on the stub server and returns its URL, which the page reports as
        // the long-pressed image.
        String image = StubServer.serveFile("/media/img/poster-qr.png", "image/png", qrPng("会议室 3-201"));
        InternalBrowser browser = openBrowser("https://h5.newsapp.example/h5/page/activity", "活动");
        WebView web = browser.getCurrentWebFragment().getWebView();
        // The long-press handler reads the hit-test result, so it is set to an image with the
        // served URL.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        shadowOf(web).getOnLongClickListener().onLongClick(web);   // what the WebView does on a long press
        AppTestSupport.settle(50);
        View menu = sheet();

        // the picture is downloaded from the server and its code decoded; the button acts on it (plain text: copy)
        AppTestSupport.waitFor("the QR button", () -> AppTestSupport.find(menu, "识别二维码") != null);
        assertTrue(StubServer.requests().contains("GET /media/img/poster-qr.png"));
        // The decoded content is plain text, so the button opens the copy dialog with that text.
        AppTestSupport.click(menu, "识别二维码");
        AppTestSupport.settle(50);
        // The newest dialog is now the copy dialog, not the long-press menu.
        View copy = sheet();
        assertTrue(AppTestSupport.texts(copy).containsAll(java.util.Arrays.asList("复制文本", "会议室 3-201")));

        // a tap on the picture opens it big
        ((View) menu.findViewById(R.id.im_image)).performClick();
        Intent big = shadowOf(browser).getNextStartedActivity();
        assertEquals(NewsDetailClickImage.class.getName(), big.getComponent().getClassName());
        // The viewer gets the image's own URL, the same one the long press reported.
        assertEquals(image, big.getStringExtra("img_url"));
        NewsDetailClickImage viewer = Robolectric.buildActivity(NewsDetailClickImage.class, big).setup().get();
        ImageView picture = viewer.findViewById(R.id.im_image);
        // The viewer loads the picture asynchronously, so the test polls until the image view has
        // a drawable.
        AppTestSupport.waitFor("the big picture", () -> picture.getDrawable() != null);
    }
}
