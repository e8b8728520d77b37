/*
 * Runs a persistent queue of media uploads on a background thread and reports its progress.
 * postToFeed and postMoment append a Task to the schedule held by CommonStorage under
 * scheduleLock, then call sync, which posts syncJob to the task thread. syncJob works through the
 * head task with handlePostMediaFileTask, which uploads a photo or compressed video and then
 * creates a moment or a feed post with the returned id. The static progress fields written during
 * that work are read by notifyProgress, which TickTimer invokes, and listeners receive them as
 * JobInfo snapshots through mainHandler.
 */
package quamelor.utils.helpers.tasks;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.Bus;
import quamelor.events.ReloadMomentsEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;
import quamelor.models.common.MediaSource;
import quamelor.models.common.MediaType;
import quamelor.models.common.PostDuration;
import quamelor.models.common.PostLocation;
import quamelor.models.common.PostType;
import quamelor.models.request.posts.NewMomentRequest;
import quamelor.storage.CommonStorage;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.SoftArrayList;
import quamelor.utils.TickTimer;
import quamelor.utils.Utils;
import quamelor.utils.VideoCompressor;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.HandlerThreadHelper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.file.FileHelper;

public class TaskManager {

    private static MainHandler mainHandler = new MainHandler();
    public static HandlerThreadHelper uploadImageThread = new HandlerThreadHelper("UPLOAD_IMAGE_THREAD");
    private static HandlerThreadHelper taskThread = new HandlerThreadHelper("TASK_THREAD");
    /**
     * Listeners registered by addCallback and read back by getCallbacks each time a snapshot is
     * delivered.
     */
    private static SoftArrayList<Callback<JobInfo>> progressCallbackList = new SoftArrayList<Callback<JobInfo>>();
    /**
     * Written by syncJob and handlePostMediaFileTask on the task thread and read by notifyProgress
     * from the tick callback, hence volatile.
     */
    private static volatile boolean inProgress;
    private static volatile long syncTime;
    private static volatile int taskNumber;
    private static volatile int completedTasks;
    private static volatile TaskState step;
    private static volatile TaskType taskType;
    /**
     * Serializes the read, modify and save sequences on the stored schedule done by postToFeed,
     * postMoment and syncJob.
     */
    private static final Object scheduleLock = new Object();
    /**
     * The total timing spans a whole syncJob pass. The segment timing is reset for each task and
     * gives the duration reported in progress.
     */
    private static Profiler.Timing totalDurationTiming = Profiler.get("TaskManagerSyncStartTime");
    private static Profiler.Timing currentDurationTiming = Profiler.get("TaskManagerSyncSegmentStartTime");

    private static Runnable runNotifyCallback = new Runnable() {
        @Override
        public void run() {
            notifyProgress();
        }
    };

    static {
        // Registers the progress push when the class loads, so listeners get updates on every
        // TickTimer callback without this class calling notifyProgress itself.
        TickTimer.addCallback(runNotifyCallback);
    }

    public synchronized static void addCallback(Callback<JobInfo> callback) {
        progressCallbackList.add(callback);
    }

    public synchronized static ArrayList<Callback<JobInfo>> getCallbacks() {
        return progressCallbackList.getList();
    }

    private static void notifyProgress() {
        long duration = currentDurationTiming.getTotalDuration();
        long start = currentDurationTiming.getLastStart();
        long stop = currentDurationTiming.getLastStop();
        // A segment still running has a last start later than its last stop. Its duration is then
        // measured from that start to now instead of using the recorded total.
        if (start > stop) {
            duration = SystemClock.elapsedRealtime() - start;
        }

        ArrayList<Task> tasks = CommonStorage.getSchedule().getTasks();

        // taskCount adds the tasks still stored, including the head being handled, to those
        // completed in this pass. With 2 done and 3 stored, a listener sees task 3 of 5.
        final JobInfo info = new JobInfo(taskType, taskNumber, tasks.size() + completedTasks, duration, step, inProgress);
        // The snapshot is final and built before posting, so the runnable delivers these values
        // even if the fields change before it runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback<JobInfo> callback : getCallbacks()) {
                    callback.call(info);
                }
            }
        });
    }

    /**
     * Queues a main-feed post. The task is saved to storage before sync is called, so it stays in
     * the stored schedule until syncJob removes it.
     */
    public static void postToFeed(String imagePath, MediaType mediaType, MediaSource mediaSource, String bandId, String description, FoursquareVenuesSearchResultItem foursquareVenues) {
        Tracer.print("post " + imagePath);

        Task task = new Task(imagePath);
        task.mediaType = mediaType;
        task.mediaSource = mediaSource;
        task.taskType = TaskType.MainFeedPost;
        task.bandId = bandId;
        task.description = description;
        task.foursquareVenues = foursquareVenues;
        synchronized (scheduleLock) {
            Schedule schedule = CommonStorage.getSchedule();
            schedule.getTasks().add(task);
            CommonStorage.saveSchedule(schedule);
        }

        sync();
    }

    /**
     * Same as postToFeed but for a moment, with no description or venue.
     */
    public static void postMoment(String imagePath, MediaType mediaType, MediaSource mediaSource, String bandId) {
        Tracer.print("post " + imagePath);
    
        Task task = new Task(imagePath);
        task.mediaType = mediaType;
        task.mediaSource = mediaSource;
        task.taskType = TaskType.PostMoment;
        task.bandId = bandId;
        synchronized (scheduleLock) {
            Schedule schedule = CommonStorage.getSchedule();
            schedule.getTasks().add(task);
            CommonStorage.saveSchedule(schedule);
        }

        sync();
    }

    /**
     * Each call posts a new syncJob. Throwable is caught so a failure is traced and reported to
     * CrashlyticsHelper instead of escaping the runnable.
     */
    public static void sync() {
        syncTime = System.currentTimeMillis();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    syncJob();
                } catch (Throwable e) {
                    Tracer.print(e);
                    CrashlyticsHelper.e(e);
                }
            }
        }; 
        taskThread.post(runnable);
    }

    private static void syncJob() {
        inProgress = true;
        totalDurationTiming.reset();
        totalDurationTiming.start();

        // The counters are reset for each pass, so progress counts only the tasks handled in this
        // pass.
        taskNumber = 0;
        completedTasks = 0;

        // The loop condition reads storage again, so tasks queued by postToFeed or postMoment
        // while this pass runs are handled in the same pass.
        do {
            ViewHelper.consumeInterrupt();
            ArrayList<Task> tasks = CommonStorage.getSchedule().getTasks();

            if (tasks.size() > 0) {
                // The head task is read here. The stored schedule drops it only when handling
                // reports finished; otherwise storage is left unchanged and this pass ends, so a
                // later sync() retries it. Only successes raise completedTasks, and taskNumber is
                // 1-based.
                Task task = tasks.get(0);
                taskNumber = completedTasks + 1;

                // Type and step are published before handling starts, so a tick during upload
                // reports the current task.
                if (task.taskType == TaskType.PostMoment || task.taskType == TaskType.MainFeedPost) {
                    taskType = task.taskType;
                    step = TaskState.PREPARE;
                    if (handlePostMediaFileTask(task)) {
                        synchronized (scheduleLock) {
                            Schedule schedule = CommonStorage.getSchedule();
                            schedule.getTasks().remove(0);
                            CommonStorage.saveSchedule(schedule);
                        }
                        completedTasks++;
                    } else {
                        break;
                    }
                }
            }

        } while (CommonStorage.getSchedule().getTasks().size() > 0);

        // Cleared before the cleanup is posted, so a tick after this point reports the pass as
        // ended.
        inProgress = false;
        totalDurationTiming.stop();

        // UI-related operations
        new MainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The upload_moments cache directory is cleared only when no tasks remain, so
                // nothing there is removed while any task is still queued. A failed clear is
                // ignored.
                if (CommonStorage.getSchedule().getTasks().size() == 0) {
                    File uploadMomentsDir = new File(Utils.getAppCacheDir(), "upload_moments");
                    try {
                        FileHelper.clearDirectory(uploadMomentsDir);
                    }
                    catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Returns true when the task should leave the queue: after a successful upload, or when the
     * media cannot be loaded at all, so unreadable media is dropped rather than retried. Returns
     * false when the upload yields an empty id; a media type other than PHOTO or VIDEO leaves
     * imageId null and also returns false.
     */
    private static boolean handlePostMediaFileTask(Task task) {
        currentDurationTiming.reset();
        currentDurationTiming.start();
        boolean isFinished = true;
        String imageId = null;

        switch (task.mediaType) {
            case PHOTO: {
                step = TaskState.PUBLISH;
                Bitmap bitmap = BitmapHelper.loadFromFile(task.imagePath);
                if (bitmap != null) {
                    imageId = BaseActivity.getAppNetworkManager().addPostImage(bitmap);
                    if (!TextUtils.isEmpty(imageId)) {
                        // The source file is deleted only after the server returns a non-empty
                        // image id.
                        new File(task.imagePath).delete();
                    }
                }
                else {
                    // A null bitmap ends the task as finished, with no toast.
                    currentDurationTiming.stop();
                    return isFinished;
                }

                break;
            }
            case VIDEO: {
                step = TaskState.COMPRESS;

                File file = new File(task.imagePath);
                String filename = "cameraVideoCompressed.mp4";

                // The compressed copy is written beside the source under a fixed name, so every
                // video task uses the same output path.
                File output = new File(file.getParentFile(), filename);

                String fileName = "compress_moment_video";
                Profiler.Timing timing = Profiler.get(fileName);
                timing.reset();
                timing.start();

                Tracer.print();

                // wait until VideoCompressor is ready for a new task
                while (VideoCompressor.isBusy()) {
                    // Polls every 500 ms. An interrupt is swallowed and polling continues.
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ignored) {
                    }
                }

                Tracer.print("compress pre start");

                try {
                    VideoCompressor.compressWithFFmpeg(file, output);
                } catch (Exception e) {
                    Tracer.e(e);
                    // If starting compression throws, the original file is uploaded instead.
                    output = file;
                }
                Tracer.print("compress started");

                // wait until compression is finished
                while (VideoCompressor.isBusy()) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ignored) {
                    }
                }

                Tracer.print("compress finished");

                timing.stop();
                Tracer.print(timing.getFullReport());

                step = TaskState.PUBLISH;
                // A missing or zero-length output, such as an empty cameraVideoCompressed.mp4,
                // means compression produced nothing usable, so the original is sent.
                if (!output.isFile() || output.length() <= 0) {
                    output = file;
                }

                Tracer.print("output: " + ViewHelper.getVideoFileInfoWithPath(output));

                byte[] bytes = FileHelper.fileToBytes(output);
                if (bytes != null) {
                    imageId = BaseActivity.getAppNetworkManager().addVideo(bytes);
                    if (!TextUtils.isEmpty(imageId)) {
                        // When output fell back to the source file, both deletes name the same
                        // file and the second has nothing left to remove.
                        file.delete();
                        output.delete();
                    }
                }
                else {
                    // A null byte array ends the task as finished, the same as an unreadable
                    // photo.
                    currentDurationTiming.stop();
                    return isFinished;
                }

                break;
            }
        }

        // Once an id exists the task counts as finished; the result of the moment request or
        // addPost does not change that.
        if (!TextUtils.isEmpty(imageId)) {
            if (task.taskType == TaskType.PostMoment) {
                NewMomentRequest request = new NewMomentRequest(task.bandId, imageId);
                ServerHelper.obtainResponse(request);

                AnalyticHelper.trackEvent(PostType.getActionName(PostLocation.get(task.bandId), PostDuration.MOMENT, task.mediaSource, task.mediaType));

                // Tells Bus subscribers to reload moments once the moment request has been made.
                Bus.get().post(new ReloadMomentsEvent());
            }
            else
            if (task.taskType == TaskType.MainFeedPost) {
                Post post = BaseActivity.getAppNetworkManager().addPost(task.bandId, task.description, imageId, task.foursquareVenues);
                Tracer.print(Json.toJson(post));
                AnalyticHelper.trackEvent(PostType.getActionName(PostLocation.get(task.bandId), PostDuration.POST, task.mediaSource, task.mediaType));
            }
        }
        else {
            // An empty id shows an error toast and returns false, leaving the task at the head for
            // a later sync.
            Tracer.print();
            AlertHelper.toast(R.string.has_error_occurred_when_sending_post);

            isFinished = false;
        }

        currentDurationTiming.stop();
        return isFinished;
    }

    public static boolean isInProgress() {
        return inProgress;
    }

    /**
     * PREPARE is set before handling, COMPRESS only for video, and PUBLISH while uploading and
     * posting.
     */
    public enum TaskState {
        PREPARE,
        COMPRESS,
        PUBLISH
    }

    /**
     * One progress snapshot. taskNumber is 1-based, and taskCount is completed tasks plus those
     * still stored.
     */
    public static class JobInfo {
        public TaskType taskType;
        public int taskNumber;
        public int taskCount;
        public boolean inProgress;
        public long duration;
        public TaskState step;

        public JobInfo(TaskType taskType, int taskNumber, int taskCount, long duration, TaskState step, boolean inProgress) {
            this.taskType = taskType;
            this.taskNumber = taskNumber;
            this.taskCount = taskCount;
            this.duration = duration;
            this.step = step;
            this.inProgress = inProgress;
        }
    }

    /**
     * A queued upload unit as saved in the schedule. TaskManager sets its private fields directly,
     * which nested-class access allows.
     */
    public static class Task {
        private TaskType taskType;
        private MediaType mediaType;
        public MediaSource mediaSource;
        private String imagePath = null;
        public String bandId = null;
        private String description = null;
        public FoursquareVenuesSearchResultItem foursquareVenues = null;

        public Task(String imagePath) {
            this.imagePath = imagePath;
        }
    }

    /**
     * The persisted queue, whose head is the next task to handle. getTasks never returns null; it
     * creates an empty list when the field is null.
     */
    public static class Schedule {
        private ArrayList<Task> tasks;

        public Schedule() {
            tasks = new ArrayList<Task>();
        }

        /**
         * Keeps the given list itself, so later changes to that list show in the schedule.
         */
        public Schedule(ArrayList<Task> tasks) {
            this.tasks = tasks;
        }

        public ArrayList<Task> getTasks() {
            if (tasks == null) {
                tasks = new ArrayList<Task>();
            }
            return tasks;
        }
    }
}
