/*
 * Loads contact avatars from image files into ContactItemView rows and keeps decoded bitmaps in an
 * LRU memory cache keyed by file path. A cache hit is shown at once. A miss takes a reusable
 * bitmap of the right size from BitmapCache, or a new empty one, and queues a BitmapWorkerTask on
 * a single-thread executor that decodes the file into it and posts the result to an UpdateHandler
 * on the handler's thread. The handler shows the bitmap only if the row's tagged contact still
 * uses that path, then caches it; cancelled results go back to BitmapCache. Entries leaving the
 * cache are handed to BitmapCache for reuse when recyclable.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.branorix.team.touch.application.BitmapCache;
import com.branorix.team.touch.application.RecycableBitmap;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvatarLoader {

    static private final String TAG = AvatarLoader.class.getName();
    /**
     * With one thread, decodes run one at a time in the order they were queued.
     */
    static private final int THREAD_NUMBER = 1;

    private LruCache<String, RecycableBitmap> memoryCache;
    private ExecutorService executor;
    /**
     * Read on every cache removal; when true, removed bitmaps are force-unlocked before going back
     * to BitmapCache. Both the constructor and onDestroy set it to true.
     */
    private boolean forceUnlockEnabled;

    public AvatarLoader() {
        executor = Executors.newFixedThreadPool(THREAD_NUMBER);
        forceUnlockEnabled = true;
        // Get max available VM memory KB. Using KB not bytes to avoid overflow
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/2 of the available memory for the memory cache.
        final int cacheSize = maxMemory / 2;

        // Capacity and sizeOf are both in KB. A 256 MB heap gives 262144 KB and a 131072 KB cache;
        // a 96x96 ARGB_8888 bitmap of 36864 bytes counts as 36 KB, and integer division counts a
        // bitmap under 1024 bytes as 0.
        memoryCache = new LruCache<String, RecycableBitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, RecycableBitmap recycableBitmap) {
                // KB
                return recycableBitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecycableBitmap oldValue,
                    RecycableBitmap newValue) {
                // LruCache calls this for evictions, for evictAll and when put replaces a value,
                // so every bitmap leaving the cache passes through here.
                if (forceUnlockEnabled) {
                    oldValue.forceUnlockBitmap();
                }

                // Only recyclable bitmaps return to the pool, with the same options used when
                // popping one in loadBitmap.
                if (oldValue.isRecycable()) {
                    BitmapCache.addRecycableBitmap(oldValue,
                            new BitmapCache.Options.Builder().requireInBitmapFeature()
                            .synchronizeAccess().build());
                }
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

        };
    }

    /**
     * The first bitmap cached for a path wins; a later one for the same path is neither stored nor
     * returned to the pool here.
     */
    public void addRecycableBitmapToMemoryCache(String key, RecycableBitmap bitmap) {
        if (getRecycableBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public RecycableBitmap getRecycableBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Returns true only on a cache hit. It returns false when the path is null and also when a
     * load was queued, so false does not mean failure.
     */
    public boolean loadBitmap(String path, ContactItemView imageView, RequestGetImage.ImageType type) {
        boolean work = false;
        if (path != null) {
            // Is bitmap already loaded?
            RecycableBitmap recycableBitmap = getRecycableBitmapFromMemCache(path);
            if (recycableBitmap != null) {
                // Contact image is already loaded - just set it.
                imageView.setImageRecycableBitmap(recycableBitmap);
                imageView.setDefaultAvatar(false);
                work = true;
            } else {

                UpdateHandler updateHandler = new UpdateHandler(imageView, this);
                Dimensions dimens = DimensionsHelper.getDimensions(type, false);
                // The bitmap popped from the pool is sized for the image type and becomes the
                // decode target, so the decoder can reuse its memory.
                recycableBitmap = BitmapCache.popRecycableBitmap(dimens.getWidth(),
                        dimens.getHeight(), new BitmapCache.Options.Builder().requireInBitmapFeature()
                        .synchronizeAccess().build());
                if (recycableBitmap == null) {
                    // With nothing suitable in the pool, an empty RecycableBitmap is passed and
                    // the decoder must supply the bitmap itself.
                    recycableBitmap = new RecycableBitmap();
                }
                BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(updateHandler, path,
                        recycableBitmap);
                // The task is stored on the view so cancelPotentialWork can find it when the row
                // is rebound.
                imageView.setBitmapWorkerTask(bitmapWorkerTask);
                bitmapWorkerTask.setPriority(Thread.MIN_PRIORITY + 2);
                executor.execute(bitmapWorkerTask);
            }
        }

        return work;
    }

    /**
     * Returns true when the caller should start a new load: the view has no task, its task was for
     * another path and has just been cancelled, or its task for this path has finished. It returns
     * false only when a task for the same path is still queued or running.
     */
    public boolean cancelPotentialWork(String path, ContactItemView contactItemView) {
        boolean cancelPotentialWork = true;
        BitmapWorkerTask bitmapWorkerTask = contactItemView.getBitmapWorkerTask();

        if (bitmapWorkerTask != null) {
            String bitmapData = bitmapWorkerTask.getPath();
            if (!bitmapData.equals(path)) {
                // Cancelling only sets a flag; the decode still runs, and its result is later
                // marked cancelled so the handler returns it to the pool.
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already queued or in progress
                if (!bitmapWorkerTask.isDone()) {
                    cancelPotentialWork = false;
                }
            }
        }
        return cancelPotentialWork;
    }

    /**
     * evictAll routes every cached bitmap through entryRemoved and so back to BitmapCache;
     * shutdown lets queued tasks finish but accepts no new ones.
     */
    public void onDestroy() {
        forceUnlockEnabled = true;
        memoryCache.evictAll();
        executor.shutdown();
    }

    public static class BitmapWorkerTask extends Thread {

        public static final int STATUS_OK = 1;
        public static final int STATUS_CANCELLED = 2;
        public static final String PATH_KEY = "avatar_loader_key";

        private String path;
        private Handler handler;
        private RecycableBitmap recycableBitmap;
        private volatile boolean cancelled;
        /**
         * The task runs on the loader's executor, not as a thread of its own, so isAlive can't
         * tell whether it is still queued or running.
         */
        private volatile boolean done;
        public BitmapWorkerTask(Handler updateHandler, String path, RecycableBitmap recycableBitmap) {
            this.path = path;
            this.handler = updateHandler;
            this.recycableBitmap = recycableBitmap;
        }

        public void cancel(boolean cancel) {
            this.cancelled = cancel;
        }

        @Override
        public void run() {
            // Decodes the file at path, using the given bitmap as the target; a null result or a
            // null bitmap inside it means decoding produced nothing.
            RecycableBitmap rBitmap = BitmapUtils.getBitmapFromDirectory(path, recycableBitmap);
            Message message = new Message();
            message.obj = rBitmap;

            Bundle data = new Bundle();
            data.putString(PATH_KEY, path);
            message.setData(data);
            // When decoding produced no bitmap, no message is posted, so the handler never sees
            // this task.
            if (rBitmap != null && rBitmap.getBitmap() != null) {
                // The flag is read after decoding, so a cancel that arrives during the decode
                // still marks the result as cancelled.
                if (cancelled) {
                    message.arg1 = STATUS_CANCELLED;
                } else {
                    message.arg1 = STATUS_OK;
                }

                handler.sendMessage(message);
            }
            // Set on every path, including when nothing was posted, so cancelPotentialWork stops
            // treating this task as pending.
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        public String getPath() {
            return path;
        }

    }

    /**
     * Handler class.
     */
    public static class UpdateHandler extends Handler {

        /**
         * Weak references keep a pending message from holding a recycled row or a destroyed loader
         * in memory.
         */
        private final WeakReference<ContactItemView> imageViewReference;
        private final WeakReference<AvatarLoader> avatarLoaderReference;

        UpdateHandler(ContactItemView imageView, AvatarLoader loader) {
            imageViewReference = new WeakReference<ContactItemView>(imageView);
            avatarLoaderReference = new WeakReference<AvatarLoader>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // arg1 carries the status set by BitmapWorkerTask; messages with any other value are
            // ignored.
            switch (msg.arg1) {
                case BitmapWorkerTask.STATUS_OK: {
                    ContactItemView imageView = imageViewReference.get();
                    // Rows are reused for other contacts, so the current tag decides whether this
                    // result still belongs to the row.
                    if (imageView != null && imageView.getTag() instanceof Contact) {
                        Contact contactTag = (Contact) imageView.getTag();
                        // The path is compared against both the medium and the small image path of
                        // the tagged contact, since either type may have been requested.
                        String imagePath = msg.getData().getString(BitmapWorkerTask.PATH_KEY);
                        // check if images still hasn't changed
                        if (imagePath.equals(contactTag
                                .getBitmapPath(RequestGetImage.ImageType.IMAGE_MEDIUM))
                                || imagePath.equals(contactTag
                                .getBitmapPath(RequestGetImage.ImageType.IMAGE_SMALL))) {
                            imageView.setImageRecycableBitmap((RecycableBitmap) msg.obj);
                            imageView.setDefaultAvatar(false);
                        }
                    }

                    AvatarLoader loader = avatarLoaderReference.get();

                    // The bitmap is cached even when the row has moved on, so a later bind for the
                    // same path hits the cache.
                    if (loader != null && loader.memoryCache != null) {
                        String path = msg.getData().getString(BitmapWorkerTask.PATH_KEY);
                        loader.addRecycableBitmapToMemoryCache(path, (RecycableBitmap) msg.obj);
                    }

                    break;
                }
                case BitmapWorkerTask.STATUS_CANCELLED: {
                    AvatarLoader loader = avatarLoaderReference.get();
                    if (loader != null) {
                        // The cancelled bitmap goes back to the pool only while the loader is
                        // still alive.
                        BitmapCache.addRecycableBitmap((RecycableBitmap) msg.obj,
                                new BitmapCache.Options.Builder().requireInBitmapFeature()
                                .synchronizeAccess().build());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
