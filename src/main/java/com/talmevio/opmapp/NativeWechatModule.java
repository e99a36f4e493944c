/*
 * Bridges React Native calls to the WeChat open SDK through one IWXAPI instance that the
 * constructor creates and registers. login sends an authorization request and parks the caller's
 * promise in a static field, which resolveLoginPromise or rejectLoginPromise later settle from
 * outside the module. share builds a web-page message, and then either sends it at once, first
 * decodes a local image, or, for an imageUri starting with "http" (so https too), downloads the
 * image with OkHttp before sending. Both image paths shrink the picture through compressBitmap,
 * and performShare maps the scene string and sends the request.
 */
package com.talmevio.opmapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.talmevio.iorthoapp.NativeWechatModuleSpec;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 微信原生模块
 * 提供微信分享和授权登录功能
 */
public class NativeWechatModule extends NativeWechatModuleSpec {

    // 微信开放平台应用ID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    // 错误码定义
    public static String WeChatErrorAuthFailed = "AUTH_FAILED";
    public static String WeChatErrorLaunchFailed = "LAUNCH_WECHAT_FAILED";
    public static String WeChatErrorUnknown = "UNKNOWN_FAILED";
    public static String WeChatErrorUserCancel = "USER_CANCEL";

    /**
     * Stays null if init failed; later calls then throw inside their try blocks and reject.
     */
    private IWXAPI api;
    private final ReactApplicationContext reactApplicationContext;
    /**
     * Shared client for thumbnail downloads; its callbacks run on OkHttp threads, not the UI
     * thread.
     */
    private OkHttpClient httpClient;
    private ExecutorService executorService;
    private BroadcastReceiver weChatReceiver;
    /**
     * Static, so a single pending login exists across module instances; each successful login send
     * replaces the earlier promise.
     */
    private static Promise loginPromise;

    /**
     * 解析登录Promise
     * @param code 授权码
     * @param errCode 错误码
     * @param state 状态值
     */
    public static void resolveLoginPromise(String code, int errCode, String state) {
        // Does nothing when no login has been sent. Otherwise it resolves with a map of code,
        // errCode and state even when errCode is non-zero, so the caller must check errCode.
        if (loginPromise != null) {
            Log.i("", "resolveLoginPromise");
            Log.i("", "errCode =>" + errCode);
            Log.i("", "state =>" + state);
            WritableMap map = Arguments.createMap();
            map.putString("code", code);
            map.putInt("errCode", errCode);
            map.putString("state", state);
            loginPromise.resolve(map);
        }
    }

    /**
     * 拒绝登录Promise
     * @param code 错误码
     * @param message 错误消息
     */
    public static void rejectLoginPromise(String code, String message) {
        // Silently ignored when no login is pending.
        if (loginPromise != null) {
            loginPromise.reject(code, message);
        }
    }

    /**
     * 构造函数
     * @param reactContext React 应用上下文
     */
    public NativeWechatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
        Log.i("NativeWechatModule", "NativeWechatModule init");

        // 初始化微信API
        init();
    }

    /**
     * 注册微信 API
     */
    private void init() {
        // Any failure here is only logged; the constructor still completes, and fields assigned
        // before the failure keep their values.
        try {
            // 创建微信API 实例
            api = WXAPIFactory.createWXAPI(reactApplicationContext, APP_ID, true);

            // 初始化 HTTP 客户端
            httpClient = new OkHttpClient();

            // 初始化线程池
            executorService = Executors.newSingleThreadExecutor();

            // 注册到微信
            boolean result = api.registerApp(APP_ID);
            // The registerApp result is only logged, so a false result does not stop the broadcast
            // receiver from being registered.
            if (result) {
                Log.i("NativeWechatModule", "微信注册成功");
            } else {
                Log.i("NativeWechatModule", "微信注册失败");
            }

            // 注册微信广播接收器
            registerWeChatBroadcastReceiver();

        } catch (Exception e) {
            SentryLogcatAdapter.e("NativeWechatModule", "初始化微信注册失败", e);
        }
    }

    /**
     * 注册微信广播接收器
     */
    private void registerWeChatBroadcastReceiver() {
        // When the refresh broadcast arrives, the app id is registered again on the existing api
        // instance.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 收到微信刷新广播后重新注册应用
                if (api != null) {
                    api.registerApp(APP_ID);
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
            // ContextCompat applies the RECEIVER_NOT_EXPORTED flag on newer platform versions,
            // where receivers registered at runtime must declare it.
            ContextCompat.registerReceiver(reactApplicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            weChatReceiver = receiver;
        } catch (Exception e) {
            SentryLogcatAdapter.e("NativeWechatModule", "注册微信广播失败", e);
        }
    }

    /**
     * 微信授权登录
     * @param promise 返回授权结果的 Promise
     */
    @Override
    public void login(Promise promise) {
        try {
            // 检查微信是否安装
            if (!api.isWXAppInstalled()) {
                // Rejects with the bare code "uninstall" and no message when the app is not
                // installed.
                promise.reject("uninstall");
                return;
            }

            // 创建授权请求
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "iortho_rn_wechat";

            // 发送授权请求
            boolean result = api.sendReq(req);
            // The promise is stored only when sendReq reports that the request was sent; otherwise
            // it is rejected at once, so a failed send never leaves a pending login.
            if (result) {
                // 保存 Promise 以便后续回调使用
                loginPromise = promise;
            } else {
                promise.reject(WeChatErrorLaunchFailed, "无法打开微信");
            }

        } catch (Exception e) {
            // Any exception, including one caused by a null api, rejects with LAUNCH_WECHAT_FAILED
            // and the exception's message.
            Log.i("", "微信登录失败", e);
            promise.reject(WeChatErrorLaunchFailed, e.getMessage());
        }
    }

    /**
     * 打开微信小程序
     * @param userName 小程序原始ID
     * @param miniProgramType 小程序类型(0:正式版, 1:测试版, 2:体验版)
     * @param path 小程序页面路径
     * @param promise 以请求是否发出解决、出错时被拒绝的 Promise
     */
    @Override
    public void launchMiniProgram(String userName, double miniProgramType, String path, Promise promise) {
        try {
            // 创建小程序请求
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            // The JS number is truncated to int, so 1.9 becomes 1; the values 0, 1 and 2 select
            // the types listed above.
            req.miniprogramType = (int) miniProgramType;

            // 发送请求
            promise.resolve(api.sendReq(req));
        } catch (Exception e) {
            // Rejects with the exception message used as the error code.
            promise.reject(e.getMessage());
        }
    }

    /**
     * 检查微信是否已安装
     * @param promise 返回检查结果的 Promise
     */
    @Override
    public void checkIsInstaledWX(Promise promise) {
        try {
            // Resolves with the SDK's installed check; an exception rejects with its message as
            // the code.
            boolean isInstalled = api.isWXAppInstalled();
            promise.resolve(isInstalled);
        } catch (Exception e) {
            promise.reject(e.getMessage());
        }
    }

    /**
     * 分享网页到微信（可带缩略图）
     * @param title 分享标题
     * @param description 分享描述
     * @param imageUri 分享图片URI（支持网络图片和本地图片）
     * @param url 分享网页的URL
     * @param scene 分享场景(WXSceneSession:好友, WXSceneTimeline:朋友圈, WXSceneFavorite:收藏)
     * @param promise 返回分享结果的 Promise
     */
    @Override
    public void share(String title, String description, String imageUri, String url, String scene, Promise promise) {
        try {
            // 创建网页分享对象
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            // 创建分享消息对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;

            // 根据图片URI类型采用不同的处理方式
            if (imageUri == null || imageUri.isEmpty()) {
                // 无图片，直接分享
                performShare(scene, msg, promise);
            } else if (imageUri.startsWith("http")) {
                // 处理网络图片
                downloadAndShare(scene, url, title, description, imageUri, msg, promise);
            } else {
                // 处理本地图片
                byte[] thumbData = getThumbDataFromLocal(imageUri);
                // A null result means the local image could not be decoded or compressed; the
                // share still goes out without a thumbnail.
                if (thumbData != null) {
                    msg.thumbData = thumbData;
                }
                performShare(scene, msg, promise);
            }
        } catch (Exception e) {
            // Catches failures that happen while the message is being built; once a download has
            // started, the promise is settled in its callbacks instead.
            SentryLogcatAdapter.e("NativeWechatModule", "分享失败", e);
            promise.reject("SHARE_EXCEPTION", e.getMessage());
        }
    }

    /**
     * 下载网络图片并分享
     * @param scene 分享场景
     * @param url 分享网页URL
     * @param title 分享标题
     * @param description 分享描述
     * @param imageUrl 网络图片URL
     * @param msg 分享消息对象
     * @param promise 返回分享结果的 Promise
     */
    private void downloadAndShare(String scene, String url, String title, String description,
                                  String imageUrl, WXMediaMessage msg, Promise promise) {
        // Returns right away. The promise is settled later from an OkHttp callback, always through
        // performShare on the UI queue thread, whether or not the image arrived.
        Log.i("NativeWechatModule", "开始下载网络图片: " + imageUrl);

        // Request.Builder.url throws IllegalArgumentException for a string it cannot parse as an
        // http or https URL; that exception reaches share's catch and rejects with
        // SHARE_EXCEPTION.
        Request request = new Request.Builder().url(imageUrl).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure still shares, just without msg.thumbData.
                SentryLogcatAdapter.e("NativeWechatModule", "下载图片失败", e);
                // 即使图片下载失败，也尝试分享（不带图片）
                reactApplicationContext.runOnUiQueueThread(() -> {
                    performShare(scene, msg, promise);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is treated like a failure, and the message is shared without a
                // thumbnail.
                if (!response.isSuccessful()) {
                    SentryLogcatAdapter.e("NativeWechatModule", "下载图片失败，HTTP状态码: " + response.code());
                    response.close();
                    reactApplicationContext.runOnUiQueueThread(() -> {
                        performShare(scene, msg, promise);
                    });
                    return;
                }

                try {
                    InputStream inputStream = response.body().byteStream();
                    // decodeStream returns null for data that is not a supported image, which
                    // leaves the thumbnail unset.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    if (bitmap != null) {
                        // 压缩图片作为缩略图
                        byte[] compressedData = compressBitmap(bitmap);
                        // compressBitmap can return null, which leaves thumbData null and sends
                        // the share without a picture.
                        msg.thumbData = compressedData;

                        // 释放 Bitmap 内存
                        bitmap.recycle();

                        Log.i("NativeWechatModule", "图片下载并压缩成功，大小: " +
                                (compressedData != null ? compressedData.length : 0) + " bytes");
                    }

                    inputStream.close();
                } catch (Exception e) {
                    // Errors while decoding or compressing are logged, and the share continues
                    // without a thumbnail.
                    SentryLogcatAdapter.e("NativeWechatModule", "处理下载的图片失败", e);
                }

                // 在UI线程执行分享
                reactApplicationContext.runOnUiQueueThread(() -> {
                    performShare(scene, msg, promise);
                });
            }
        });
    }

    /**
     * 执行分享操作
     * @param scene 分享场景
     * @param msg 分享消息对象
     * @param promise 返回分享结果的 Promise
     */
    private void performShare(String scene, WXMediaMessage msg, Promise promise) {
        try {
            // 构建分享请求
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is "webpage" followed by the current time in milliseconds, so two
            // shares in the same millisecond get the same id.
            req.transaction = buildTransaction("webpage");
            req.message = msg;

            // 确定分享场景
            if ("WXSceneSession".equals(scene)) {
                req.scene = SendMessageToWX.Req.WXSceneSession; // 好友
            } else if ("WXSceneTimeline".equals(scene)) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
            } else if ("WXSceneFavorite".equals(scene)) {
                req.scene = SendMessageToWX.Req.WXSceneFavorite; // 收藏
            } else {
                // Scene strings are matched exactly, so any other value, including null, is sent
                // to the friend session.
                req.scene = SendMessageToWX.Req.WXSceneSession; // 默认好友
            }

            // 发送请求
            boolean result = api.sendReq(req);

            // Resolves true as soon as sendReq reports success; the user's action in the other app
            // is not awaited here.
            if (result) {
                promise.resolve(true);
                Log.i("NativeWechatModule", "分享请求发送成功");
            } else {
                promise.reject("SHARE_FAILED", "分享请求发送失败");
                SentryLogcatAdapter.e("NativeWechatModule", "分享请求发送失败");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("NativeWechatModule", "执行分享失败", e);
            promise.reject("SHARE_EXCEPTION", e.getMessage());
        }
    }

    /**
     * 从本地路径获取图片并压缩
     * @param imagePath 本地图片路径
     * @return 压缩后的图片字节数组
     */
    private byte[] getThumbDataFromLocal(String imagePath) {
        try {
            Bitmap bitmap;

            // 处理不同类型的本地路径
            if (imagePath.startsWith("file://")) {
                // 处理文件协议路径
                String filePath = imagePath.replace("file://", "");
                // decodeFile returns null for a missing or undecodable file; compressBitmap then
                // returns null, and the share proceeds without a thumbnail.
                bitmap = BitmapFactory.decodeFile(filePath);
            } else {
                // 处理直接路径
                bitmap = BitmapFactory.decodeFile(imagePath);
            }

            return compressBitmap(bitmap);
        } catch (Exception e) {
            SentryLogcatAdapter.e("NativeWechatModule", "处理本地图片失败", e);
            return null;
        }
    }

    /**
     * 将图片缩放到150像素以内，并以JPEG压缩，质量逐步降低直到不超过32KB或质量降到10
     *
     * @param bitmap 原始Bitmap
     * @return 压缩后的图片字节数组
     */
    private byte[] compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        try {
            // 获取原始图片尺寸
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            // 计算缩放比例（目标尺寸不超过150像素）
            int maxSize = 150;
            // The scale fits the longer side to 150 px: 600x400 gives min(0.25, 0.375) = 0.25, so
            // 150x100. Images smaller than 150 px get a scale above 1 and are enlarged, e.g.
            // 100x50 becomes 150x75.
            float scale = Math.min((float) maxSize / originalWidth, (float) maxSize / originalHeight);

            // Truncation to int can give 0 for very thin images, e.g. 3000x10 yields 150x0;
            // createScaledBitmap then throws, and the catch returns null.
            int targetWidth = (int) (originalWidth * scale);
            int targetHeight = (int) (originalHeight * scale);

            // 缩放图片
            Bitmap compressedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            // 多次压缩直到满足大小要求（32KB限制）
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int quality = 90;
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

            // 如果大小超过32KB，继续降低质量
            while (outputStream.toByteArray().length > 32 * 1024 && quality > 10) {
                outputStream.reset();
                quality -= 10;
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            }

            // 释放资源
            compressedBitmap.recycle();
            // The bytes are copied out before close; closing a ByteArrayOutputStream does not
            // affect data already collected.
            byte[] result = outputStream.toByteArray();
            outputStream.close();

            return result;

        } catch (Exception e) {
            SentryLogcatAdapter.e("NativeWechatModule", "压缩图片失败", e);
            return null;
        }
    }

    /**
     * 构建唯一事务标识
     * @param type 事务类型
     * @return 事务字符串
     */
    private String buildTransaction(final String type) {
        // A null type yields only the millisecond timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void invalidate() {
        // Runs when the module is torn down: unregisters the refresh receiver and shuts down the
        // single-thread executor if it is still running.
        super.invalidate();
        if (weChatReceiver != null) {
            reactApplicationContext.unregisterReceiver(weChatReceiver);
            weChatReceiver = null;
        }
        // 清理线程池
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
