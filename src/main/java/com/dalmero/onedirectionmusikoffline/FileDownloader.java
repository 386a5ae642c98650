/*
 * Downloads run one after another on the IntentService worker thread, while cancel requests are
 * recorded on the main thread in cancelTimes, the only state the two threads share. A request
 * passes a cancel check, an HTTP status check and a content-type check. It then streams into a
 * ".part" file beside the target and renames that file into place, so the target path gets the
 * file only after the stream has been read to its end. Each outcome is sent as a local broadcast
 * that copies every extra of the request, which lets listeners match it to the request.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH through a temporary file, broadcasting DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * The cancel action and every broadcast action share this prefix, so a finished download is
     * announced as PREFIX + "broadcast.DOWNLOADED"; the tests build the same names by hand.
     */
    private static final String PREFIX = "com.dalmero.onedirectionmusikoffline.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Time of the latest cancel of each URI; written on the main thread, read on the worker thread
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here on the main thread, so it reaches a download already running in
     * onHandleIntent. It cancels the downloads of its URI requested at or before its timestamp.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(fromUri!=null)
            {
                // A cancel without EXTRA_TIMESTAMP uses the current time, which covers every
                // request stamped up to now. A later cancel replaces the stored time for the URI
                // even when its time is smaller.
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,
                        System.currentTimeMillis()));
            }
        }
        // Passing the cancel on to super still queues it for the worker thread, which is why
        // onHandleIntent has to skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // With a cancel stored at 1000, a request stamped 1000 is cancelled and one stamped 1001
        // runs. Stored times are never removed, so a cancel keeps applying to any older request
        // for that URI.
        return cancelTime!=null && requestTime<=cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(ACTION_CANCEL.equals(intent.getAction())) { return; }

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A request without a timestamp counts as time 0, so any stored cancel of its URI with a
        // time of 0 or more cancels it.
        long requestTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if(isCancelled(fromUri, requestTime))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The body is written here first, so a failed or cancelled download never leaves a partial
        // file at the target path.
        File tempFile = new File(toFile.getPath() + ".part");
        URLConnection connection = null;
        try
        {
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if(accept!=null) { connection.setRequestProperty("Accept", accept); }
            if(connection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection)connection;
                int responseCode = httpConnection.getResponseCode();
                // Any status of 400 or more becomes an error before the body is read. For example,
                // a 404 produces a message that starts with "HTTP 404".
                if(responseCode>=HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    throw new IOException("HTTP " + responseCode + " " + httpConnection.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if(contentType!=null && unacceptable!=null)
            {
                for(String mimeType : unacceptable)
                {
                    // Only the server's type is lowercased, so the entries in the list need to be
                    // lowercase to match. Matching is by prefix, so "text/html" also rejects
                    // "text/html; charset=UTF-8".
                    if(contentType.toLowerCase(Locale.ROOT).startsWith(mimeType))
                    {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged in every PROGRESS broadcast.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            boolean cancelled = false;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
            {
                byte[] buffer = new byte[8192];
                // The cancel check runs before every read, so a cancel that arrives mid-download
                // stops it within one 8192-byte buffer. The check is assigned before the read, so
                // cancelled is still false when the loop ends at end of stream.
                for(int n; !(cancelled = isCancelled(fromUri, requestTime)) && (n = in.read(buffer))>0; )
                {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // One PROGRESS broadcast is sent per buffer written, carrying the running byte
                    // count.
                    Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                    progressIntent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
                    progressIntent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            // This runs after the try-with-resources block has closed both streams, so the part
            // file is closed before it is deleted or renamed.
            if(cancelled)
            {
                tempFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            if(!tempFile.renameTo(toFile)) { throw new IOException("Unable to write " + toFile); }
            broadcast(intent, "DOWNLOADED");
        }
        catch(IOException ex)
        {
            // Only the part file is removed, because every step that can throw runs before the
            // rename or is the rename itself, and the target path is left as it was.
            tempFile.delete();
            Intent errorIntent = broadcastIntent(intent, "ERROR");
            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, ex.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
        finally
        {
            // Runs on every path, including the early returns for a cancel and for an error.
            if(connection instanceof HttpURLConnection) { ((HttpURLConnection)connection).disconnect(); }
        }
    }

    // The request's extras carry FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
    private static Intent broadcastIntent(Intent request, String name)
    {
        Intent broadcastIntent = new Intent(PREFIX + "broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast gets a copy of every extra of the request, so listeners receive FROM_URI,
        // TO_PATH and the rest along with the outcome.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcast(Intent request, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }
}
