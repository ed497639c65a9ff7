/*
 * Routes navigation requests from the UI to the right in-app page, external app or dialog, and
 * holds the toast, sharing, cropping, picking and scanning helpers those paths use. Articles enter
 * through openDetail or openItem, which pick a dedicated page by article type or fall back to the
 * article's Redirect. openAction and dispatchTarget then turn a RedirectComponent into a dial,
 * mail, URL-scheme, system-browser or explicit-class intent. Fragment pages are started by packing
 * a fragment class name, layout and header styling into extras for DefaultFragmentActivity through
 * launchPageActivity. Every method is static and the class has no fields, so login state and
 * caches come from the AppContext singleton.
 */
package cn.melrenia.qjm.common;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.About;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.LiveVideoPlayActivity;
import cn.melrenia.qjm.ui.NewWindowMain;
import cn.melrenia.qjm.ui.NewsDetailClickImage;
import cn.melrenia.qjm.ui.SearchActivity;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;
import cn.melrenia.qjm.ui.fragment.NormalDetailFooterFragment;
import cn.melrenia.qjm.ui.fragment.SpecialFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.CommentPostBottomSheetFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.user.UserLoginDialogFragment;
import cn.melrenia.qjm.ui.fragment.now.NowInfoDetailFragment;
import cn.melrenia.qjm.ui.fragment.now.NowInfoReportFragment;
import cn.melrenia.qjm.ui.fragment.now.TagContentListFragment;
import cn.melrenia.qjm.ui.fragment.qrcode.QRCodeLoginFragment;
import cn.melrenia.qjm.ui.fragment.qrcode.QRCodeUnSafeOpenFragment;

import app.article.Article;
import app.article.ArticleData;
import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ConfigNode;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import permission.PermissionHelper;
import org.quatano.imagepicker.entry.RequestConfig;
import link.redirect.LinkType;
import link.redirect.Redirect;
import link.redirect.RedirectComponent;
import model.video.LiveInfo;
import app.net.UrlBuilder;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.yalantis.ucrop.UCrop;

import java.util.Map;

import org.quatano.imagepicker.ImageSelectorActivity;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public class IntentRouter {
   /**
    * Opens an article through its Redirect when it has one, otherwise loads its link URL in the
    * internal browser; a null article does nothing. The redirect path passes no source intent, so
    * only the redirect's own params reach the target.
    */
   public static void openItem(Context context, Article article) {
       if (article != null) {
           if (article.getMedia() != null) {
               openAction(context, article.getMedia(), null);
           } else {
               openWebPage(context, article.getLinkUrl());
           }
       }
   }

   /**
    * A null redirect is ignored. dispatchTarget wraps every exception it catches as ApiException,
    * and this method prints it and shows a short toast, so a redirect that fails to dispatch does
    * not propagate an exception to the caller.
    */
   public static void openAction(Context context, Redirect media, Intent sourceIntent) {
       if (media != null) {
           try {
               dispatchTarget(context, media.getComponent(), sourceIntent);
           } catch (ApiException e1) {
               e1.printStackTrace();
               toast(context, "无法打开此内容");
           }
       }
   }

   /**
    * Chooses the launch by link type. Tel and mail read the "url" param and fall back to the
    * source intent's "url" extra only when the param is blank and that extra is not. URL-scheme
    * opens a VIEW intent that carries the source extras, system-browser hands "url" to openUrl,
    * and every other type builds an explicit intent from the component's class name. Any
    * exception, such as ClassNotFoundException or a null params map on the tel or mail branch, is
    * logged and rethrown wrapped in ApiException.
    */
   public static void dispatchTarget(Context context, RedirectComponent component, Intent sourceIntent) throws ApiException {
       try {
           if (component.getLinkType() == LinkType.SYS_TEL) {
               String phoneNumber = component.getParams().get("url");
               if (StringDateUtils.isBlankOrNull(phoneNumber) && sourceIntent != null && !StringDateUtils.isBlankOrNull(sourceIntent.getStringExtra("url"))) {
                   phoneNumber = sourceIntent.getStringExtra("url");
               }
               dialPhone(context, phoneNumber);
           } else if (component.getLinkType() == LinkType.SYS_MAIL) {
               String mail = component.getParams().get("url");
               if (StringDateUtils.isBlankOrNull(mail) && sourceIntent != null && !StringDateUtils.isBlankOrNull(sourceIntent.getStringExtra("url"))) {
                   mail = sourceIntent.getStringExtra("url");
               }
               // An empty subject makes sendMail fill in its default subject built from the app
               // name.
               sendMail(context, "", "反馈", mail);
           } else if (component.getLinkType() == LinkType.URL_SCHEMA) {
               String url = component.getParams().get("url_scheam");
               // A blank value launches nothing and raises no error.
               if (!StringDateUtils.isBlankOrNull(url)) {
                   Intent urlSchemaIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                   if (sourceIntent != null && sourceIntent.getExtras() != null) {
                       urlSchemaIntent.putExtras(sourceIntent.getExtras());
                   }
                   urlSchemaIntent.addFlags(268435456);
                   context.startActivity(urlSchemaIntent);
               }
           } else if (component.getLinkType() == LinkType.SYS_BROWSER) {
               if (component.getParams() != null) {
                   String url2 = component.getParams().get("url");
                   openUrl(context, url2);
               }
           } else {
               // The class name must resolve through Class.forName; an unknown name ends in the
               // wrapped exception from the outer catch.
               Intent realIntent = new Intent(context, Class.forName(component.getClassName()));
               if (sourceIntent != null) {
                   if (sourceIntent.getExtras() != null) {
                       realIntent.putExtras(sourceIntent.getExtras());
                   }
                   // Flags from the source intent are merged in, and its component, when set,
                   // replaces the class taken from the redirect; openWindow relies on this to open
                   // NewWindowMain for NONE and FRAGMENT links.
                   realIntent.addFlags(sourceIntent.getFlags());
                   if (sourceIntent.getComponent() != null) {
                       realIntent.setComponent(sourceIntent.getComponent());
                   }
               }
               if (component.getParams() != null) {
                   Map<String, String> params = component.getParams();
                   // Values become boolean or int extras; anything else is passed as a string without '!'.
                   for (String key : params.keySet()) {
                       String value = params.get(key);
                       if (!StringDateUtils.isBlankOrNull(value)) {
                           try {
                               // Boolean parsing ignores case and blank values are skipped
                               // entirely. Example: "TRUE" becomes boolean true, "42" becomes int
                               // 42, and "a!b" fails parseInt and becomes the string "ab". A
                               // number outside int range such as "99999999999" also fails
                               // parseInt and is stored as a string.
                               if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                                   realIntent.putExtra(key, Boolean.parseBoolean(value));
                               } else {
                                   realIntent.putExtra(key, Integer.parseInt(value));
                               }
                           } catch (Exception e2) {
                               realIntent.putExtra(key, value.replace("!", ""));
                           }
                       }
                   }
               }
               // Params are written after the source extras, so a param overrides a source extra
               // with the same key.
               context.startActivity(realIntent);
           }
       } catch (Exception ex) {
           LogUtil.e("解析参数错误：" + ex.getMessage());
           throw ApiException.wrap(ex);
       }
   }

   /**
    * Needs a logged-in user; otherwise it prompts login when the context is a FragmentActivity and
    * shows a toast. When logged in it posts the scanned token with status scanSuccess. A
    * successful reply opens the QR login authorization page with the token under "qjmlg"; the
    * expired-login code logs the user out and prompts login again; any other failure shows the
    * server's message.
    */
   public static void handleQrLogin(final Context context, final String loginText) {
       if (loginText != null && AppContext.getInstance().isLoggedIn()) {
           RequestParams params = HttpHelper.buildParams("https://h5.newsapp.example/api/v20220409/user/qrCodeLogin", null, new UrlBuilder.ParamsBuilder<>().put("lgToken", loginText).put("queryStatus", "scanSuccess"));
           x.http().post(params, new ResponseCallback<String>() {
               @Override
               public void onErr(String msg) {
                   toast(context, msg);
               }

               @Override
               public void onSucc(String bodyString, UriRequest request) {
                   // ErrorResult parses the body so success, the expired-login code and the
                   // message can be read from one object.
                   ApiResult response = ErrorResult.fromJson(bodyString);
                   if (response.isSuccess()) {
                       launchFragmentPage(context, QRCodeLoginFragment.class.getName(), "扫码登录授权页", QRCodeLoginFragment.class.getName(), BundleUtils.createStringBundle("qjmlg", loginText));
                   } else if (response.getCode() == ApiResult.ResultCode.ERR_Login_OverDate) {
                       AppContext.getInstance().logout();
                       toast(context, "登录已失效,请重新登录后重试.");
                       if (context instanceof FragmentActivity) {
                           showLoginRequired(context, ((FragmentActivity) context).getSupportFragmentManager());
                       }
                   } else {
                       toast(context, response.getMessage());
                   }
               }
           });
       } else {
           // The login prompt needs a fragment manager, so it only appears for a FragmentActivity,
           // while the toast appears for any context.
           if (context instanceof FragmentActivity) {
               showLoginRequired(context, ((FragmentActivity) context).getSupportFragmentManager());
           }
           toast(context, "您还未登录,请登录后重试.");
       }
   }

   /**
    * Instead of opening the scanned URL, shows a warning page that carries it under the fragment's
    * EXTRA_URLS key; handleScanResult sends here text containing "://" that did not pass the
    * redirect check.
    */
   public static void openUnsafeLink(Context context, final String finalScanResult) {
       launchFragmentPage(context, QRCodeUnSafeOpenFragment.class.getName(), "打开第三方页面安全提示", QRCodeUnSafeOpenFragment.class.getName(), BundleUtils.createStringBundle(QRCodeUnSafeOpenFragment.EXTRA_URLS, finalScanResult));
   }

   /**
    * Uses the full launchPageActivity form because it sets both header colors; color resources are
    * read with getString, so colors travel as strings. Appending the item id to the tag gives each
    * special page its own fragment tag.
    */
   public static void openSpecial(Context context, int itemId, String Title) {
       Bundle args = new Bundle();
       args.putInt("post_id", itemId);
       launchPageActivity(context, SpecialFragment.class.getName(), R.layout.single_page_activity, true, context.getString(R.color.normal_background), context.getString(R.color.normal_dark_button_color), true, Title, "special_detial_id" + itemId, false, args);
   }

   /**
    * Hides the header bar and uses the gray background; the title is also passed as "tag_name" so
    * the fragment can read it from its args.
    */
   public static void openTag(Context context, int itemId, String Title) {
       Bundle args = new Bundle();
       args.putInt("post_id", itemId);
       args.putString("tag_name", Title);
       launchFragmentPageColored(context, TagContentListFragment.class.getName(), false, context.getString(R.color.normal_background_gray_color), true, Title, "tag_content_list_" + itemId, args);
   }

   /**
    * Shows the login dialog with no args under a fixed tag.
    */
   public static void showUserLogin(Context context, FragmentManager manager) {
       showDialogFragment(context, manager, UserLoginDialogFragment.class, null, "userlogin_dialog_fragment");
   }

   /**
    * Checks run in a fixed order: Special, then LiveInfo instance, then Now, then Tag. The
    * LiveInfo check sits inside the non-null type check, so a live item with a null type falls
    * through to openItem. Example: a LiveInfo whose type is Special opens as a special page, not
    * as a video. Any other type or a null type ends in openItem.
    */
   public static void openDetail(Context context, Article article) {
       if (article != null) {
           ArticleData.ArticleType modelType = article.getType();
           if (modelType != null) {
               if (modelType == ArticleData.ArticleType.Special) {
                   openSpecial(context, article.getId(), article.getTitle());
                   return;
               } else if (article instanceof LiveInfo) {
                   playLiveVideo(context, String.valueOf(article.getId()));
                   return;
               } else if (modelType == ArticleData.ArticleType.Now) {
                   openNowDetail(context, article.getId(), article.getTitle());
                   return;
               } else if (modelType == ArticleData.ArticleType.Tag) {
                   openTag(context, article.getReadCount(), article.getTitle());
                   return;
               }
           }
           openItem(context, article);
       }
   }

   /**
    * A blank address does nothing. The address goes into EXTRA_EMAIL while the data is a bare
    * "mailto:", which limits the chooser to mail apps. When no app resolves, a dialog shows the
    * address for manual sending instead of calling startActivity with nothing to handle it.
    */
   public static void sendMail(Context context, String subject, String body, String address) {
       if (!StringDateUtils.isBlankOrNull(address)) {
           if (address.toLowerCase().contains("mailto:")) {
               address = address.replaceAll("mailto:", "");
           }
           Intent intent = new Intent("android.intent.action.SENDTO");
           intent.setData(Uri.parse("mailto:"));
           intent.putExtra("android.intent.extra.EMAIL", new String[]{address});
           // A blank subject is replaced by the app name and a build label in brackets.
           intent.putExtra("android.intent.extra.SUBJECT", StringDateUtils.isBlankOrNull(subject) ? "[" + context.getResources().getString(R.string.app_name) + "-4.9.6(309)]" : subject);
           intent.putExtra("android.intent.extra.TEXT", body);
           if (intent.resolveActivity(context.getPackageManager()) != null) {
               context.startActivity(Intent.createChooser(intent, "选择邮箱"));
               return;
           }
           ConfirmDialogUtils.showOptionalConfirmDialog(context, "未找到系统内的邮件客户端", "您手机上似乎没有安装邮件类App，请手动发送邮件到:" + address, null).show();
       }
   }

   public static void openAbout(Context context) {
       context.startActivity(new Intent(context, About.class));
   }

   /**
    * Shows the internal browser's top-right menu and sets no window title.
    */
   public static void openWebPage(Context context, String url) {
       openBrowser(context, url, null);
   }

   public static void openBrowser(Context context, String url, String title) {
       openBrowserWithMenu(context, url, title, true);
   }

   /**
    * Every internal-browser launch in this class ends here, passing url, showTopRightMenu and
    * windowtitle extras; title may be null.
    */
   public static void openBrowserWithMenu(Context context, String url, String title, boolean menu) {
       Intent intent = new Intent(context, InternalBrowser.class);
       intent.putExtra("url", url);
       intent.putExtra("showTopRightMenu", menu);
       intent.putExtra("windowtitle", title);
       context.startActivity(intent);
   }

   /**
    * For a node with no media or a NONE or FRAGMENT link, builds a source intent aimed at
    * NewWindowMain carrying the node and title, which dispatchTarget's default branch swaps in as
    * the component. For other link types the intent stays null and the redirect opens on its own.
    */
   public static void openWindow(Context context, ConfigNode node, String windowTitle) {
       Intent intent = null;
       if (node.getMedia() == null || node.getMedia().getLinkType() == LinkType.NONE || node.getMedia().getLinkType() == LinkType.FRAGMENT) {
           intent = new Intent();
           intent.setComponent(new ComponentName(context, NewWindowMain.class));
           intent.putExtra("_object", node);
           intent.putExtra("windowtitle", windowTitle);
       }
       openAction(context, node.getMedia(), intent);
   }

   /**
    * Changes the passed article before sharing: its URL becomes the summary image resized through
    * ImageUrlBuilder to width 160 unless the summary already points at the thumbnail service, or a
    * default share picture when the summary is blank. Its content loses &nbsp; and br tags or
    * becomes the title when blank. A null article shares nothing.
    */
   public static void shareItem(Article article, PlatformActionListener listener) {
       String siteName = AppContext.getInstance().getResources().getString(R.string.app_name);
       if (article == null) {
       } else {
           if (StringDateUtils.isBlankOrNull(article.getSummary())) {
               article.setUrl("https://www.newsapp.example/app_config/icon/share/lp/def_share_pic.png");
           } else if (!StringDateUtils.isBlankOrNull(article.getSummary())) {
               String url = article.getSummary();
               if (!url.contains("https://thumb.newsapp.example/show.do")) {
                   article.setUrl(new ImageUrlBuilder().buildUrl(url, 160, 0));
               }
           }
           if (StringDateUtils.isBlankOrNull(article.getContent())) {
               article.setContent(article.getTitle());
           } else {
               article.setContent(article.getContent().replaceAll("&nbsp;", "").replaceAll("<br>", "").replaceAll("</br>", ""));
           }
           String shareUrl = article.getShareUrl();
           // A non-null type alone is enough to replace a present shareUrl with the mini-program
           // path.
           if (StringDateUtils.isBlankOrNull(shareUrl) || article.getType() != null) {
               shareUrl = article.buildMiniProgramPath();
           }
           // Strips the "#newactivity" marker so it never appears in the shared link.
           String url2 = shareUrl.replaceAll("#newactivity", "");
           String text = article.getContent();
           // Only Now-type articles get the "此刻 | " prefix before the title.
           final String title = (article.getType() == null || article.getType() != ArticleData.ArticleType.Now) ? article.getTitle() : "此刻 | " + article.getTitle();
           LogUtil.e("分享url:" + url2 + ",模型：" + article.getType());
           ShareSDK.closeDebug();
           OnekeyShare oks = new OnekeyShare();
           oks.disableSSOWhenAuthorize();
           oks.setSilent(true);
           oks.setTitle(title);
           oks.setTitleUrl(url2);
           oks.setText(text);
           oks.setImageUrl(article.getSummary());
           oks.setUrl(url2);
           oks.setComment(siteName);
           oks.setSite(siteName);
           oks.setSiteUrl("https://h5.newsapp.example");
           final String url3 = url2;
           // Runs per platform at share time; for Sina Weibo the title and URL are cleared and the
           // link is appended to the text, so the link travels inside the post text.
           oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
               @Override
               public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                   paramsToShare.setShareType(4);
                   if ("SinaWeibo".equals(platform.getName())) {
                       paramsToShare.setTitle("");
                       paramsToShare.setText(title + "  打开阅读->" + url3);
                       paramsToShare.setUrl(null);
                   }
               }
           });
           // Without a listener the share runs with no callback set here.
           if (listener != null) {
               oks.setCallback(listener);
           }
           // The share UI is shown from the application context rather than an activity.
           oks.show(AppContext.getInstance());
       }
   }

   /**
    * Asks for the camera permission first; only when it is granted does the scanner start,
    * restricted to QR codes, with 10102 as the request code the activity receives its result
    * under. Denial only shows an explanatory toast.
    */
   public static void scanQrCode(final BaseActivity activity) {
       PermissionHelper.requestPermission(activity, new PermissionHelper.PermissionCallback() {
           @Override
           public void onDenied() {
               toastWithDuration(activity, "由于App无法获取使用摄像头的权限，所以无法扫描二维码.", 3000);
           }

           @Override
           public void onGranted() {
               ScanUtil.startScan(activity, 10102, new HmsScanAnalyzerOptions.Creator().setViewType(1).setHmsScanTypes(HmsScanBase.QRCODE_SCAN_TYPE).create());
           }
       }, "获取打开相机权限说明：打开手机摄像头,以提供您进行二维码扫描识别.", true, false, "android.permission.CAMERA");
   }

   /**
    * The key fills the search box and the flag tells SearchActivity whether to run the search
    * immediately.
    */
   public static void openSearch(Context context, String key, boolean autoSearch) {
       Intent searchIntent = new Intent(context, SearchActivity.class);
       searchIntent.putExtra("defaultKey", key);
       searchIntent.putExtra("autoExcute", autoSearch);
       context.startActivity(searchIntent);
   }

   public static void openImage(Context context, String dataUrl, String cacheKey, String extTitle, String extSummary, String sourceUrl) {
       Intent intent = new Intent(context, NewsDetailClickImage.class);
       intent.putExtra("title", dataUrl);
       intent.putExtra("img_url", cacheKey);
       context.startActivity(intent);
   }

   /**
    * Only shows a toast saying casting is unavailable, whatever the arguments.
    */
   public static void showProjectionDisabled(Context context, String name, long position, long duration, String url) {
       toast(context, "由于安全原因，投屏功能模块已经取消，请谅解.");
   }

   public static void toastResource(final Context context, final int res, final int length) {
       Toast.makeText(context, res, length).show();
   }

   public static void toast(final Context context, final String text) {
       Toast.makeText(context, text, 0).show();
   }

   public static void toastWithDuration(final Context context, final String text, int duration) {
       Toast.makeText(context, text, duration).show();
   }

   /**
    * When extArgs is given, that bundle itself is changed. The article is added only if the caller
    * has not supplied "footer_content_obj", so a caller can pass its own. The host layout must
    * contain the footer_fragment container for the attach to work.
    */
   public static void showFooter(@NonNull Context context, @NonNull FragmentManager manager, @NonNull Article article, @Nullable Bundle extArgs) {
       Bundle args = extArgs == null ? new Bundle() : extArgs;
       if (!args.containsKey("footer_content_obj")) {
           args.putSerializable("footer_content_obj", article);
       }
       BaseFragment.attachFragmentByName(context, manager, NormalDetailFooterFragment.class.getName(), "normal_detial_footer_fragment", R.id.footer_fragment, args, false);
   }

   /**
    * Starts a new thread on each call; the synchronized modifier covers only creating and starting
    * it, while the cache clearing runs outside the lock. Exceptions from clearing are printed and
    * swallowed.
    */
   public static synchronized void syncInBackground() {
       new Thread() {
           @Override
           public void run() {
               try {
                   AppContext.getInstance().clearAllCache();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }.start();
   }

   /**
    * Default crop setup: square aspect ratio, JPEG at quality 90, bottom controls hidden, grid and
    * frame shown, toolbar and status bar colored from the theme resources. startCrop applies these
    * before any caller options.
    */
   private static UCrop.Options cropOptions(Activity activity) {
       UCrop.Options uCropOptions = new UCrop.Options();
       uCropOptions.setAllowedGestures(3, 0, 3);
       uCropOptions.setHideBottomControls(true);
       uCropOptions.setShowCropGrid(true);
       uCropOptions.setShowCropFrame(true);
       uCropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);
       uCropOptions.withAspectRatio(1.0f, 1.0f);
       uCropOptions.setToolbarCancelDrawable(R.drawable.head_back);
       uCropOptions.setToolbarWidgetColor(activity.getColor(R.color.white));
       uCropOptions.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
       uCropOptions.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
       uCropOptions.setCompressionQuality(90);
       return uCropOptions;
   }

   /**
    * Copies only the extras of extIntent; its flags, action and component are not used, which is
    * how launchPageActivity hands over its extras-only intent.
    */
   public static void startActivityWithExtras(Context context, Class<? extends BaseActivity> cls, Intent extIntent) {
       Intent intent = new Intent(context, cls);
       if (extIntent != null && extIntent.getExtras() != null) {
           intent.putExtras(extIntent);
       }
       context.startActivity(intent);
   }

   /**
    * An unknown class name throws a RuntimeException wrapping ClassNotFoundException, whereas
    * dispatchTarget wraps it as ApiException.
    */
   public static void startActivityByName(Context context, String name, Bundle args) {
       Intent intent;
       try {
           intent = new Intent(context, Class.forName(name));
       } catch (ClassNotFoundException e) {
           throw new RuntimeException(e);
       }
       if (args != null) {
           intent.putExtras(args);
       }
       context.startActivity(intent);
   }

   /**
    * Creates the fragment through BaseFragment, sets the args again when they are non-null, shows
    * it under the tag and returns it so the caller can keep a reference.
    */
   public static <T extends DialogFragment> T showDialogFragment(Context context, FragmentManager manager, Class<T> cls, Bundle args, String tag) {
       T fragment = (T) BaseFragment.instantiateFragment(manager, context, cls, args);
       if (args != null) {
           fragment.setArguments(args);
       }
       fragment.show(manager, tag);
       return fragment;
   }

   /**
    * Trims the URL and fires a VIEW intent; any failure, such as a null URL throwing on trim or no
    * app handling the URI, is printed and reported by a toast instead of propagating.
    */
   public static void openUrl(final Context context, String url) {
       try {
           Uri uri = Uri.parse(url.trim());
           Intent intent = new Intent("android.intent.action.VIEW", uri);
           context.startActivity(intent);
       } catch (Exception ex) {
           ex.printStackTrace();
           toastWithDuration(context, "无法浏览此网页", 500);
       }
   }

   /**
    * The replied-to comment id goes under "reCommendId" next to the article id under "targetId".
    */
   public static void showCommentPost(Context context, FragmentManager manager, int articleId, int replyId) {
       Bundle args = new Bundle();
       args.putInt("targetId", articleId);
       args.putInt("reCommendId", replyId);
       showDialogFragment(context, manager, CommentPostBottomSheetFragment.class, args, "userlogin_dialog_fragment");
   }

   /**
    * All fragment pages pass through here. The intent carries only extras describing the page:
    * fragment class, layout, tag, args, header visibility and colors, status bar icon flag,
    * remote-theme flag and title. startActivityWithExtras copies them onto an intent for
    * DefaultFragmentActivity. Colors and title may be null.
    */
   public static void launchPageActivity(Context context, String fragmentClassName, @LayoutRes int layoutId, boolean showHeadbar, @Nullable String headbarBgColor, @Nullable String headbarForeColor, boolean lightStatusbar, @Nullable String windowTitle, String extTag, boolean disableRemoteTheme, Bundle extArgs) {
       Intent intent = new Intent();
       intent.putExtra("disable_remote_theme", disableRemoteTheme);
       intent.putExtra("activity_headbar_show", showHeadbar);
       intent.putExtra("fragment_class_name", fragmentClassName);
       intent.putExtra("activity_layout_id", layoutId);
       intent.putExtra("fragment_tag", extTag);
       intent.putExtra("fragment_args", extArgs);
       intent.putExtra("activity_headbar_bgcolor", headbarBgColor);
       intent.putExtra("activity_headbar_forecolor", headbarForeColor);
       intent.putExtra("activity_statusbar_icon_dark", lightStatusbar);
       intent.putExtra("windowtitle", windowTitle);
       startActivityWithExtras(context, DefaultFragmentActivity.class, intent);
   }

   /**
    * Shows the header bar with default colors.
    */
   public static void launchFragmentPage(Context context, String fragmentClassName, String windowTitle, String extTag, Bundle extArgs) {
       launchFragmentPageWithBar(context, fragmentClassName, true, windowTitle, extTag, extArgs);
   }

   /**
    * No header colors are passed and the status bar icon flag is false.
    */
   public static void launchFragmentPageWithBar(Context context, String fragmentClassName, boolean showBar, String windowTitle, String extTag, Bundle extArgs) {
       launchPageActivity(context, fragmentClassName, R.layout.single_page_activity, showBar, null, null, false, windowTitle, extTag, false, extArgs);
   }

   /**
    * Sets the header background but leaves the foreground color null.
    */
   public static void launchFragmentPageColored(Context context, String fragmentClassName, boolean showHeadbar, @Nullable String headbarBgColor, boolean lightStatusbar, String windowTitle, String extTag, Bundle extArgs) {
       launchPageActivity(context, fragmentClassName, R.layout.single_page_activity, showHeadbar, headbarBgColor, null, lightStatusbar, windowTitle, extTag, false, extArgs);
   }

   /**
    * Does nothing when either URI is null. The default options go on first and the caller's
    * exeOptions after them; the crop result arrives through the given launcher.
    */
   public static void startCrop(Activity activity, Uri sourceUri, Uri destUri, UCrop.Options exeOptions, ActivityResultLauncher<Intent> launcher) {
       if (sourceUri != null && destUri != null) {
           UCrop uCrop = UCrop.of(sourceUri, destUri);
           uCrop.withOptions(cropOptions(activity));
           if (exeOptions != null) {
               uCrop.withOptions(exeOptions);
           }
           launcher.launch(uCrop.getIntent(activity), ActivityOptionsCompat.makeBasic());
       }
   }

   /**
    * Passes post_id as a string, unlike the pages that pass it as an int, and starts the player by
    * class name.
    */
   public static void playLiveVideo(Context context, String id) {
       Bundle args = new Bundle();
       args.putString("post_id", id);
       startActivityByName(context, LiveVideoPlayActivity.class.getName(), args);
   }

   public static void showLoginRequired(Context context, FragmentManager manager) {
       AppContext.getInstance().loginWithOneTap(context, manager, 5000);
   }

   /**
    * Starts at page index 1 with the header hidden and the regular background; the tag includes
    * the id so each item gets its own fragment tag.
    */
   public static void openNowDetail(Context context, int id, String windowTitle) {
       Bundle args = new Bundle();
       args.putInt("post_id", id);
       args.putInt("pageStartIndex", 1);
       launchFragmentPageColored(context, NowInfoDetailFragment.class.getName(), false, context.getString(R.color.normal_background), true, windowTitle, "now_info_detail_" + id, args);
   }

   /**
    * Multi-select turns off only when maxCount is exactly 1; any other value, including 0, enables
    * it with that value as the limit. Camera and crop are always enabled, and the config travels
    * under "key_config".
    */
   public static void pickImages(Activity activity, ActivityResultLauncher<Intent> launcher, int maxCount) {
       RequestConfig selectConfig = new RequestConfig();
       selectConfig.showCamera = true;
       selectConfig.multiSelect = maxCount != 1;
       selectConfig.enableCrop = true;
       selectConfig.maxCount = maxCount;
       Intent pickPictureIntent = new Intent(activity, ImageSelectorActivity.class);
       pickPictureIntent.putExtra("key_config", selectConfig);
       launcher.launch(pickPictureIntent, ActivityOptionsCompat.makeBasic());
   }

   /**
    * Accepts only text starting with "tel:", in any case; DIAL opens the dialer pre-filled without
    * placing the call. Example: "tel:123" opens the dialer, while "123" logs and shows a format
    * error toast.
    */
   public static void dialPhone(Context context, String phoneText) {
       if (!StringDateUtils.isBlankOrNull(phoneText) && phoneText.toLowerCase().startsWith("tel:")) {
           Intent call = new Intent("android.intent.action.DIAL", Uri.parse(phoneText));
           context.startActivity(call);
           return;
       }
       LogUtil.e("格式错误.");
       toastWithDuration(context, "格式错误", 3000);
   }

   /**
    * A blank templateId becomes "0", and a post_id already in args takes precedence. The Now page
    * it opens always requires login.
    */
   public static void publishNow(Context context, String templateId, Bundle args) {
       if (args == null) {
           args = new Bundle();
       }
       if (StringDateUtils.isBlankOrNull(templateId)) {
           templateId = "0";
       }
       if (!args.containsKey("post_id")) {
           args.putString("post_id", templateId);
       }
       openPublish(context, ArticleData.ArticleType.Now, true, args);
   }

   /**
    * The login check casts the context to AppCompatActivity, so callers passing loginNeeded must
    * give one. Now opens the report fragment with defaults for window color and post_id "0" and
    * disables the remote theme; any other type, including null, opens the web submission page in
    * the internal browser.
    */
   public static void openPublish(Context context, @Nullable ArticleData.ArticleType modelType, boolean loginNeeded, Bundle args) {
       if (loginNeeded && !AppContext.getInstance().isLoggedIn()) {
           showLoginRequired(context, ((AppCompatActivity) context).getSupportFragmentManager());
           return;
       }
       Bundle args2 = args == null ? new Bundle() : args;
       if (modelType == ArticleData.ArticleType.Now) {
           if (!args2.containsKey("window_bgcolor")) {
               args2.putString("window_bgcolor", context.getString(R.color.normal_background_gray_color));
           }
           if (!args2.containsKey("post_id")) {
               args2.putString("post_id", "0");
           }
           launchPageActivity(context, NowInfoReportFragment.class.getName(), R.layout.single_page_activity, true, context.getString(R.color.normal_background_gray_color), context.getString(R.color.normal_dark_button_color), true, "发布此刻", "now_info_report__fragment", true, args2);
           return;
       }
       openBrowser(context, "https://h5.newsapp.example/#/publish/article", "我要投稿");
   }

   /**
    * Checks run in order: a "qjmlg" prefix in any case goes to QR login; a redirect whose type is
    * not NONE and that passes isTrustedLink opens through openAction; other text containing "://"
    * goes to the warning page; plain text gets a copy dialog. The dialog preview is cut at 80
    * characters plus "...", while copying puts the full text on the clipboard. Null is ignored and
    * exceptions are printed and swallowed.
    */
   private static void handleScanResult(final Activity activity, final String text) {
       if (text != null) {
           try {
               if (text.toLowerCase().startsWith("qjmlg")) {
                   handleQrLogin(activity, text);
               } else if (Redirect.parse(0, text, false).getLinkType() != LinkType.NONE && isTrustedLink(text)) {
                   openAction(activity, Redirect.parse(0, text, false), null);
               } else if (text.contains("://")) {
                   openUnsafeLink(activity, text);
               } else {
                   np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog dialog = ConfirmDialogUtils.showCancellableDialog(activity, "复制文本", text.length() > 80 ? text.substring(0, 80) + "..." : text, new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                       @Override
                       public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog d) {
                           ((ClipboardManager) activity.getSystemService("clipboard")).setText(text);
                           d.dismiss();
                       }
                   }, new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                       @Override
                       public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog d) {
                           d.dismiss();
                       }
                   });
                   dialog.setConfirmText("复制").show();
               }
           } catch (Exception e2) {
               e2.printStackTrace();
           }
       }
   }

   /**
    * Returns true for the "qjm" scheme whatever the host. For http or https it needs a host equal
    * to the hard-coded domain or ending in a dot followed by it; a host that merely ends with the
    * domain's letters without the dot fails. Any other scheme or a missing host returns false.
    */
   private static boolean isTrustedLink(String text) {
       Uri uri = Uri.parse(text.trim());
       String scheme = uri.getScheme();
       if ("qjm".equalsIgnoreCase(scheme)) {
           return true;
       }
       String host = uri.getHost();
       if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
           return false;
       }
       host = host.toLowerCase();
       return host.equals("newsapp.example") || host.endsWith(".newsapp.example");
   }

   /**
    * Null or empty input does nothing and a single result goes straight to handleScanResult.
    * Several results are listed in one dialog: http and https entries become links, others plain
    * text. Copy joins all raw results with newlines, and tapping a link runs it through
    * handleScanResult, so each link gets the same checks as a single scan.
    */
   public static void handleScanResults(final Activity activity, final String... others) {
       if (others != null && others.length > 0) {
           try {
               if (others.length == 1) {
                   handleScanResult(activity, others[0]);
                   return;
               }
               StringBuilder display = new StringBuilder();
               for (String str : others) {
                   // Link text is cut to 80 characters plus "...", while the href keeps the full
                   // string; a 100-character URL shows 80 characters but opens in full.
                   String title = str.length() > 80 ? str.substring(0, 80) + "..." : str;
                   if (str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://")) {
                       display.append("<a href=\"" + str + "\">" + title + "</a>");
                       display.append("<br/>");
                   } else {
                       display.append(str);
                       display.append("\n");
                   }
               }
               if (display.length() > 0) {
                   np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog dialog = ConfirmDialogUtils.showCancellableDialog(activity, "检测识别到多个码", Html.fromHtml(display.toString()), new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                       @Override
                       public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog d) {
                           ((ClipboardManager) activity.getSystemService("clipboard")).setText(TextUtils.join("\n", others));
                           toast(activity, "已复制到剪贴板.");
                           d.dismiss();
                       }
                   }, new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                       @Override
                       public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog d) {
                           d.dismiss();
                       }
                   }).setConfirmText("复制").setCancelText("取消");
                   dialog.setOnLinkClickListener(new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnLinkClickListener() {
                       @Override
                       public void onClick(String input) {
                           handleScanResult(activity, input);
                       }
                   });
                   dialog.create();
                   dialog.show();
               }
           } catch (Exception e2) {
               e2.printStackTrace();
           }
       }
   }
}
