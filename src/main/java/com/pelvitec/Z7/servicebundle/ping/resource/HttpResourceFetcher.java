/*
 * Downloads queued URLs one at a time into app-private files and reports each outcome to
 * ResourceListener objects. A single shared instance owns one background thread. enqueue appends a
 * URL and wakes that thread, which holds a wake lock while it drains the queue, saves each
 * response body under a timestamped name and notifies listeners of success or failure. The queue
 * Vector is also the monitor that guards queue and fileNames together and that the idle thread
 * waits on. A URL stays at the head of the queue until its download finishes, so enqueueing it
 * again meanwhile is ignored.
 */
package com.pelvitec.Z7.servicebundle.ping.resource;

import android.content.Context;

import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpResourceFetcher implements Runnable {
    /**
     * Pending URLs in arrival order; index 0 is the task in progress until run removes it.
     */
    protected Vector queue;
    private Vector listeners;
    protected Context context;
    protected PingWakeLockOwner tracker;
    protected String tag;

    /**
     * Maps each queued URL to the file-name prefix given with it; read and changed only while
     * holding the queue lock.
     */
    private HashMap fileNames = null;

    private static HttpResourceFetcher instance;

    private HttpResourceFetcher(Context context,
            PingWakeLockOwner tracker) {
        this.context = context;
        this.queue = new Vector();
        this.listeners = new Vector();
        fileNames = new HashMap();
        this.tracker = tracker;
        this.tag = "com.valrevio.Z7.PING::http_resource_fetcher";
    }

    /**
     * Creates the instance and starts its worker thread on the first call only. Later calls return
     * that instance and ignore their arguments, so the first context and tracker serve every
     * download.
     */
    public synchronized static HttpResourceFetcher getInstance(Context context,
            PingWakeLockOwner tracker) {
        if (instance == null) {
            instance = new HttpResourceFetcher(context, tracker);

            (new Thread(instance)).start();
        }

        return instance;
    }

    /**
     * A URL already queued is dropped, so its first file name wins: enqueue("a", u) then
     * enqueue("b", u) before u finishes stores only "a". notify wakes the worker if it is waiting
     * for work.
     */
    public void enqueue(String fileName, String url) {
        synchronized (queue) {
            if (!queue.contains(url)) {
                fileNames.put(url, fileName);
                queue.add(url);
                queue.notify();
            }
        }
    }

    public void run() {

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "HttpResourceFetcher",
                    "http resource fetcher started");
        }

        // Each pass holds the wake lock only while draining, then releases it and sleeps on the
        // queue until enqueue adds something.
        while (true) {
            String url = null;
            String fileName = null;

            long start;

            tracker.acquireWakeLock(tag);
            try {
                while (!queue.isEmpty()) {

                    synchronized (queue) {
                        // The head is read, not removed, under the lock; the network work runs
                        // outside it so enqueue is not blocked during a download.
                        url = (String) queue.get(0);
                        fileName = (String) fileNames.get(url);
                    }

                    start = System.currentTimeMillis();
                    boolean ok = false;
                    // A null or blank URL skips the network and is reported as fetched with a path
                    // of one space.
                    if ((url != null) && (url.trim().length() > 0)) {

                        // Each task builds its own client and shuts its connection manager down in
                        // the finally below, so no connections carry over between tasks.
                        HttpClient httpclient = new DefaultHttpClient();
                        try {

                            HttpGet httpget = new HttpGet(url);

                            HttpResponse response = httpclient.execute(httpget);

                            Header[] contentLength = response
                                    .getHeaders("Content-Length");
                            Header[] contentType = response
                                    .getHeaders("Content-Type");

                            // without a single Content-Length header the task counts as failed
                            if ((contentLength != null)
                                    && (contentLength.length == 1)) {
                                // The timestamp suffix gives each download a new file name even
                                // when the same prefix is reused.
                                String path = fileName + "_" + System.currentTimeMillis();
                                FileOutputStream out = null;
                                InputStream content = null;

                                try {

                                    if ((contentType != null)
                                            && (contentType.length == 1)) {
                                        String value = contentType[0]
                                                .getValue();
                                        // The extension is the part of a single Content-Type after
                                        // the first slash, so image/png gives
                                        // "prefix_<millis>.png". A value with no slash, such as
                                        // text, is appended whole as ".text".
                                        if (value.indexOf('/') > 0) {
                                            path += ("." + value
                                                    .substring(value
                                                            .indexOf('/') + 1));
                                        }
                                        else {
                                            path += ("." + value);
                                        }
                                    }

                                    // The path is a bare name stored in the app's private files
                                    // directory; MODE_PRIVATE replaces any existing file of that
                                    // name.
                                    out = context.openFileOutput(path,
                                            Context.MODE_PRIVATE);

                                    // A Content-Length value that is not an int throws here; the
                                    // catch below logs it and the task then counts as failed.
                                    int length = Integer
                                            .parseInt(contentLength[0]
                                                    .getValue());
                                    int count = 0;

                                    byte[] buffer = new byte[8 * 1024];

                                    content = response.getEntity()
                                            .getContent();

                                    // A null entity stream leaves ok false, so the task is
                                    // reported as failed.
                                    if (content != null) {
                                        // Success needs count to equal length exactly. A stream
                                        // that ends early leaves count short. Each read may also
                                        // fill the whole buffer, so a body longer than declared
                                        // takes count past length. Both cases count as failures.
                                        while (count < length) {
                                            int read = content.read(buffer, 0,
                                                    buffer.length);

                                            if (read == -1) {
                                                break;
                                            }

                                            out.write(buffer, 0, read);
                                            count += read;
                                        }

                                        if (count == length) {
                                            ok = true;
                                            notifyFetched(url, path);
                                        }
                                        else {
                                            if (Z7Logger
                                                    .isLoggable(Level.WARNING)) {
                                                Z7Logger
                                                        .log(Level.WARNING,
                                                                "HttpResourceFetcher",
                                                                "failed to write resource: "
                                                                        + url);
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                                        Z7Logger.log(Level.SEVERE,
                                                "HttpResourceFetcher",
                                                "exception while writing resource: ",
                                                e);
                                    }
                                }
                                finally {
                                    // The nested finally closes the output file even if closing
                                    // the input stream throws.
                                    try {
                                        if (content != null) {
                                            content.close();
                                        }
                                    }
                                    finally {
                                        if (out != null) {
                                            out.close();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            if (Z7Logger.isLoggable(Level.SEVERE)) {
                                Z7Logger.log(Level.SEVERE,
                                        "HttpResourceFetcher",
                                        "network exception", e);
                            }
                        }
                        finally {
                            httpclient.getConnectionManager().shutdown();
                        }
                    }
                    else {
                        ok = true;
                        notifyFetched(url, " ");
                    }

                    // Every failure path ends here with listeners told the file name and URL. That
                    // includes exceptions, a missing or repeated Content-Length header, and a
                    // short or long body.
                    if (!ok) {
                        notifyFailed(fileName, url);
                    }

                    // The task leaves the queue only now, after listeners have been notified,
                    // which makes a repeat enqueue of an in-flight URL a no-op.
                    synchronized (queue) {
                        queue.remove(0);
                        fileNames.remove(url);
                    }

                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "HttpResourceFetcher",
                                "queue task completed in "
                                        + (System.currentTimeMillis() - start)
                                        + " ms");
                    }
                }
            }
            finally {
                // Released in finally so an unchecked exception escaping the drain loop does not
                // leave the wake lock held.
                tracker.releaseWakeLock(tag);
            }

            try {
                // wait until a new task is enqueued

                synchronized (queue) {
                    // The loop absorbs spurious wakeups and returns only once the queue holds at
                    // least one URL.
                    while (queue.isEmpty()) {
                        queue.wait();
                    }
                }

                // An empty queue at this point ends the thread.
                if (queue.size() == 0) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "HttpResourceFetcher",
                                "http resource fetcher is exiting");
                    }

                    break;
                }
            }
            catch (InterruptedException e) {
                // An interrupt while waiting is logged, and the outer loop continues by draining
                // whatever is queued.
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "HttpResourceFetcher",
                            "new task detected");
                }
            }
        }

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "HttpResourceFetcher",
                    "http resource fetcher stopping");
        }
    }

    /**
     * Adds a listener once and ignores duplicates. Callbacks triggered from run execute on the
     * fetcher's worker thread.
     */
    public void addListener(ResourceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * On success the path is the private file name; for a blank URL it is a single space.
     */
    public void notifyFetched(String url, String path) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ResourceListener listener = (ResourceListener) i.next();

            listener.onFetched(url, path);
        }
    }

    public void notifyFailed(String fileName, String url) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ResourceListener listener = (ResourceListener) i.next();

            listener.onFailed(fileName, url);
        }
    }
}
