/*
 * Holds the app's static helpers: audio duration and local cache paths, ExoPlayer media sources
 * built from bytes or URLs, file I/O, dialogs and snackbars, Parse log records, device info as
 * JSON, and an in-app update flow. The update flow runs getLatestVersion's cached query, then a
 * dialog whose positive button downloads a patch or a full APK. The download then goes through an
 * MD5 check, optional patching in genApkFromPatch, a signature match in isSignedLikeThisApp and
 * installation. AccountHelper ties a user switch to RealmHelper, which points the default Realm at
 * a per-user file, and to four background queries that fill per-user id sets in preferences.
 * getPublicIPBlockMethod shares the static publicIP with logLogout, which calls it off the main
 * thread and keeps whatever value it gets back. Many helpers read the static application context
 * held by VoicemashApp.
 */
package com.torlalix.voicemash.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.material.snackbar.Snackbar;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VMUtil {
    /**
     * Severity grades stored in the grade column of records written by logInfo and
     * ParseHelper.logError; the numbering runs 0 to 4 and matches ParseHelper.LogGrade one for
     * one.
     */
    public static final int ErrorGrade_Debug = 0;

    public static final int ErrorGrade_Info = 1;

    public static final int ErrorGrade_Warn = 2;

    public static final int ErrorGrade_Error = 3;

    public static final int ErrorGrade_Fatal = 4;

    /**
     * Values passed as the action argument of loglisten and stored in that record's action column.
     */
    public static final String LISTEN_ACTION_LISTEN = "listen";

    public static final String LISTEN_ACTION_LIKE = "like";

    public static final String LISTEN_ACTION_UNLIKE = "unlike";

    public static final String LISTEN_ACTION_DOWNLOAD = "download";

    public static final String LISTEN_ACTION_SHARE = "share";

    public static final String LISTEN_ACTION_CLICK = "click";

    private static final String filedomain = "files.example";

    /**
     * Directory selectors for downloadAudioFileDirctoryPath; both are mutable statics, and
     * DirTypeInstrument is never assigned here, so it holds the default 0: type 0 selects the
     * instrument folder and type 1 the preview folder.
     */
    public static int DirTypePreview = 1;

    public static int DirTypeInstrument;

    /**
     * Reads the duration metadata, in milliseconds, through MediaMetadataRetriever and converts it
     * to seconds, so "183500" becomes 183.5f; it returns 0 when the key is absent. The retriever
     * is released before parsing, and a failure to release is only printed. An unreadable source
     * makes setDataSource throw, and that is not caught here.
     */
    public static float getAudioFileTimeDuration(String url){
        Uri uri = Uri.parse(url);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(VoicemashApp.applicationContext, uri);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(durationStr != null){
            // Dividing by 1000.0f keeps the fraction; a value that is not a whole number makes
            // parseInt throw NumberFormatException.
            return Integer.parseInt(durationStr)/1000.0f;
        }
        else {
            return 0f;
        }
    }

    /**
     * Queues a record in the ELog class with saveEventually, which keeps it locally until it can
     * be sent; the fields match ParseHelper.logError.
     */
    static public void logInfo(String desc,String label,int grade){
        ParseObject elog = ParseObject.create("ELog");
        elog.put("desc",desc);
        elog.put("label",label);
        elog.put("grade",grade);
        elog.saveEventually();
    }

    /**
     * Stores one search keyword with the current user as a pointer; the result of saveInBackground
     * is not checked, unlike the queued saveEventually used for error logs.
     */
    static public void logSearchLog(String kw) {
        ParseObject slog = ParseObject.create("VM_SLog");
        slog.put("kw", kw);
        slog.put("user", ParseUser.getCurrentUser());
        slog.saveInBackground();
    }

    /**
     * Writes one listening event for a post, with the LISTEN_ACTION_* constants as the action
     * values; ref is put only when non-null, so a null ref leaves that column unset.
     */
    static public void loglisten(String action, String ref, ParseObject onPost) {
        ParseObject log = ParseObject.create("VM_ListenLog");
        log.put("user", ParseUser.getCurrentUser());
        log.put("onPost", onPost);
        log.put("action", action);
        if (ref != null) {
            log.put("ref", ref);
        }
        log.saveInBackground();
    }

    /**
     * Records a logout with the device's public IP. The work runs on a new thread because
     * getPublicIPBlockMethod blocks until a network answer arrives, and Volley needs the main
     * thread free to deliver that answer.
     */
    static public void logLogout(final ParseUser user) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (publicIP == null || publicIP.length() == 0) {
                    publicIP = getPublicIPBlockMethod();
                }
                ParseObject log = ParseObject.create("VM_Login");
                // The ACL turns off public read and write and grants both to the logged-out user
                // on that user's own login record.
                ParseACL userACL = new ParseACL();
                userACL.setWriteAccess("*", false);
                userACL.setReadAccess("*", false);
                userACL.setReadAccess(user, true);
                userACL.setWriteAccess(user, true);

                log.put("ACL", userACL);
                log.put("action", "logout");
                log.put("platform", "android");
                log.put("user", user);
                log.put("ip", publicIP);
                log.saveInBackground();
            }
        });
        thread.start();
    }

    /**
     * Maps a directory type to a folder under the app's private files directory and creates it on
     * first use. With DirTypeInstrument at 0, type 0 gives DownloadInstrumentAudio, type 1 gives
     * DownloadPreviewAudio, and any other value gives the files directory itself. mkdir creates
     * one level, below the files directory that getFilesDir provides, and its result is not
     * checked.
     */
    public static String downloadAudioFileDirctoryPath(int type) {
        if (type == DirTypeInstrument) {
            File downloadfile = new File(VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "DownloadInstrumentAudio");
            if (!downloadfile.exists()) {
                downloadfile.mkdir();
            }
            return downloadfile.getAbsolutePath();
        } else if (type == DirTypePreview) {
            File downloadfile = new File(VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "DownloadPreviewAudio");
            if (!downloadfile.exists()) {
                downloadfile.mkdir();
            }
            return downloadfile.getAbsolutePath();
        }
        return VoicemashApp.applicationContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Builds the cache path from the URL's last path segment, so ".../a/clip.m4a?x=1" maps to
     * ".../DownloadPreviewAudio/clip.m4a". The query is dropped, different URLs ending in the same
     * file name share one path, and a URL with no path segment gives a file named "null".
     */
    public static String localPreviewFilePathForURL(String urlString) {
        Uri uri = Uri.parse(urlString);
        String fileName = uri.getLastPathSegment();
        return downloadAudioFileDirctoryPath(DirTypePreview) + File.separator + fileName;
    }

    /**
     * Same mapping as localPreviewFilePathForURL, but into the folder that DirTypeInstrument
     * selects.
     */
    public static String localInstrumentFilePathForURL(String urlString) {
        Uri u = Uri.parse(urlString);
        String fileName = null;
        fileName = u.getLastPathSegment();
        return downloadAudioFileDirctoryPath(DirTypeInstrument) + File.separator + fileName;
    }

    /**
     * Wraps an in-memory audio file as a progressive ExoPlayer source; the URI from
     * UriByteDataHelper names the data in both the DataSpec and the MediaItem.
     */
    static public MediaSource createAudioSourceFromByteArray(byte[] array) {
        DataSource.Factory dataSourcefactory;
        final ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(array);
        UriByteDataHelper uriHelper = new UriByteDataHelper();
        final Uri u = uriHelper.getUri(array);
        // Every createDataSource call returns the one ByteArrayDataSource created above, so the
        // player reads through a single shared source rather than a fresh one per load.
        dataSourcefactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return byteArrayDataSource;
            }
        };

        DataSpec dataSpec = null;
        // The spec covers the whole array: position 0, C.LENGTH_UNSET as the length, no cache key
        // and no flags.
        dataSpec = new DataSpec(u, 0, 0, C.LENGTH_UNSET, null, 0);
        // The source is opened here, before the player uses it; an IOException is printed and
        // swallowed, so the media source is returned even when this open fails.
        try {
            byteArrayDataSource.open(dataSpec);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // DRM is switched off and the default load-error policy applies, the same setup as
        // createAudioSourceWithUrl.
        DrmSessionManager drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED;
        LoadErrorHandlingPolicy errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

        // A 1024 × 1024 = 1,048,576-byte continue-loading check interval.
        ProgressiveMediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourcefactory, extractorsFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .setLoadErrorHandlingPolicy(errorHandlingPolicy)
                        .setContinueLoadingCheckIntervalBytes(1024 * 1024)
                        .createMediaSource(MediaItem.fromUri(u));

        return videoSource;
    }

    /**
     * Builds a progressive source for a remote URL whose reads go through
     * CacheDataSourceFactory.sharedCacheDataSourceFactory, which receives 1073741824 (1024³) and
     * 1048576 (1024²) as its two size arguments; the continue-loading interval is 1024 × 1024
     * bytes, as for byte arrays.
     */
    static public MediaSource createAudioSourceWithUrl(String urlString) {
        CacheDataSourceFactory cache = CacheDataSourceFactory.sharedCacheDataSourceFactory(VoicemashApp.applicationContext, 1073741824L, 1048576L);

        final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        DrmSessionManager drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED;
        LoadErrorHandlingPolicy errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

        Uri uri = Uri.parse(urlString);
        ProgressiveMediaSource videoSource =
                new ProgressiveMediaSource.Factory(cache, extractorsFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .setLoadErrorHandlingPolicy(errorHandlingPolicy)
                        .setContinueLoadingCheckIntervalBytes(1024 * 1024)
                        .createMediaSource(MediaItem.fromUri(uri));

        return videoSource;
    }

    /**
     * Reads a whole file into an array sized by file.length(). On IOException the error goes to
     * ParseHelper.logError with grade ErrorGrade_Error and a label built from the current user's
     * id, so that path needs a logged-in user. The array is returned anyway, with unread bytes
     * left as zero.
     */
    public static byte[] readFileToByteArray(File file) {
        FileInputStream fis = null;
        // Creating a byte array using the length of the file
        // file.length returns long which is cast to int
        byte[] bArray = new byte[(int) file.length()];
        try {
            fis = new FileInputStream(file);
            fis.read(bArray);
            fis.close();

        } catch (IOException ioExp) {
            ParseHelper.logError(ioExp.getMessage(), "u_" + ParseUser.getCurrentUser().getObjectId() + "_func_saveToLocalDraft", ErrorGrade_Error);
            ioExp.printStackTrace();
        }
        return bArray;
    }

    /**
     * Copies src into dst with one FileChannel.transferTo call from offset 0 over the source's
     * full size; FileOutputStream truncates an existing dst first, and any IOException goes to the
     * caller.
     */
    static public void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Hides the keyboard for the fragment's window; the fragment must be attached and its view
     * created, because getActivity() and getView() are both dereferenced.
     */
    public static void hideSoftKeyboard(Fragment fragment) {
        InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
    }

    /**
     * Shows a one-button alert whose button listener is empty, so tapping the button only
     * dismisses the dialog.
     */
    public static void showAlert(String title, String message, Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title).setMessage(message).setPositiveButton("好的", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Two-button variant: the caller names the positive button and the negative label is fixed.
     * Either listener may be null, and such a button only dismisses the dialog.
     */
    public static void showAlert(String title, String message, Context c, String positiveTitle, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title).setMessage(message).setPositiveButton(positiveTitle, positiveListener).setNegativeButton("取消", negativeListener);
        builder.show();
    }

    /**
     * Confirm shortcut with the fixed positive label and a null negative listener, so the negative
     * button still appears and only dismisses.
     */
    public static void showAlert(String title, String message, Context c, DialogInterface.OnClickListener positiveListener) {
        showAlert(title, message, c, "好的", positiveListener, null);
    }

    /**
     * Short snackbar whose action listener does nothing, so tapping the action only closes it; the
     * action text takes colorPrimaryDark from the passed context's resources.
     */
    public static void showSnackBar(View view, String text, Context context) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        snackbar.setAction("好", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snackbar.setActionTextColor(context.getResources().getColor(R.color.colorPrimaryDark, null));
        snackbar.show();
    }

    /**
     * Appends a thumbnail directive to the file URL as a query key with a null value. For 200 ×
     * 100 the key text is
     * "imageMogr/v2/auto-orient/thumbnail/!200x100r/gravity/center/crop/200x100". Any exception
     * while the URL is built makes the method return null.
     */
    public static String getThumbnailURLForFile(int width, int height, ParseFile file) {
        try {
            String widthStr = Integer.toString(width);
            String heightStr = Integer.toString(height);

            // The crop size repeats the requested width and height.
            String centerWidthStr = Integer.toString(width);
            String centerHeightStr = Integer.toString(height);

            String urlString = file.getUrl();
            Uri url = Uri.parse(urlString);
            Uri.Builder b = url.buildUpon();

            b.appendQueryParameter("imageMogr/v2/auto-orient/thumbnail/!" + widthStr + "x" + heightStr + "r/gravity/center/crop/" + centerWidthStr + "x" + centerHeightStr, null);

            String thumbnailImageURL = b.build().toString();
            // Uri.Builder writes a null value as the text "=null" after the key; this removes
            // every such occurrence anywhere in the URL and leaves the directive as a bare key.
            thumbnailImageURL = thumbnailImageURL.replace("=null", "");

            return thumbnailImageURL;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a full-screen, untitled dialog with a black background. Glide loads the image once the
     * dialog is shown, using the caller's context, so the request is tied to that context.
     */
    static public void showImage(final Context context, final String uriStr) {
        final Dialog nagDialog = new Dialog(context, android.R.style.Theme_Light);
        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        nagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // The view itself is created with the application context; its layout params are then
        // replaced with FrameLayout ones, and both fill the parent.
        final ImageView imgView = new ImageView(VoicemashApp.applicationContext);
        nagDialog.addContentView(imgView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imgView.setLayoutParams(lp);

        nagDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onShow(DialogInterface arg0) {
				Glide.with(context)
						.asBitmap()
						.load(uriStr)
						.into(imgView);
            }
        });
        nagDialog.show();
    }

    /**
     * Returns the nested map stored under the string key "2" of the patch map, or null when the
     * map is absent or lacks that key. The cast is unchecked, so the entries' types are only
     * checked when a caller assigns them to String.
     */
    private static Map<String, String> getCurrentPatchMap(Map<String, Object> map) {
        if (map != null && map.containsKey(String.valueOf(2))) {
            return (Map<String, String>) map.get(String.valueOf(2));
        }
        return null;
    }

    /**
     * Label in the form "u_<objectId>" for the current user; it needs a logged-in user.
     */
    public static String getLogLabel() {
        return "u_" + ParseUser.getCurrentUser().getObjectId();
    }

    /**
     * Blocks the calling thread until one of the two GET requests answers, or both fail, which
     * gives the placeholder "0.0.0.0". Volley delivers responses on the main thread, so calling
     * this on the main thread would wait forever. Call it only from a worker thread, as logLogout
     * does.
     */
    public static String getPublicIPBlockMethod() {
        // The AtomicReference is both the result slot and the monitor: listeners set it and notify
        // under its lock, and the caller waits on it below. failures counts error responses from
        // both requests under the same lock.
        final AtomicReference<String> ip = new AtomicReference<>();
        final int[] failures = {0};
        final Context context = VoicemashApp.applicationContext;
        // Instantiate the cache
        final Cache cache = new DiskBasedCache(new File(context.getCacheDir(), "volley"));
        // Set up the network to use HttpURLConnection as the HTTP client.
        final Network network = new BasicNetwork(new HurlStack());
        // Instantiate the RequestQueue with the cache and network.
        final RequestQueue queue = new RequestQueue(cache, network);
        // Start the queue
        queue.start();
        // Formulate the request and handle the response.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://icanhazip.com/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // publicIP is updated together with the result so later callers can reuse
                        // it; the queue stops after the first answer, so the other request's
                        // outcome may never be delivered.
                        synchronized (ip) {
                            publicIP = response;
                            ip.set(response);
                            ip.notify();
                        }
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Log.d("Vally", "timeout: ");
                        }
                        synchronized (ip) {
                            // Only the second failure ends the wait; with one request failed and
                            // the other still pending, the count is 1 and the caller keeps waiting
                            // for the remaining request.
                            if (++failures[0] == 2) {
                                ip.set("0.0.0.0");
                                ip.notify();
                                queue.stop();
                            }
                        }
                    }
                });
        // 3000 ms initial timeout with one retry; with multiplier 1 the retry's timeout grows to
        // 6000 ms, so one request can take about 9 seconds before it fails.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                1,
                1f));
        // A second, independent echo endpoint with identical handling; whichever answers first
        // decides the result.
        StringRequest stringRequestBackupIP = new StringRequest(Request.Method.GET, "http://checkip.amazonaws.com/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (ip) {
                            publicIP = response;
                            ip.set(response);
                            ip.notify();
                        }
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Log.d("Vally", "timeout: ");
                        }
                        synchronized (ip) {
                            if (++failures[0] == 2) {
                                ip.set("0.0.0.0");
                                ip.notify();
                                queue.stop();
                            }
                        }
                    }
                });
        stringRequestBackupIP.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                1,
                1f));
        // Both requests are queued at once, so the second does not wait for the first to time out.
        queue.add(stringRequestBackupIP);
        queue.add(stringRequest);
        // Block until one of the requests delivers an address, or both have failed
        synchronized (ip) {
            // The loop re-checks the slot after every wake-up, so a spurious wake-up cannot return
            // null.
            while (ip.get() == null) {
                try {
                    ip.wait();
                } catch (InterruptedException e) {
                    // On interrupt the queue is stopped and the placeholder is returned, the same
                    // result as two failures.
                    queue.stop();
                    return "0.0.0.0";
                }
            }
        }
        return ip.get();
    }

    /**
     * Last address from a successful request, also assigned by logLogout from
     * getPublicIPBlockMethod's return value.
     */
    private static String publicIP;

    /**
     * Collects device facts into a nested JSON object with the keys cpu, device, system, app and
     * os; the app version "1.1" and build 2 are fixed literals and are not read from the package.
     */
    public static JSONObject getDetailDeviceInfo() {
        JSONObject deviceJSON = new JSONObject();
        JSONObject cpuJSON = new JSONObject();
        JSONObject systemJSON = new JSONObject();
        JSONObject appJSON = new JSONObject();
        JSONObject appOSJSON = new JSONObject();
        JSONObject deviceInfo = new JSONObject();

        String resolution;
        int width = 0;
        int height = 0;

        // getRealSize reports the full display in pixels, system bars included, giving a string
        // such as "1080x2340".
        WindowManager windowManager = (WindowManager) VoicemashApp.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        windowManager.getDefaultDisplay().getRealSize(p);
        width = p.x;
        height = p.y;
        resolution = width + "x" + height;

        try {
            appJSON.put("version", "1.1");
            appJSON.put("build", 2);

            cpuJSON.put("abi", Arrays.toString(Build.SUPPORTED_ABIS));

            systemJSON.put("apiLevel", Build.VERSION.SDK_INT);
            systemJSON.put("release", Build.VERSION.RELEASE);

            deviceInfo.put("model", Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.MODEL);
            deviceInfo.put("res", resolution);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("fingerprint", Build.FINGERPRINT);

            deviceInfo.put("host", Build.HOST);


            appOSJSON.put("lang", Locale.getDefault().toString());


            // The sub-objects are attached only at the end, so if an earlier put throws, the
            // swallowed exception leaves the result as an empty object.
            deviceJSON.put("cpu", cpuJSON);
            deviceJSON.put("device", deviceInfo);
            deviceJSON.put("system", systemJSON);
            deviceJSON.put("app", appJSON);
            deviceJSON.put("os", appOSJSON);
        } catch (Exception e) {

        }
        return deviceJSON;
    }

    /**
     * Reports whether the package manager can resolve the name; false comes only from
     * NameNotFoundException.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class ParseHelper {
        /**
         * Query for one post by id that skips posts flagged del == true; whereNotEqualTo also
         * matches posts where del is unset. The include calls fetch the listed pointers in the
         * same request.
         */
        public static ParseQuery<ParseObject> getOneDetailedPostQueryWithPostId(String postId) {
            ParseQuery<ParseObject> postQuery = ParseQuery.getQuery("VM_MusicClipPost");
            postQuery.whereEqualTo("objectId", postId);
            postQuery.whereNotEqualTo("del", true);
            postQuery.include("mv").include("refMusicClip").include("author").include("refLyricWork").include("followSingPost").include("refInvite").include("at");
            return postQuery;
        }

        /**
         * Query for one user by id, with the userInfo pointer fetched in the same request.
         */
        public static ParseQuery<ParseUser> getOneDetailedUserQueryWithUserId(String userId) {
            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
            userQuery.whereEqualTo("objectId", userId);
            userQuery.include("userInfo");
            return userQuery;
        }

        /**
         * Writes the same ELog record as logInfo, queued with saveEventually; grade takes the
         * LogGrade values.
         */
        public static void logError(String desc, String label, int grade) {
            ParseObject elog = ParseObject.create("ELog");
            elog.put("desc", desc);
            elog.put("label", label);
            elog.put("grade", grade);
            elog.put("desc",desc);
            elog.saveEventually();
        }

        public static class LogGrade {
            public static final int Debug = 0;
            public static final int Info = 1;
            public static final int Warn = 2;
            public static final int Error = 3;
            public static final int Fatal = 4;
        }
    }

    public static class AccountHelper {
        public static final String FOLLOW_ACTIN = "follow";
        public static final String UNFOLLOW_ACTIN = "unfollow";

        /**
         * Switches local state to a user. The default Realm configuration moves to that user's
         * file first, then four background queries fill the liked-post, followee, follower and
         * liked-playlist id sets unless they are already stored. The keys come from the argument
         * but the queries filter on ParseUser.getCurrentUser(), so call this after the user has
         * become the current user.
         */
        public static void changeAccountToUser(ParseUser user) {
            RealmHelper.setDefaultRealmDataBaseForUser(user);
            getLikedPostPrefForUser(user);
            getFolloweeIdPrefForUser(user);
            getFollowerIdPrefForUser(user);
            getPlayListIdPrefForUser(user);
        }

        /**
         * Runs the followUnFollow cloud function, then fetches the target's userInfo and adjusts
         * counts locally: follow adds 1 to the target's followerCount and to the current user's
         * followeeCount, and any other action subtracts 1. callback runs only after the final
         * save; if either cloud call fails or returns no info, it is never called.
         */
        public static void followUnFollowUser(final ParseUser userObj, final String action, final SaveCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("opuid", ParseUser.getCurrentUser().getObjectId());
            params.put("uid", userObj.getObjectId());
            params.put("action", action);
            ParseCloud.callFunctionInBackground("followUnFollow", params, new FunctionCallback<Boolean>() {
                @Override
                public void done(Boolean success, ParseException e) {
                    // Boolean.TRUE.equals treats a null result the same as false.
                    if (Boolean.TRUE.equals(success)) {
                        HashMap<String, Object> userParams = new HashMap<>();
                        userParams.put("uid", userObj.getObjectId());
                        ParseCloud.callFunctionInBackground("getUserInfoById", userParams,
                                new FunctionCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject userInfo, ParseException e1) {
                                if (e1 == null && userInfo != null) {
                                    // The comparison uses the literal "follow", equal to
                                    // FOLLOW_ACTIN, so UNFOLLOW_ACTIN or any other string
                                    // decrements.
                                    if (action.equals("follow")) {
                                        userInfo.increment("followerCount", 1);
                                        ParseObject currentUserInfo = ParseUser.getCurrentUser().getParseObject("userInfo");
                                        currentUserInfo.increment("followeeCount", 1);
                                    } else {
                                        userInfo.increment("followerCount", -1);
                                        ParseObject currentUserInfo = ParseUser.getCurrentUser().getParseObject("userInfo");
                                        currentUserInfo.increment("followeeCount", -1);
                                    }
                                    // The current user and the target's info object are saved in
                                    // one batch, and the caller's callback receives that batch's
                                    // result.
                                    ParseObject.saveAllInBackground(Arrays.asList(new ParseObject[]{ParseUser.getCurrentUser(),
                                            userInfo}), callback);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Key helpers for the current user; each key is a prefix plus the user's object id, such
         * as "followeeId_u_abc123".
         */
        public static String getCurrentUserFolloweeIdKey() {
            return getUserFolloweeIdKey(ParseUser.getCurrentUser());
        }

        public static String getCurrentUserFollowerIdKey() {
            return getUserFollowerIdKey(ParseUser.getCurrentUser());
        }

        public static String getCurrentUserLikedPlayListIdKey() {
            return getUserLikedPlayListIdKey(ParseUser.getCurrentUser());
        }

        public static String getCurrentUserLikedPostIdKey() {
            return getUserLikedPostIdKey(ParseUser.getCurrentUser());
        }

        /**
         * Fills the followee id set only when no set is stored under the key. A stored empty set
         * counts as present, so the fetch happens once per user while the key exists. Up to 10000
         * rows are read; on error nothing is stored, so the next account switch tries again.
         */
        private static void getFolloweeIdPrefForUser(ParseUser user) {
            final String userFolloweeIdKey = getUserFolloweeIdKey(user);
            if (PrefsIoUtil.getStringSet(userFolloweeIdKey, null) == null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Followee");
                query.whereEqualTo("user", ParseUser.getCurrentUser());
                // Only the followee pointer's id is selected, and getParseUser then reads that id
                // from the pointer.
                query.selectKeys(Collections.singletonList("followee.objectId"));
                query.setLimit(10000);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            HashSet<String> idSet = new HashSet<>();
                            for (ParseObject object : list) {
                                idSet.add(object.getParseUser("followee").getObjectId());
                            }
                            PrefsIoUtil.setStringSet(userFolloweeIdKey, idSet);
                        }
                    }
                });
            }
        }

        /**
         * Same pattern as the followee fetch, for the Follower class and its follower pointer.
         */
        private static void getFollowerIdPrefForUser(ParseUser user) {
            final String userFollowerIdKey = getUserFollowerIdKey(user);
            if (PrefsIoUtil.getStringSet(userFollowerIdKey, null) == null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Follower");
                query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.selectKeys(Collections.singletonList("follower.objectId"));
                query.setLimit(10000);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            HashSet<String> idSet = new HashSet<>();
                            for (ParseObject object : list) {
                                idSet.add(object.getParseUser("follower").getObjectId());
                            }
                            PrefsIoUtil.setStringSet(userFollowerIdKey, idSet);
                        }
                    }
                });
            }
        }

        /**
         * Collects the ids of posts whose relateLikers matches the current user; the query sorts
         * newest first, but the stored HashSet keeps no order.
         */
        private static void getLikedPostPrefForUser(ParseUser user) {
            final String userLikedPostIdKey = getUserLikedPostIdKey(user);
            if (PrefsIoUtil.getStringSet(userLikedPostIdKey, null) == null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicClipPost");
                query.whereEqualTo("relateLikers", ParseUser.getCurrentUser());
                query.selectKeys(Collections.singletonList("objectId"));
                query.setLimit(10000);
                query.orderByDescending("createdAt");
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            HashSet<String> idSet = new HashSet<>();
                            for (ParseObject object : list) {
                                idSet.add(object.getObjectId());
                            }
                            PrefsIoUtil.setStringSet(userLikedPostIdKey, idSet);
                        }
                    }
                });
            }
        }

        /**
         * Same pattern for liked playlists in VM_MusicPlayList.
         */
        private static void getPlayListIdPrefForUser(ParseUser user) {
            final String userLikedPlayListIdKey = getUserLikedPlayListIdKey(user);
            if (PrefsIoUtil.getStringSet(userLikedPlayListIdKey, null) == null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicPlayList");
                query.whereEqualTo("relateLikers", ParseUser.getCurrentUser());
                query.selectKeys(Collections.singletonList("objectId"));
                query.setLimit(10000);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            HashSet<String> idSet = new HashSet<>();
                            for (ParseObject object : list) {
                                idSet.add(object.getObjectId());
                            }
                            PrefsIoUtil.setStringSet(userLikedPlayListIdKey, idSet);
                        }
                    }
                });
            }
        }

        private static String getUserFolloweeIdKey(ParseUser user) {
            return "followeeId_u_" + user.getObjectId();
        }

        private static String getUserFollowerIdKey(ParseUser user) {
            return "followerId_u_" + user.getObjectId();
        }

        private static String getUserLikedPlayListIdKey(ParseUser user) {
            return "likedPlayListId_u_" + user.getObjectId();
        }

        private static String getUserLikedPostIdKey(ParseUser user) {
            return "likedPostId_u_" + user.getObjectId();
        }
    }

    public static class RealmHelper {
        public static class MyMigration implements RealmMigration {

            /**
             * No migration steps run for any pair of versions.
             */
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

            }

            /**
             * Every MyMigration equals every other one and hashes to 1, so configurations built by
             * separate calls, each with a fresh instance, compare equal.
             */
            @Override
            public boolean equals(Object o) {
                return o instanceof MyMigration;
            }

            @Override
            public int hashCode() {
                return 1;
            }
        }

        /**
         * Sets the default Realm to a per-user file named from the lower-cased object id, such as
         * "abc123.realm", at schema version 1. Later Realm.getDefaultInstance() calls open that
         * file until another user is set.
         */
        public static void setDefaultRealmDataBaseForUser(ParseUser user) {
            RealmConfiguration.Builder baseConfig =
                    new RealmConfiguration.Builder();

            baseConfig.schemaVersion(1);

            baseConfig.migration(new MyMigration());

            String fileName = user.getObjectId().toLowerCase() + ".realm";

            // Sanity checks
            if (fileName == null || fileName.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            baseConfig.name(fileName);

            RealmConfiguration rc = baseConfig.build();
            Realm.setDefaultConfiguration(rc);
        }
    }

    public static class StringFormatHelper {
        @SuppressLint("DefaultLocale")
        public static String getTimeStringFromTotalTime(int duration) {
            // Splits a count of seconds into fields: 3725 gives 1 h, 2 min, 5 s and formats as
            // "01:02:05", while 125 gives "02:05". Hours take every full 3600, so minutes stay
            // below 60, and hours are shown only when nonzero.
            int hour = duration / 60 / 60;
            duration = duration - hour * 60 * 60;
            int minute = duration / 60;
            duration = duration - minute * 60;
            int second = duration;
            if (hour > 0) {
                return String.format("%02d:%02d:%02d", hour, minute, second);
            } else {
                return String.format("%02d:%02d", minute, second);
            }
        }
    }

    public static class DateFormatHelper {
        /**
         * Context codes for getDisplayDateStringFromDate; codes 2 and 3, and any unknown value,
         * produce an empty string.
         */
        static public int DATE_IN_POST_COMMENT = 0;
        static public int DATE_IN_COMMON_POST = 1;
        static public int DATE_IN_DRAFT_POST = 2;
        static public int DATE_IN_MYWORK_POST = 3;

        /**
         * For comments, a date more than six months back gives an empty string. Otherwise, and for
         * common posts of any age, a date in the current calendar year drops the first five
         * characters of DateUtil.getSimpleDateString, and other years keep the full string.
         */
        static public String getDisplayDateStringFromDate(Date date, int type) {
            Calendar c = new GregorianCalendar();
            c.setTime(date);
            Date now = new Date();
            Calendar c2 = new GregorianCalendar();
            c2.setTime(now);
            Calendar nowC = Calendar.getInstance();
            // limitDate is now minus six calendar months, so a comment dated seven months ago
            // shows no date.
            nowC.add(Calendar.MONTH, -6);
            Date limitDate = nowC.getTime();
            if (type == DATE_IN_POST_COMMENT) {
                if (date.before(limitDate)) {
                    return "";
                } else {
                    if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
                        return DateUtil.getSimpleDateString(date).substring(5);
                    } else {
                        return DateUtil.getSimpleDateString(date);
                    }
                }
            } else if (type == DATE_IN_COMMON_POST) {
                if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
                    return DateUtil.getSimpleDateString(date).substring(5);
                } else {
                    return DateUtil.getSimpleDateString(date);
                }
            } else if (type == DATE_IN_DRAFT_POST) {
                return "";
            }
            return "";
        }
    }

    public static class RegexHealper {

        /**
         * A topic is 1 to 40 characters other than '#' between two '#' marks; longer runs do not
         * match.
         */
        private static final Pattern topicTagPattern = Pattern.compile("#([^#]{1,40})#");

        /**
         * Returns each topic with the index where its text starts, just after the opening '#': "hi
         * #rock# and #jazz#" gives ("rock", 4) and ("jazz", 15). The closing '#' is consumed, so
         * "#a#b#" yields only "a". The LinkedHashSet keeps match order, and matches at different
         * positions stay separate entries.
         */
        public static Set<Pair<String, Integer>> getTopicList(String inputString) {
            Set<Pair<String, Integer>> topicList = new LinkedHashSet<Pair<String, Integer>>();
            Matcher m = topicTagPattern.matcher(inputString);
            while (m.find()) {
                String tag = m.group(1);
                Integer start = m.start(1);
                topicList.add(new Pair<String, Integer>(tag, start));
            }
            return topicList;
        }
    }

    public static class TimerHelper {
        /**
         * Runs a task at a fixed rate on its own single-thread scheduler; pause and resume may be
         * called any number of times.
         */
        private Runnable mRunnable;
        private ScheduledExecutorService scheduledExecutorService;
        private ScheduledFuture<?> future;
        private long mInitDelayInMS;
        private long mPeriodInMS;

        public TimerHelper(Runnable runnable, long initDelayMS, long periodMS) {

            mRunnable = runnable;
            mInitDelayInMS = initDelayMS;
            mPeriodInMS = periodMS;
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }

        /**
         * cancel(true) interrupts a run in progress; the executor stays alive, so resumeTimer can
         * schedule again.
         */
        public void pauseTimer() {
            if (future != null) {
                future.cancel(true);
            }
        }

        /**
         * Any earlier schedule is cancelled first, so at most one is active, and the new one waits
         * the full initial delay again. periodMS must be positive or scheduleAtFixedRate throws,
         * and if the runnable throws, later runs of that schedule are suppressed.
         */
        public void resumeTimer() {
            if (future != null) {
                future.cancel(true);
            }
            future = scheduledExecutorService.scheduleAtFixedRate(mRunnable, mInitDelayInMS, mPeriodInMS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Checks for a newer Android build and offers it in a dialog; the context must be an Activity,
     * since the permission requests cast it. After a skip, checks stop for 24 hours: a skip at
     * 10:00 suppresses them until 10:00 the next day.
     */
    public static void getLatestVersion(final Context context) {
        ParseQuery<ParseObject> appVersionQuery = ParseQuery.getQuery("AppVersion");
        appVersionQuery.whereEqualTo("platform", "android");
        appVersionQuery.orderByDescending("createdAt");
        boolean shouldNOTDownloadByLastUpdate = false;
        if (PrefsIoUtil.getLong("lastSkipUpdateAt", 0) > 0) {
            Date lastSkipUpdateDate = new Date(PrefsIoUtil.getLong("lastSkipUpdateAt", 0));
            Calendar c = Calendar.getInstance();
            c.setTime(lastSkipUpdateDate);
            c.add(Calendar.HOUR, 24);
            Date nextShouldUpdateDate = c.getTime();
            Date d = new Date();
            if (nextShouldUpdateDate.compareTo(d) > 0) {
                shouldNOTDownloadByLastUpdate = true;
            }
        }
        if (shouldNOTDownloadByLastUpdate) {
            return;
        }
        // The query result may come from a cache up to 24 h old (86,400,000 ms), and the network
        // is used only when no cached result exists.
        appVersionQuery.setMaxCacheAge(24 * 60 * 60 * 1000);
        appVersionQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        appVersionQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                // The error argument is not examined; a missing object makes the calls below
                // throw, and the catch at the end only logs that.
                try {
                    PackageInfo pInfo = VoicemashApp.applicationContext.getPackageManager().getPackageInfo(VoicemashApp.applicationContext.getPackageName(), 0);
                    long version_code = 1;
                    // getLongVersionCode exists from API 28; older systems read the int
                    // versionCode.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        version_code = pInfo.getLongVersionCode();
                    } else {
                        version_code = pInfo.versionCode;
                    }
                    // The installed build counts as current when its code is at least the server's
                    // versionCode, and then no dialog appears.
                    if (version_code >= object.getLong("versionCode")) {
                        return;
                    }
                    //宣布需要获取新版本的应用并提供一个下载的链接
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View dialogView =  inflater.inflate(R.layout.dialog_appupdate,null);
					final ProgressBar downloadProgressBar = dialogView.findViewById(R.id.dialog_app_update_progress);
					// The progress bar stays hidden until a download starts.
					downloadProgressBar.setVisibility(View.INVISIBLE);
					TextView updateDescTextView = dialogView.findViewById(R.id.dialog_app_update_desc_textview);
					updateDescTextView.setMovementMethod(new ScrollingMovementMethod());
					String updateDesc = object.getString("updateDesc");
					updateDescTextView.setText(updateDesc);
					builder.setView(dialogView);
					// A null listener is set here and the real one is attached after show(); a
					// listener set on the button itself replaces the dialog's dismiss-on-click,
					// which keeps the dialog open during the download.
					builder.setPositiveButton("立刻更新", null);
					// An optional update gets a button that stores the skip time read at the top
					// of this method.
					if(!object.getBoolean("forceUpdate")) {
						builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								PrefsIoUtil.setLong("lastSkipUpdateAt", new Date().getTime());
								dialogInterface.dismiss();
							}
						});
					}
					else {
						// A forced update cannot be cancelled; the key listener consumes every key
						// except Back, which it passes on and which the non-cancelable dialog then
						// ignores.
						builder.setCancelable(false);
						DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									return false;
								} else {
									return true;
								}
							}
						};
						builder.setOnKeyListener(keyListener);
					}
					AlertDialog alert = builder.create();
					alert.show();
					// getButton returns the button only after show(), so this order is required.
					final Button positionButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
					positionButton.setOnClickListener(new View.OnClickListener() {
						// Below API 26, from API 23 on, a missing storage write permission is
						// requested and this tap ends, so the user taps again once it is granted;
						// request code 1 identifies the request in the Activity's result callback.
						@Override
						public void onClick(View view) {
                            //check write permission
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    boolean checkWriteStorageAccessPassed = true;
                                    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                        checkWriteStorageAccessPassed = false;
                                    }
                                    if (checkWriteStorageAccessPassed == false) {
                                        return;
                                    }
                                }
                            } else {
                                // From API 26, the storage check runs only while the app cannot
                                // yet request package installs and the system is below API 29.
                                if (!context.getPackageManager().canRequestPackageInstalls()) { //android 8
                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        boolean checkWriteStorageAccessPassed = true;
                                        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                            checkWriteStorageAccessPassed = false;
                                        }
                                        if (checkWriteStorageAccessPassed == false) {
                                            return;
                                        }
                                    }
                                }
                            }
						    // The button is disabled before the download starts, so further taps
						    // cannot start a second download.
						    positionButton.setEnabled(false);
							positionButton.setText("更新中");
							downloadProgressBar.setVisibility(View.VISIBLE);
                            String downloadURL = "";
                            String downloadURLMD5 = "";
                            boolean downloadScript = false;
                            // A patch entry under key "2" takes precedence and marks the download
                            // as a patch to apply; otherwise the fullDown entry is used. Each
                            // entry supplies url and md5.
                            if (getCurrentPatchMap(object.getMap("patch")) != null) {
                                downloadURL = getCurrentPatchMap(object.getMap("patch")).get("url");
                                downloadURLMD5 = getCurrentPatchMap(object.getMap("patch")).get("md5");
                                downloadScript = true;
                            } else {
                                downloadURL = (String)((Map<String,Object>)object.getMap("fullDown")).get("url");
                                downloadURLMD5 = (String)((Map<String,Object>)object.getMap("fullDown")).get("md5");
                            }
                            final String finalDownloadURLMD5 = downloadURLMD5;
                            final boolean finalDownloadScript = downloadScript;
                            final FileDownloadManager downloadManager = new FileDownloadManager(new FileDownloadManager.AsyncResponse() {
                                @Override
                                public void onDownloadProgress(int progress) {
                                    // Scales the downloader's progress to the bar: with bar max
                                    // 100, progress 250 and a maximum of 1000 from
                                    // FileDownloadManager, the bar shows 25. The 1.0 factor forces
                                    // floating-point division.
                                    downloadProgressBar.setProgress((int)(downloadProgressBar.getMax()*progress*1.0/FileDownloadManager.getmMaxProgress()));
                                }

                                @Override
                                public void onSaveFileFinish(String downloadedApkPath) {
                                    // A null path means the download failed; the button stays
                                    // disabled and shows the failure text.
                                    if (downloadedApkPath == null) {
                                        positionButton.setText("更新失败");
                                        return;
                                    }
                                    File downloadFile = new File(downloadedApkPath);
                                    // On a checksum mismatch nothing further happens, and the
                                    // button stays disabled.
                                    if (MD5.checkMD5(finalDownloadURLMD5,downloadFile) == true) {
                                        String finalApkPath = downloadedApkPath;
                                        // A patch is first applied to the installed APK; the
                                        // resulting file must then carry this app's package name
                                        // and signatures before it is installed.
                                        if (finalDownloadScript) {
                                            finalApkPath = genApkFromPatch(downloadFile);
                                        }
                                        if (!isSignedLikeThisApp(finalApkPath)) {
                                            positionButton.setText("更新失败");
                                            return;
                                        }
                                        ApkExtract.install(context, finalApkPath);
                                    }
                                }
                            });
							// The download goes to the downloadUpdate folder in private storage
							// and runs on AsyncTask's shared thread pool.
							downloadManager.setmDownloadedPath(VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "downloadUpdate");
							downloadManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadURL);

						}
					});
                } catch (Exception ex) {
                    // Exceptions from the query result, the dialog build or the package lookup are
                    // only logged here.
                    Log.d("TAG", "done: " + ex.getMessage());
                }

            }
        });
    }

    /**
     * Accepts an APK only when it parses, names this app's package and has a signature set equal
     * to the installed one's, in any order; any exception gives false.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = VoicemashApp.applicationContext.getPackageManager();
            String packageName = VoicemashApp.applicationContext.getPackageName();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // An archive that cannot be parsed gives null info and is rejected here, as is one
            // with an empty signature array.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds a full APK from the downloaded patch: the installed APK path from
     * ApkExtract.extract() and the patch go to BsPatch.bspatch(old, new, patch), which writes
     * update/dest.apk. The path is returned as it is, and the caller's signature check must then
     * pass before install.
     */
    private static String genApkFromPatch(File patchFile) {
        String specifiedDir = VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "update";
        File fileDirectory = new File(specifiedDir);
        if (fileDirectory.exists()) {
            fileDirectory.delete();
            // An empty folder is gone now; a full one stays, as delete() removes only empty ones.
            fileDirectory.mkdirs();
        } else {
            fileDirectory.mkdirs();
        }
        String destApkPath = fileDirectory.getAbsolutePath() + File.separator + "dest.apk";
        String oldFile = ApkExtract.extract();//old apk path
        String patch = patchFile.getAbsolutePath();//patch path
        String newFile = destApkPath; //new apk file output path
        BsPatch.bspatch(oldFile, newFile, patch);
        return newFile;
    }

    /**
     * Posts notification id 0, whose tap opens the APK in the installer, then shows an alert
     * pointing to the notification shade. When notifications are off, a separate alert is shown
     * first and the notification is still posted. Posting again with id 0 replaces the earlier
     * notification.
     */
    public static void showInstallPackageNotification(String title, String contentText, String apkPath, Context context) {
        File installPackageFile = new File(apkPath);

        CharSequence textTitle = title;
        CharSequence textContent = contentText;

        int buildApiVersion = 1;
        // buildApiVersion stays 1 below API 24, which sends the check to the AppOpsManager path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buildApiVersion = Build.VERSION.SDK_INT;
        }
        boolean isEnable = false;
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        if (buildApiVersion >= Build.VERSION_CODES.N) {
            isEnable = compat.areNotificationsEnabled();
        } else {
            // Below API 24, checkOpNoThrow is called through reflection with the
            // OP_POST_NOTIFICATION code. Any reflection failure counts as enabled, so the alert
            // appears only when the op is reported as not allowed.
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class<?> appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
                        Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the argument passed to get is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                isEnable = ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg)
                        == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                isEnable = true;
            } catch (NoSuchMethodException e) {
                isEnable = true;
            } catch (NoSuchFieldException e) {
                isEnable = true;
            } catch (InvocationTargetException e) {
                isEnable = true;
            } catch (IllegalAccessException e) {
                isEnable = true;
            } catch (RuntimeException e) {
                isEnable = true;
            }
        }
        if (isEnable == false) {
            String tip = "更新文件已经放置在系统下载文件夹里(打开APP通知即可从通知栏安装更新)";
            showAlert("安装更新", tip, context);
        }
        List<NotificationCompat.Action> mActions = new ArrayList<>();
        List<NotificationCompat.Action> mInvisibleActions = new ArrayList<>();

        // The bare Notification only carries the time, stream, icon and auto-cancel defaults,
        // which the builder below copies field by field.
        Notification mNotification = new Notification();
        mNotification.when = System.currentTimeMillis();
        mNotification.audioStreamType = Notification.STREAM_DEFAULT;
        List<String> mPeople = new ArrayList<>();
        mNotification.icon = R.drawable.ic_icon_noti;

        int mColor = VoicemashApp.applicationContext.getColor(R.color.colorPrimary);

        // Texts longer than 5120 characters are truncated
        if (title != null && title.length() > 5120) {
            textTitle = title.subSequence(0, 5120);
        }

        if (contentText != null && contentText.length() > 5120) {
            textContent = contentText.subSequence(0, 5120);
        }

        // FLAG_AUTO_CANCEL turns into setAutoCancel(true) below, so tapping the notification
        // removes it.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From API 24 the file is shared through the app's FileProvider with a read grant, because
        // exposing a plain file URI to another app throws there; older systems use the file URI
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(
                    context, "com.torlalix.voicemash.fileprovider", installPackageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        } else {
            Uri fileUri = Uri.fromFile(installPackageFile);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        }
        PendingIntent mContentIntent = PendingIntent.getActivity(VoicemashApp.applicationContext, 0, intent, 0);

        NotificationManager mNotificationManager = (NotificationManager) VoicemashApp.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification;
        ArrayList<Notification> wearableNotifications = new ArrayList<>();
        Bundle carExtensions = new Bundle();
        Notification.Builder builder;
        // From API 26 the notification is posted to channel "CHANNEL_ID" and is shown only if a
        // channel with that id exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "CHANNEL_ID");
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setWhen(mNotification.when)
                .setSmallIcon(mNotification.icon, mNotification.iconLevel)
                .setContent(mNotification.contentView)
                .setTicker(mNotification.tickerText, null)
                .setVibrate(mNotification.vibrate)
                .setLights(mNotification.ledARGB, mNotification.ledOnMS, mNotification.ledOffMS)
                .setOngoing((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(mNotification.defaults)
                .setContentTitle(textTitle)
                .setContentText(textContent)
                .setContentInfo(null).setContentIntent(mContentIntent)
                .setDeleteIntent(mNotification.deleteIntent)
                .setFullScreenIntent(null, (mNotification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // Each action is rebuilt as a platform action with generated replies off and semantic
        // action none, and the same settings are written into its extras under the support-library
        // keys.
        for (NotificationCompat.Action action : mActions) {
            Bundle actionExtras = new Bundle();
            Notification.Action.Builder actionBuilder =
                    new Notification.Action.Builder(null, null, null);
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                actionBuilder.setAllowGeneratedReplies(false);
            }
            actionExtras.putInt("android.support.action.semanticAction", NotificationCompat.Action.SEMANTIC_ACTION_NONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actionBuilder.setContextual(false);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", false);
            actionBuilder.addExtras(actionExtras);
            builder.addAction(actionBuilder.build());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setShowWhen(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(null)
                    .setColor(mColor)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(null)
                    .setSound(mNotification.sound, mNotification.audioAttributes);
            for (String person : mPeople) {
                builder.addPerson(person);
            }

        }
        Bundle extras;
        // Invisible actions, when there are any, are packed into the car extension bundle as one
        // sub-bundle per index; otherwise extras stay null.
        if (mInvisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtender = extras.getBundle("android.car.EXTENSIONS");
            if (carExtender == null) {
                carExtender = new Bundle();
            }

            Bundle invisibleExtras = new Bundle();
            for (int i = 0; i < mInvisibleActions.size(); i++) {
                Bundle actionBundle = new Bundle();
                actionBundle.putInt("icon", 0);
                actionBundle.putCharSequence("title", null);
                actionBundle.putParcelable("actionIntent", null);
                Bundle actionExtras = new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                actionBundle.putBundle("extras", actionExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", false);
                actionBundle.putInt("semanticAction", NotificationCompat.Action.SEMANTIC_ACTION_NONE);
                invisibleExtras.putBundle(Integer.toString(i), actionBundle);
            }
            carExtender.putBundle("invisible_actions", invisibleExtras);
            extras.putBundle("android.car.EXTENSIONS", carExtender);
            carExtensions.putBundle("android.car.EXTENSIONS", carExtender);
        } else {
            extras = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setExtras(extras)
                    .setRemoteInputHistory((CharSequence[]) null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setShortcutId(null)
                    .setTimeoutAfter(0)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // The literal is never empty, so from API 26 sound, defaults, lights and vibration are
            // always cleared and the channel's settings apply.
            if (!TextUtils.isEmpty("CHANNEL_ID")) {
                builder.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        // Below API 24 the car extensions bundle is set as the extras before the build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = builder.build();
        } else {
            builder.setExtras(carExtensions);
            notification = builder.build();
        }

        mNotificationManager.notify(0, notification);
		showAlert("从通知栏里安装更新","下拉通知栏安装更新",context);
    }
}
