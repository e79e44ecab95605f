/*
 * Downloads one URL on a background thread and names the file after the URL's last path segment.
 * The file goes into a "filedown" folder under the app's files directory, or into a folder the
 * caller sets. doInBackground streams the bytes into a same-named file in a separate temp folder
 * while publishing percentage progress, then renames that file into place. onProgressUpdate and
 * onPostExecute pass the progress and the final path to the delegate; the path is null if any
 * exception occurs. An existing file skips the download unless re-download is forced, and the path
 * setters only take effect if they are called before execute.
 */
package com.torlalix.voicemash.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torlalix.voicemash.VoicemashApp;
import com.parse.ParseConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadManager extends AsyncTask<String, String, String> {

    public interface AsyncResponse {
        void onSaveFileFinish(String response);

        void onDownloadProgress(int progress);
    }

    private String mDownloadedPath;
    private String mTempDownloadPath;
    private boolean mForceReDownload = false;

    public AsyncResponse delegate = null;

    /**
     * Full-scale progress value; reported progress runs from 0 up to this value.
     */
    private static int MaxProgress = 100;

    public static int getmMaxProgress() {
        return MaxProgress;
    }

    public FileDownloadManager(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    public FileDownloadManager(AsyncResponse delegate, boolean forceReDownload) {
        this.delegate = delegate;
        mForceReDownload = forceReDownload;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    public void setmDownloadedPath(String mDownloadedPath) {
        this.mDownloadedPath = mDownloadedPath;
    }

    public void setmTempDownloadPath(String mTempDownloadPath) {
        this.mTempDownloadPath = mTempDownloadPath;
    }

    @Override
    public String doInBackground(String... urlString) { // params comes from the execute() call: params[0] is the url.
        try {
            URL url = new URL(urlString[0]);

            // The Uri is used only to take the last path segment as the file name, and the same
            // name is used in both the final and the temp folder.
            Uri uri = Uri.parse(urlString[0]);

            String fileName = uri.getLastPathSegment();

            File documentFolder = new File(VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "filedown");
            if (mDownloadedPath != null)
                documentFolder = new File(mDownloadedPath);

            if (!documentFolder.exists())
                documentFolder.mkdir();
            File downloadedFile = new File(documentFolder, fileName);

            // If the file is already present, the method reports full progress at once, sleeps 100
            // ms and returns the existing path without opening a connection.
            if (downloadedFile.exists() && !mForceReDownload) {
                publishProgress("" + MaxProgress);
                Thread.sleep(100);
                return downloadedFile.getPath();
            }

            // The Referer header is added only when the current Parse config exists and has a
            // non-null qnreferer string.
            URLConnection connection = url.openConnection();
            // referer header taken from the remote config
            if (ParseConfig.getCurrentConfig() != null && ParseConfig.getCurrentConfig().getString("qnreferer") != null)
                connection.addRequestProperty("Referer", ParseConfig.getCurrentConfig().getString("qnreferer"));

            connection.connect();
            // getting file length
            int lenghtOfFile = connection.getContentLength();

            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);


            File documentFolderTemp = new File(VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "filedowntemp");
            if (mTempDownloadPath != null)
                documentFolderTemp = new File(mTempDownloadPath);

            if (!documentFolderTemp.exists())
                documentFolderTemp.mkdir();


            // Because the bytes are written here first, the final file name is created only by the
            // rename after the stream has been read to its end.
            File tempPath = new File(documentFolderTemp, fileName);

            // Output stream to write file
            OutputStream output = new FileOutputStream(tempPath);

            byte data[] = new byte[1024];

            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                // For example, with lenghtOfFile 2048 and total 1024, progress is 100*1024/2048 =
                // 50; total is a long, so the multiplication does not overflow for large files.
                total += count;
                // publishing the progress, unless the length is unknown (-1)....
                // After this onProgressUpdate will be called
                if (lenghtOfFile > 0)
                    publishProgress("" + (int) (MaxProgress * total / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            /// rename file to correct name
            tempPath.renameTo(downloadedFile);

            return downloadedFile.getPath();
        } catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error or an interrupted sleep, is
            // logged and falls through to return null, which onPostExecute then hands to the
            // delegate.
            Log.e("Error: ", String.valueOf(e.getMessage()));
        }

        return null;
    }

    @Override
    public void onPostExecute(String result) {
        // this is executed on the main thread after the process is over

        if (delegate != null) {

            delegate.onSaveFileFinish(result);

        }


    }

    @Override
    public void onProgressUpdate(String... progress) {
        // setting progress percentage
        // this is executed on the main thread
        if (delegate != null) {

            // Progress travels as a decimal string through publishProgress, so it is parsed back
            // to an int here.
            delegate.onDownloadProgress(Integer.parseInt(progress[0]));

        }
    }
}
