/*
 * Downloads moment images and videos into a cache directory on a dedicated background thread.
 * Progress is kept in static volatile fields and reported to registered callbacks on the main
 * thread. syncMoments builds a Source for each post, points its file into the "moments" directory
 * and passes the list to sync. sync stamps a new sync time, cancels queued and running work, and
 * posts syncJob. syncJob clears directory files that no source names, skips files that already
 * exist and are non-empty, fetches the rest from the network or a raw resource and writes them,
 * notifying after each file and at the end. A newer sync changes syncTime, which the running job
 * checks so it can stop early.
 */
package quamelor.utils.helpers;

import android.os.SystemClock;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import quamelor.events.Bus;
import quamelor.events.MomentLoadedEvent;
import quamelor.models.apimodels.Post;
import quamelor.models.histories.History;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.SoftArrayList;
import quamelor.utils.Utils;
import quamelor.utils.helpers.file.FileHelper;
import quamelor.utils.helpers.stream.StreamReader;

public class SyncHelper {
    private static volatile long syncTime; // time when last download has been called(if something differs that download should be interrupted)
    private static volatile boolean inProgress; // true if current job is still keeping busy
    /**
     * Stores the value ServerHelper.fetchBytes reports for the file in progress. It replaces
     * loadedFileBytes rather than adding to it, and syncJob adds that value into loadedBytesCount
     * once the file is done.
     */
    private static final Callback<Integer> progressCallback = new Callback<Integer>() {
        @Override
        public void call(Integer integer) {
            loadedFileBytes = integer;
        }
    };
    private static MainHandler mainHandler = new MainHandler();
    private static HandlerThreadHelper downloadMomentsThread = new HandlerThreadHelper("DOWNLOAD_MOMENTS_THREAD");
    private static SoftArrayList<Callback<JobInfo>> downloadCallbackList = new SoftArrayList<>();
    /**
     * Started and stopped around each fetched file, so files that were already present add no
     * time.
     */
    private static Profiler.Timing downloadTiming = Profiler.get("SyncHelperJobInfo");
    private static Runnable runNotifyCallback = new Runnable() {
        @Override
        public void run() {
            notifyAboutDownload();
        }
    };
    private static volatile int loadedFileBytes; // current downloaded bytes of file that is in loading
    private static volatile int loadedBytesCount; // bytes of previously loaded files
    private static volatile int loadedFileCount; // amount of loaded files
    private static volatile int fileCount; // amount of total files that need to be loaded

    /**
     * Synchronized together with getCallbacks, so registering a callback from one thread cannot
     * interleave with taking the list snapshot on the main thread.
     */
    public synchronized static void addCallback(Callback<JobInfo> callback) {
        downloadCallbackList.add(callback);
    }

    public synchronized static ArrayList<Callback<JobInfo>> getCallbacks() {
        return downloadCallbackList.getList();
    }

    /**
     * The snapshot is built from the volatile counters on the calling thread and then posted to
     * the main thread. Callbacks therefore see the values from the moment of posting, not from the
     * moment they run.
     */
    private static void notifyAboutDownload() {
        long duration = downloadTiming.getTotalDuration();
        long lastStart = downloadTiming.getLastStart();
        long lastStop = downloadTiming.getLastStop();

        // A start later than the last stop means a file is still being fetched, so its running
        // time is added. For example, a total of 4000 with lastStart at 10000 and the clock at
        // 10500 gives 4500.
        if (lastStart > lastStop) {
            duration += SystemClock.elapsedRealtime() - lastStart;
        }

        // bytesLoaded counts the finished files plus the partial count of the current file.
        final JobInfo info = new JobInfo(fileCount, loadedFileCount, duration, loadedBytesCount + loadedFileBytes, inProgress);
        mainHandler
                .post(new Runnable() {
                    @Override
                    public void run() {
                        for (Callback<JobInfo> callback : getCallbacks()) {
                            callback.call(info);
                        }
                    }
                });
    }

    public static void sync(final File dir, final ArrayList<Source> sources) {
        Tracer.print();

        // This value acts as the job's identity. syncJob compares it with syncTime to learn that a
        // newer sync has replaced it.
        final long currentSyncTime = System.currentTimeMillis();
        syncTime = currentSyncTime;

        // cancel previous job
        downloadMomentsThread.clearAllTasks();
        downloadMomentsThread.interrupt();

        downloadMomentsThread.post(new Runnable() {
            @Override
            public void run() {
                syncJob(dir, sources, currentSyncTime);
            }
        });
    }

    @WorkerThread
    private static void syncJob(File dir, final ArrayList<Source> sources, long currentSyncTime) {
        Tracer.print();

        ViewHelper.consumeInterrupt();
        FileHelper.createDirectory(dir);

        try {
            // The filter accepts only files whose name matches no source's file name. Names are
            // compared only by name, regardless of directory.
            FileHelper.clearDirectory(dir, null, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    boolean accept = true;
                    for (Source source : sources) {
                        if (pathname.getName().equals(source.file.getName())) {
                            accept = false;
                            break;
                        }
                    }
                    return accept;
                }
            });
        } catch (IOException e) {
            // A failure while clearing is only logged, and the download continues.
            Tracer.e(e);
        }

        // Counters are reset before the loop so each notification from this job reflects only this
        // job's sources.
        downloadTiming.reset();
        loadedFileCount = 0;
        loadedBytesCount = 0;
        loadedFileBytes = 0;
        fileCount = sources.size();
        inProgress = true;

        for (Source source : sources) {
            if (syncTime != currentSyncTime) {
                Tracer.print("interrupted");
                break;
            }

            File file = source.file;
            // A non-empty existing file counts as loaded without being fetched. It raises
            // loadedFileCount and triggers a notification, but adds no bytes and posts no
            // MomentLoadedEvent. A zero-length file is deleted and fetched again.
            if (file.exists() && file.length() > 0) {
                Tracer.print("Already loaded" + file + "(" + Dumper.TextHelper.humanReadableByteCount(file.length()) + ") " + source.url);
            } else {
                file.delete();

                byte[] bytes = null;
                downloadTiming.start();
                // An empty localUrl means the network URL is used. Otherwise localUrl names a raw
                // resource bundled with the app.
                if (TextUtils.isEmpty(source.localUrl)) {
                    bytes = ServerHelper.fetchBytes(source.url, progressCallback);
                } else {
                    try {
                        int resId = ViewHelper.getResId(source.localUrl, "raw");
                        InputStream stream = ViewHelper.getResourceStream(resId);
                        Tracer.print("read stream");
                        bytes = StreamReader.streamToBytes(stream, null);
                    } catch (Throwable t) {
                        Tracer.e(t);
                    }
                }

                // Checked again after the fetch, which can take a long time, so a job that has
                // been replaced leaves without writing its file.
                if (syncTime != currentSyncTime) {
                    Tracer.print("interrupted");
                    break;
                }

                // If bytes are null, no file is written, but the source is still counted as loaded
                // below and the event is still posted.
                if (bytes != null) {
                    FileHelper.bytesToFile(bytes, file);
                }

                downloadTiming.stop();
                // The current file's bytes are moved into the running total and the per-file count
                // is zeroed, so the next notification does not count them twice.
                loadedBytesCount += loadedFileBytes;
                loadedFileBytes = 0;
                Tracer.print("Loaded" + file + "(" + Dumper.TextHelper.humanReadableByteCount(file.length()) + ") " + source.url);

                // announce that a moment has been loaded
                Bus.get().post(new MomentLoadedEvent());
            }
            loadedFileCount++;
            Tracer.print("loaded = " + loadedFileCount + "/" + sources.size());
            notifyAboutDownload();

        }
        // Runs after the loop whether it finished or stopped early, so callbacks always get a
        // final snapshot with inProgress false from this job.
        inProgress = false;
        notifyAboutDownload();
        Tracer.print("Load finished");

        Tracer.print("Duration report:");
        // Covers every source, including those that were skipped or never reached.
        for (Source source : sources) {
            Tracer.print(ViewHelper.getVideoFileInfo(source.file));
        }
    }

    public static void syncMoments(ArrayList<History> histories) {
        Tracer.print();

        File dir = new File(Utils.getAppCacheDir(), "moments");
        ArrayList<Source> sources = new ArrayList<>();
        for (History history : histories) {
            for (Post post : history.getMoments()) {
                if (post.isVideo()) {
                    // Video posts pass their raw URL as localUrl, so syncJob reads those videos
                    // from bundled resources instead of the network. Image posts have no local
                    // source.
                    Source source = new Source(post.getVideoUrl(), post.getVideoRawUrl());
                    // The Source constructor places the file directly in the app cache directory,
                    // so it is moved into the "moments" directory under the same name.
                    source.file = new File(dir, source.file.getName());
                    sources.add(source);
                    // The post keeps the same Source object that is queued, so it refers to the
                    // file syncJob writes.
                    post.setFile(source);
                } else {
                    Source source = new Source(post.getImageUrl());
                    source.file = new File(dir, source.file.getName());
                    sources.add(source);
                    post.setFile(source);
                }
            }
        }

        sync(dir, sources);
    }

    /**
     * Snapshot handed to callbacks. loadTime is the accumulated fetch time from the timing plus
     * the running time of any unfinished file.
     */
    public static class JobInfo {
        public int fileCount;
        public int loadedFileCount;
        public long loadTime;
        public long bytesLoaded;
        public boolean inProgress;

        public JobInfo(int fileCount, int loadedFileCount, long loadTime, long bytesLoaded, boolean inProgress) {
            this.fileCount = fileCount;
            this.loadedFileCount = loadedFileCount;
            this.loadTime = loadTime;
            this.bytesLoaded = bytesLoaded;
            this.inProgress = inProgress;
        }
    }

    public static class Source {
        public String url;
        public String localUrl;
        public File file;

        public Source(String url) {
            this(url, null);
        }

        public Source(String url, String localUrl) {
            this.url = url;
            this.localUrl = localUrl;

            // A null url throws NullPointerException inside getFileName.
            String name = getFileName(url);
            file = new File(Utils.getAppCacheDir(), name);
        }

        private static String getFileName(String url) {
            String str = url.toLowerCase(Locale.US);
            String prefix = "";

            if (str.endsWith(".jpg")) {
                prefix = ".jpg";
                str = str.substring(0, str.lastIndexOf(prefix));
            } else if (str.endsWith(".mp4")) {
                prefix = ".mp4";
                str = str.substring(0, str.lastIndexOf(prefix));
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // Character.isLetter and isDigit also accept non-ASCII letters and digits, so
                // those stay in the name.
                if (Character.isLetter(c) || Character.isDigit(c)) {
                    sb.append(c);
                }
            }

            return sb.toString() + prefix;
        }
    }
}
