/*
 * Runs a sign-in screen where the user logs in through Weibo OAuth or QQ, sees their name and
 * avatar, shares a fixed message to Weibo or QZone, and logs out. The SDK callbacks hand their
 * results to mHandler, which updates the views. Once the avatar bitmap arrives, the handler saves
 * the login type, name and photo through LoginMgr.saveUserInfo, and onCreate reads them back to
 * restore an earlier login. Most state is static, so it is shared by every instance of this screen
 * and read by the handler and the static helpers. The views must be bound in onCreate before any
 * message is handled.
 */
package com.gardevo.book.features;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevo.book.R;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends Activity implements View.OnClickListener {
    private TextView mBackView;
    private View mWeiboLogin;
    private View mQQLogin;
    private View mLoginLayout = null;
    private View mUserLayout = null;
    private View mShareWeibo = null;
    private View mShareQzone = null;
    private View mLogout = null;
    /**
     * Static but bound again in each onCreate, because the handler and the update methods write to
     * whichever views were bound last.
     */
    private static TextView mUserNameView = null;
    private static ImageView mUserPhotoView = null;
    
    /**
     * Created on the first Weibo login tap and reused for later authorize calls.
     */
    private Weibo mWeibo = null;
    private static String appKey;
    private static String redirectUrl;
    private static final String SCOPE = "all";
    /**
     * Created lazily by onQQLogin or onShareQZone, and set back to null by a QQ logout so the next
     * use creates a new instance.
     */
    private static Tencent mTencent = null;
    private static String qq_appId;
    private static String qq_appkey;
    /**
     * Set after a successful Weibo authorization, read back from AccessTokenKeeper in onShareWeibo
     * when null, and cleared on logout.
     */
    public static Oauth2AccessToken accessToken = null;
    private static String mShareContent;
    private static Context ctx = null;
    /**
     * Holds one of the LoginMgr.LoginType constants; onLogout uses it to pick the provider to sign
     * out of, and saveUserInfo stores it.
     */
    private static int mLoginType = LoginMgr.LoginType.TYPE_LOGIN_NONE;
    private static String mUserName = null;
    private static Bitmap mUserPhoto = null;
    
    interface MsgType {
        int MSG_SET_USER_INFO = 1;
        int MSG_SHARE_WEIBO_SUCCEED = 2;
        int MSG_SHARE_WEIBO_FAILED = 3;
        int MSG_LOGIN_QQ_SUCCEED = 5;
        int MSG_GET_USER_PHOTO = 16;
        int MSG_SHARE_QZONE_SUCCEED = 17;
        int MSG_SHARE_QZONE_FAILED = 18;
    }
    
    /**
     * Created on the thread that builds the activity, so handleMessage runs on that thread's
     * Looper and may touch views that SDK and download threads must not touch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                // The obj is the raw JSON string from UsersAPI.show. If parsing fails, or "name"
                // is missing, no avatar download starts and the earlier mUserName is shown.
                case MsgType.MSG_SET_USER_INFO: {
                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        mUserName = obj.getString("name");
                        new DownloadThread(obj.getString("avatar_large")).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mUserNameView.setText(mUserName);
                    break;
                }
                
                case MsgType.MSG_SHARE_WEIBO_SUCCEED: {
                    Toast.makeText(ctx, "微博分享成功", 1000).show();
                    break;
                }
                
                case MsgType.MSG_SHARE_WEIBO_FAILED: {
                    Toast.makeText(ctx, "微博分享失败了" + msg.obj.toString(), 1000).show();
                    break;
                }
                
                // The obj is the get_simple_userinfo response that QQApiListener identified by its
                // "nickname" field.
                case MsgType.MSG_LOGIN_QQ_SUCCEED: {
                    updateQQLoginSucceed((JSONObject)msg.obj);
                    break;
                }
                
                // The bitmap is null when getNetImage failed, which clears the image view. The
                // user info is saved only here, so a login whose avatar never arrives is not
                // stored.
                case MsgType.MSG_GET_USER_PHOTO: {
                    mUserPhoto = (Bitmap) msg.obj;
                    mUserPhotoView.setImageBitmap(mUserPhoto);
                    saveUserInfo();
                    break;
                }
                
                case MsgType.MSG_SHARE_QZONE_SUCCEED: {
                    Toast.makeText(ctx, "您已成功将书云小说分享到QQ空间了", Toast.LENGTH_SHORT).show();
                    break;
                }
                
                case MsgType.MSG_SHARE_QZONE_FAILED: {
                    Toast.makeText(ctx, "分享失败了，可能是网络有出问题了吧", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        mBackView = (TextView) findViewById(R.id.login_back);
        mBackView.setOnClickListener(this);
        mWeiboLogin = findViewById(R.id.login_weibo);
        mWeiboLogin.setOnClickListener(this);
        mQQLogin = findViewById(R.id.login_qq);
        mQQLogin.setOnClickListener(this);
        
        mLoginLayout = findViewById(R.id.login_layout);
        mUserLayout = findViewById(R.id.userinfo_layout);
        mUserNameView = (TextView)findViewById(R.id.user_name);
        mUserPhotoView = (ImageView) findViewById(R.id.user_photo);
        mShareWeibo = findViewById(R.id.share_weibo);
        mShareWeibo.setOnClickListener(this);
        mShareQzone = findViewById(R.id.share_qzone);
        mShareQzone.setOnClickListener(this);
        mLogout = findViewById(R.id.logout);
        mLogout.setOnClickListener(this);

        // The application context outlives this activity; the toasts in the handler and in the
        // callbacks use it.
        ctx = this.getApplicationContext();
        getDataFromResource();
        
        // Restores the saved login. A stored name keeps updateWeiboLoginSucceed from calling the
        // API again. Passing null to updateQQLoginSucceed skips parsing, so only the stored values
        // and the logged-in layout are applied.
        LoginMgr.BookUserInfo userInfo = LoginMgr.readUserInfo(ctx);
        mLoginType = userInfo.login_type;
        mUserName = userInfo.user_name;
        mUserPhoto = userInfo.user_photo;
        if (mLoginType == LoginMgr.LoginType.TYPE_LOGIN_WEIBO) {
            updateWeiboLoginSucceed();
        } else if (mLoginType == LoginMgr.LoginType.TYPE_LOGIN_QQ) {
            updateQQLoginSucceed(null);
        }
    }

    /**
     * Reads the SDK keys from resources before any login runs. The share text is share_content,
     * then the mobile download URL, three spaces, and the PC download URL.
     */
    private void getDataFromResource() {
        appKey = getResources().getString(R.string.weibo_app_key);
        redirectUrl = getResources().getString(R.string.weibo_redirect_url);
        qq_appId = getResources().getString(R.string.qq_app_id);
        qq_appkey = getResources().getString(R.string.qq_app_key);
        mShareContent = getResources().getString(R.string.share_content) + 
            getResources().getString(R.string.mobile_download_url) + "   " + 
            getResources().getString(R.string.pc_download_url);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_back:
                finish();
                break;
            case R.id.login_weibo:
                onWeiboLogin();
                break;
            case R.id.login_qq:
                onQQLogin();
                break;
            case R.id.share_weibo:
                onShareWeibo();
                break;
            case R.id.share_qzone:
                onShareQZone();
                break;
            case R.id.logout:
                onLogout();
                break;
        }
    }

    /**
     * authorize opens the Weibo dialog, and the result arrives in AuthorizeDialogListener.
     */
    private void onWeiboLogin() {
        if (mWeibo == null) {
            mWeibo = Weibo.getInstance(appKey, redirectUrl);
        }
        mWeibo.authorize(this, new AuthorizeDialogListener());
    }

    /**
     * Only a completed authorization acts; an error, an exception or a cancel leaves the screen
     * unchanged and shows nothing.
     */
    class AuthorizeDialogListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle bundle) {
            onWeiboLoginSucceed(bundle);
        }

        @Override
        public void onError(WeiboDialogError arg0) {

        }

        @Override
        public void onWeiboException(WeiboException arg0) {

        }

        @Override
        public void onCancel() {

        }
    }
    
    /**
     * The token is built from the two string values in the dialog bundle. If the session is not
     * valid, nothing is stored, the layout does not change and no toast appears.
     */
    private void onWeiboLoginSucceed(Bundle bundle) {
        String token = bundle.getString("access_token");
        String expires_in = bundle.getString("expires_in");
        accessToken = new Oauth2AccessToken(token, expires_in);
        if (accessToken.isSessionValid()) {
            AccessTokenKeeper.keepAccessToken(this, accessToken);
            updateWeiboLoginSucceed();
            Toast.makeText(ctx, "微博认证成功", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * With no known name, this starts a chain: getUid, then getUserInfo, then MSG_SET_USER_INFO,
     * then DownloadThread, then MSG_GET_USER_PHOTO and saveUserInfo. The layout switches at once,
     * so the name view may show null until the handler fills it in.
     */
    private void updateWeiboLoginSucceed() {
        if (mUserName == null) {
            AccountAPI accountAPI = new AccountAPI(accessToken);
            if (accountAPI != null) {
                accountAPI.getUid(new RequestListener() {
                            @Override
                            public void onComplete(String arg0) {
                                try {
                                    JSONObject obj = new JSONObject(arg0);
                                    String userid = obj.getString("uid");
                                    if (userid != null) {
                                        getUserInfo(Long.parseLong(userid));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onError(WeiboException arg0) {
                                Log.v("onError", arg0.getMessage());
                            }

                            @Override
                            public void onIOException(IOException arg0) {
                                Log.v("onIOException", arg0.getMessage());
                            }
                        });
            }
        }

        mUserNameView.setText(mUserName);
        if (mUserPhoto != null) {
            mUserPhotoView.setImageBitmap(mUserPhoto);
        }
        mLoginLayout.setVisibility(View.GONE);
        mUserLayout.setVisibility(View.VISIBLE);
        mShareWeibo.setVisibility(View.VISIBLE);
        mLoginType = LoginMgr.LoginType.TYPE_LOGIN_WEIBO;
    }

    /**
     * The response string is not parsed here but passed to mHandler, so the name is read and the
     * view set on the handler's thread.
     */
    private void getUserInfo(long uid) {
        UsersAPI usersAPI = new UsersAPI(accessToken);
        if (usersAPI != null) {
            usersAPI.show(uid, new RequestListener() {
                        @Override
                        public void onComplete(String arg0) {
                            mHandler.obtainMessage(MsgType.MSG_SET_USER_INFO,
                                    arg0).sendToTarget();
                        }

                        @Override
                        public void onError(WeiboException arg0) {
                            Log.v("onError", arg0.getMessage());
                        }

                        @Override
                        public void onIOException(IOException arg0) {
                            Log.v("onIOException", arg0.getMessage());
                        }
                    });
        }
    }
    
    /**
     * Falls back to the token kept by AccessTokenKeeper, and refuses to post without a valid
     * session. The result comes back through the handler as a success toast or a failure toast
     * that includes the error message.
     */
    private void onShareWeibo() {
        if (accessToken == null) {
            accessToken = AccessTokenKeeper.readAccessToken(this);
        }
        
        if (accessToken == null || !accessToken.isSessionValid()) {
            Toast.makeText(ctx, "请先登录并授权", Toast.LENGTH_SHORT).show();
            return;
        }
        
        StatusesAPI statusapi = new StatusesAPI(accessToken);
        if (statusapi != null) {
            statusapi.update(mShareContent, "90", "90",
                new RequestListener() {
                    @Override
                    public void onComplete(String arg0) {
                        mHandler.obtainMessage(MsgType.MSG_SHARE_WEIBO_SUCCEED, arg0).sendToTarget();
                    }

                    @Override
                    public void onError(WeiboException arg0) {
                        mHandler.obtainMessage(MsgType.MSG_SHARE_WEIBO_FAILED, arg0.getMessage()).sendToTarget();
                    }

                    @Override
                    public void onIOException(IOException arg0) {
                        mHandler.obtainMessage(MsgType.MSG_SHARE_WEIBO_FAILED, arg0.getMessage()).sendToTarget();
                    }
                });
        }
    }
    
    /**
     * After login succeeds, the user-info request is sent, and its response reaches QQApiListener.
     * That listener posts MSG_LOGIN_QQ_SUCCEED, and updateQQLoginSucceed fills in the name and
     * avatar.
     */
    private void onQQLogin() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(qq_appId, ctx);
        }
        if (mTencent != null) {
            IUiListener listener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    getQQUserInfo();
                    Toast.makeText(ctx, "通过QQ账号成功登录书云小说！", 1000).show();
                }
            };
            mTencent.login(this, SCOPE, listener);
        }
    }
    
    private void getQQUserInfo() {
        mTencent.requestAsync("user/get_simple_userinfo", null,"GET", new QQApiListener(), null);
    }
    
    /**
     * Callers must make sure mTencent is non-null first; onShareQZone creates it just before this
     * check.
     */
    private boolean ready_QQLogin() {
        return (mTencent.isSessionValid() && mTencent.getOpenId() != null);
    }
    
    /**
     * Only when no name is known and a response is given does this take the nickname and start the
     * figureurl_2 avatar download. On a restore, userInfo is null and only the stored values are
     * shown. The layout switch matches the Weibo one but reveals the QZone share button.
     */
    private void updateQQLoginSucceed(JSONObject userInfo) {
        if (mUserName == null && userInfo != null) {
            try {
                mUserName = userInfo.getString("nickname");
                String figureurl = userInfo.getString("figureurl_2");
                if (figureurl != null) {
                    new DownloadThread(figureurl).start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mUserNameView.setText(mUserName);
        if (mUserPhoto != null) {
            mUserPhotoView.setImageBitmap(mUserPhoto);
        }
        mLoginLayout.setVisibility(View.GONE);
        mUserLayout.setVisibility(View.VISIBLE);
        mShareQzone.setVisibility(View.VISIBLE);
        mLoginType = LoginMgr.LoginType.TYPE_LOGIN_QQ;
    }
    
    /**
     * Without a ready session this runs the login flow instead of sharing, so the user has to tap
     * share again afterwards. The share response reaches QQApiListener, which recognises it by
     * "share_id".
     */
    private void onShareQZone() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(qq_appId, ctx);
        }

        if (ready_QQLogin()) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "书云小说");
            bundle.putString("url", "http://m.novelapp.example");
            bundle.putString("summary", mShareContent);
            mTencent.requestAsync("share/add_share", bundle, "GET", 
                new QQApiListener(), null);
        } else {
            onQQLogin();
        }
    }
    
    /**
     * Any login type other than QQ is treated as Weibo, and the stored token is cleared only while
     * its session is still valid. The saved user info is then overwritten with an empty record, so
     * the next onCreate starts logged out.
     */
    private void onLogout() {
        if (mLoginType == LoginMgr.LoginType.TYPE_LOGIN_QQ) {
            if (mTencent != null) {
                mTencent.logout(this);
                mTencent = null;
            }
        } else {
            if (accessToken != null && accessToken.isSessionValid()) {
                AccessTokenKeeper.clear(ctx);
                accessToken = null;
            }
        }
        
        LoginMgr.BookUserInfo userInfo = new LoginMgr.BookUserInfo();
        userInfo.login_type = LoginMgr.LoginType.TYPE_LOGIN_NONE;
        userInfo.user_name = null;
        userInfo.user_photo = null;
        LoginMgr.saveUserInfo(ctx, userInfo);
        
        mUserName = null;
        mUserPhoto = null;
        
        mUserNameView.setText(mUserName);
        mUserPhotoView.setImageBitmap(mUserPhoto);
        mLoginLayout.setVisibility(View.VISIBLE);
        mUserLayout.setVisibility(View.GONE);
        mShareWeibo.setVisibility(View.GONE);
        mShareQzone.setVisibility(View.GONE);
        mLoginType = LoginMgr.LoginType.TYPE_LOGIN_NONE;
        Toast.makeText(ctx, "已经退出登录账号", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * One listener serves both the user-info request and the share request, and doComplete tells
     * them apart by their fields. A response with neither "nickname" nor "share_id" posts nothing.
     * The error callbacks go only to showResult and never to mHandler, so the QZone failure toast
     * appears only for a share response with a nonzero "ret".
     */
    class QQApiListener implements IRequestListener {
        @Override
        public void onComplete(JSONObject response, Object state) {
            showResult("IRequestListener.onComplete:", response.toString());
            doComplete(response, state);
        }
        
        protected void doComplete(JSONObject response, Object state) {
            try {
                if (!response.isNull("nickname")) {
                    mHandler.obtainMessage(MsgType.MSG_LOGIN_QQ_SUCCEED, response).sendToTarget();
                } else if(!response.isNull("share_id")) {
                    String ret = response.getString("ret");
                    // For example, a "ret" of "0" posts the success message, and any other number
                    // posts the failure message.
                    if (Integer.parseInt(ret) == 0) {
                        mHandler.obtainMessage(MsgType.MSG_SHARE_QZONE_SUCCEED).sendToTarget(); 
                    } else {
                        mHandler.obtainMessage(MsgType.MSG_SHARE_QZONE_FAILED).sendToTarget();
                    }
                }   
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onIOException(IOException e, Object state) {
            showResult("IRequestListener.onIOException:", e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            showResult("IRequestListener.onMalformedURLException", e.toString());
        }

        @Override
        public void onJSONException(JSONException e, Object state) {
            showResult("IRequestListener.onJSONException:", e.getMessage());
        }

        @Override
        public void onConnectTimeoutException(
                ConnectTimeoutException arg0, Object arg1) {
            showResult("IRequestListener.onConnectTimeoutException:",arg0.getMessage());
            
        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException arg0,Object arg1) {
            showResult("IRequestListener.SocketTimeoutException:", arg0.getMessage());
        }

        @Override
        public void onUnknowException(Exception arg0, Object arg1) {
            showResult("IRequestListener.onUnknowException:", arg0.getMessage());
        }

        @Override
        public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
            showResult("IRequestListener.HttpStatusException:", arg0.getMessage());
        }

        @Override
        public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) {
            showResult("IRequestListener.onNetworkUnavailableException:",arg0.getMessage());
        }
    }

    /**
     * Subclasses override doComplete, which does nothing by default; errors and cancels go to
     * showResult.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(JSONObject response) {
            doComplete(response);
        }
        
        protected void doComplete(JSONObject values) {
        }
        
        @Override
        public void onError(UiError e) {
            showResult("onError:",
                    "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
        }

        @Override
        public void onCancel() {
            showResult("onCancel", "");
        }
    }
    
    // Result reporting is intentionally a no-op.
    private void showResult(String base,String msg) {
    }
    
    /**
     * Blocks while it downloads, so it runs on DownloadThread. It sets a 6000 ms connect timeout
     * and no read timeout. It returns null for a malformed URL, an IOException, or data that
     * BitmapFactory cannot decode.
     */
    public static Bitmap getNetImage(String url) {
        URL myFileUrl = null;
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after both success and an IOException, so the connection is released either way.
        if (conn != null) {
            conn.disconnect();
        }
        return bitmap;
    }

    /**
     * Always posts MSG_GET_USER_PHOTO, even with a null bitmap, so the handler saves the user info
     * whether or not the download succeeded.
     */
    class DownloadThread extends Thread {
        private String mUrl;
        public DownloadThread(String url) {
            mUrl = url;
        }
        
        @Override
        public void run() {
            Bitmap bitmap = getNetImage(mUrl);
            mHandler.obtainMessage(MsgType.MSG_GET_USER_PHOTO, bitmap).sendToTarget();
        }
    }
    
    /**
     * Saves the current static state, so it must run after mLoginType, mUserName and mUserPhoto
     * are set, as happens when the avatar message arrives.
     */
    private static void saveUserInfo() {
        LoginMgr.BookUserInfo userInfo = new LoginMgr.BookUserInfo();
        userInfo.login_type = mLoginType;
        userInfo.user_name = mUserName;
        userInfo.user_photo = mUserPhoto;
        LoginMgr.saveUserInfo(ctx, userInfo);
    }
}
