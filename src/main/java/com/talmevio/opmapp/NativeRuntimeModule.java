package com.talmevio.opmapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.talmevio.iorthoapp.NativeRuntimeModuleSpec;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

/**
 * 原生运行时模块
 * 提供运行环境检测和本地文件打开功能
 */
public class NativeRuntimeModule extends NativeRuntimeModuleSpec {
    /**
     * Static, so every instance shares it and the most recently constructed module overwrites it;
     * the methods shown read the context through getReactApplicationContext instead.
     */
    private static ReactApplicationContext reactApplicationContext;

    /**
     * 构造函数
     * @param reactContext React应用上下文
     */
    public NativeRuntimeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        NativeRuntimeModule.reactApplicationContext = reactContext;
        Log.i("NativeRuntimeModule", "NativeRuntimeModule 已注册");
    }

    /**
     * 检测是否运行在卓易通环境中（/proc/self/cgroup 中包含 isulad）
     * @param promise 用于返回检测结果
     */
    @Override
    public void isInDroi(Promise promise) {
        // Try-with-resources closes the reader on every exit, including the early return inside
        // the loop.
        try (BufferedReader bufferedReader = new BufferedReader(new SentryFileReader("/proc/self/cgroup"))) {
            String str;
            // Reads one line per pass: a null line means end of file with no match, so false is
            // resolved; the first line containing "isulad" anywhere ends the loop and resolves
            // true.
            do {
                str = bufferedReader.readLine();
                if (str == null) {
                    promise.resolve(false);
                    return;
                }
            } while (!str.contains("isulad"));
            promise.resolve(true);
        } catch (IOException | SecurityException e) {
            // An unreadable file or denied access rejects with E_ENV_DETECTION rather than
            // resolving false.
            SentryLogcatAdapter.w("NativeRuntimeModule", "查询卓易通环境失败", e);
            promise.reject("E_ENV_DETECTION", "查询卓易通环境失败", e);
        }
    }

    /**
     * 不执行任何操作，直接以 null 完成
     * @param promise 用于返回操作结果的Promise
     */
    @Override
    public void exitApp(Promise promise) {
        Log.i("NativeRuntimeModule", "不会执行任何操作的方法 exitApp");
        promise.resolve(null);
    }

    /**
     * 使用系统应用打开下载后的本地文件。
     *
     * @param uriString 下载模块返回的 file:// 地址
     * @param promise 用于返回打开结果
     */
    @Override
    public void openFile(String uriString, Promise promise) {
        // All work, including the file-system checks, runs on the UI thread, and the promise is
        // settled from there.
        UiThreadUtil.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(uriString);
                if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
                    promise.reject("E_INVALID_FILE", "Only downloaded local files can be opened.");
                    return;
                }

                // Canonical paths resolve ".." segments and symbolic links, so the prefix test
                // compares real locations; for example .../file-preview/../other.pdf becomes
                // .../other.pdf and fails it.
                File file = new File(uri.getPath()).getCanonicalFile();
                // The separator is appended before the prefix test so that a sibling directory
                // such as file-preview2 does not match and the directory itself is not accepted as
                // a file.
                File cacheDirectory = new File(getReactApplicationContext().getCacheDir(), "file-preview")
                    .getCanonicalFile();

                // Only readable files inside the preview cache directory may be opened.
                if (!file.getPath().startsWith(cacheDirectory.getPath() + File.separator) ||
                    !file.isFile() ||
                    !file.canRead()) {
                    promise.reject("E_INVALID_FILE", "The downloaded file is unavailable.");
                    return;
                }

                String fileName = file.getName();
                // The extension is the text after the last dot, lowercased with Locale.ROOT, so
                // "Scan.PDF" gives "pdf"; a name with no dot skips the MimeTypeMap lookup.
                int extensionIndex = fileName.lastIndexOf('.');
                String mimeType = extensionIndex < 0
                    ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileName.substring(extensionIndex + 1).toLowerCase(Locale.ROOT)
                    );

                // Falls back to the JDK's name-based table; if both lookups return null, the file
                // is refused with E_UNSUPPORTED_FILE.
                if (mimeType == null) {
                    mimeType = URLConnection.guessContentTypeFromName(fileName);
                }
                if (mimeType == null) {
                    promise.reject("E_UNSUPPORTED_FILE", "This file type cannot be opened.");
                    return;
                }

                // The authority is the package name plus .FilePreviewProvider. getUriForFile
                // throws IllegalArgumentException when no provider with that authority covers the
                // file, and that exception ends in E_OPEN_FILE.
                Uri contentUri = FileProvider.getUriForFile(
                    getReactApplicationContext(),
                    getReactApplicationContext().getPackageName() + ".FilePreviewProvider",
                    file
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, mimeType);
                // The URI is set both as data and as ClipData so the read grant from
                // FLAG_GRANT_READ_URI_PERMISSION reaches the receiving app.
                intent.setClipData(ClipData.newRawUri("", contentUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Activity activity = getReactApplicationContext().getCurrentActivity();
                // A missing, finishing or destroyed activity is rejected before startActivity is
                // attempted.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    promise.reject("E_NO_ACTIVITY", "No active view is available to open the document.");
                    return;
                }

                activity.startActivity(intent);
                promise.resolve(null);
            } catch (ActivityNotFoundException error) {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // MIME type; any other failure maps to E_OPEN_FILE without the original message.
                promise.reject("E_NO_READER", "No installed app can open this file.");
            } catch (Exception error) {
                promise.reject("E_OPEN_FILE", "Unable to open the downloaded file.");
            }
        });
    }
}
