/*
 * Shows a preview bitmap that is drawn on a background thread. The hosting activity must implement
 * PreviewProvider, which onAttach enforces. A PreviewWorker takes a reusable bitmap of the
 * ImageView's size from BitmapCache, asks the provider to draw into it, and posts the result to
 * this fragment's Handler, which shows it and hides the progress bar. The view's size is unknown
 * until layout, so early requests set redrawPreview and the global layout listener records the
 * size and starts the worker. onPause cancels and joins the worker, and onDestroyView hands the
 * bitmap back to the cache.
 */
package com.branorix.team.touch.organization.screens.add;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.BitmapCache;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.Dimensions;

import java.lang.ref.WeakReference;

/**
 * The Fragment that is responsible for showing the preview of the image.
 */
public class PreviewFragment extends Fragment {

    private static final String TAG = PreviewFragment.class.getName();

    /**
     * Bundle keys under which contact and organization are saved so they survive recreation.
     */
    private static final String KEY_CONTACT = "key.contact";
    private static final String KEY_ORGANIZATION = "key.organization";

    private Contact contact;

    private Organization organization;

    private ImageView previewImageView;

    /**
     * Last bitmap delivered by a worker; null means a new one must be drawn. onDestroyView returns
     * it to BitmapCache and clears it.
     */
    private Bitmap previewBitmap;

    /**
     * Width and height of the laid-out ImageView, used as the bitmap size. Stays null until the
     * layout listener runs with redrawPreview set.
     */
    private Dimensions previewDimensions;

    /**
     * The most recently started worker. Callers cancel and join it before starting another.
     */
    private PreviewWorker previewWorker;

    /**
     * Set when drawing must wait for the next layout pass because previewDimensions is still
     * unknown.
     */
    private boolean redrawPreview = false;

    private ProgressBar progressBar;

    /**
     * The hosting activity, captured in onAttach; each worker copies it when constructed.
     */
    private PreviewProvider previewProvider;

    /**
     * Runs on every layout pass but acts only while redrawPreview is set. The flag is cleared
     * first so later layout passes do not restart drawing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (redrawPreview) {
                redrawPreview = false;
                previewDimensions = new Dimensions(previewImageView.getWidth(), previewImageView.getHeight());
                // A bitmap that is already present is shown as is. Otherwise any previous worker
                // is cancelled and awaited before a new one starts, so its result is not posted.
                if (previewBitmap != null) {
                    previewImageView.setImageBitmap(previewBitmap);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (previewWorker != null) {
                        previewWorker.cancel();
                        try {
                            previewWorker.join();
                        } catch (InterruptedException e) {

                        }
                    }
                    startPreviewWorker();
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * onResume uses hasMessages to see whether a finished bitmap is still queued here.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.INVISIBLE);
            // msg.obj is taken as the bitmap whatever msg.what is; PreviewWorker sends only
            // success messages.
            previewBitmap = (Bitmap) msg.obj;
            previewImageView.setImageBitmap(previewBitmap);
        };
    };

    /**
     * Instantiates a new PreviewFragment.
     * 
     * @param organization
     *            the Organization
     * @param contact
     *            the Contact
     * @return the newly created fragment
     */
    public static PreviewFragment createPreviewFragment(Organization organization, Contact contact) {
        // The fields are set directly rather than through arguments, so after recreation they come
        // back only through onSaveInstanceState.
        PreviewFragment fragment = new PreviewFragment();
        fragment.organization = organization;
        fragment.contact = contact;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, so the saved contact and
        // organization replace the fields.
        if (savedInstanceState != null) {
            contact = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
            organization = (Organization) savedInstanceState.getSerializable(KEY_ORGANIZATION);
        }

        // setupView calls getView(), which is available only after onCreateView has returned.
        setupView();
    }

    private void setupView() {
        previewImageView = (ImageView) getView().findViewById(R.id.preview);
        progressBar = (ProgressBar) getView().findViewById(R.id.preview_progressbar);
        // The progress bar stays visible until the handler or the layout listener shows a bitmap.
        progressBar.setVisibility(View.VISIBLE);

        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        // The listener is removed again in onDestroyView.
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that is not a PreviewProvider fails at once with a
        // RuntimeException instead of failing later in the worker.
        if (!(activity instanceof PreviewProvider)) {
            throw new RuntimeException("Activity must implement " + PreviewProvider.class.getName());
        }
        previewProvider = (PreviewProvider) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ORGANIZATION, organization);
        outState.putSerializable(KEY_CONTACT, contact);
    }

    @Override
    public void onResume() {
        super.onResume();

        // start preview worker only if we don't have it ready or we are not
        // doing it at the
        // moment
        if (previewBitmap == null && (previewWorker == null || !previewWorker.isRunning)
                && !handler.hasMessages(PreviewWorker.PREVIEW_WORKER_STATUS_SUCCESS)) {
            // Once a layout pass has recorded the dimensions, drawing starts now; otherwise the
            // layout listener starts it.
            if (previewDimensions != null) {
                startPreviewWorker();
            } else {
                redrawPreview = true;
            }
        }
    }

    @Override
    public void onPause() {
        // cancel only sets a flag. A worker still waiting for the class lock exits without
        // drawing. A worker already drawing finishes but does not post its bitmap. join blocks
        // until the thread ends.
        if (previewWorker != null) {
            previewWorker.cancel();
            try {
                previewWorker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        // The listener is removed with the deprecated call, hence the suppression.
        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        viewTreeObserver.removeGlobalOnLayoutListener(layoutListener);

        // Returning the bitmap to the cache lets a later popBitmap of the same size reuse it.
        // Clearing the field makes the next onResume draw again.
        if (previewBitmap != null) {
            BitmapCache.addBitmap(previewBitmap, new BitmapCache.Options.Builder().synchronizeAccess().build());
            previewBitmap = null;
        }

        super.onDestroyView();
    };

    /**
     * Gets the image width.
     * 
     * @return the image width
     */
    public int getImageWidth() {
        // Returns 0 until the view has been laid out.
        return previewImageView.getWidth();
    }

    /**
     * Gets the contact.
     * 
     * @return the contact
     */
    public Contact getContact() {
        return contact;
    }

    /**
     * Sets the contact.
     * 
     * @param contact
     *            the new contact
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Gets the organization.
     * 
     * @return the organization
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * Sets the organization.
     * 
     * @param organization
     *            the new organization
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Redraws the image preview.
     */
    public void redrawPreview() {
        // Does nothing unless the fragment is resumed.
        if (isResumed()) {
            progressBar.setVisibility(View.VISIBLE);

            // cancel existing worker
            if (previewWorker != null) {
                previewWorker.cancel();
                try {
                    previewWorker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // When the size is not yet known, the bitmap is cleared so the layout listener draws a
            // new one instead of showing the old one.
            if (previewDimensions != null) {
                startPreviewWorker();
            } else {
                previewBitmap = null;
                redrawPreview = true;
            }
        }
    }

    /**
     * Blocks the calling thread until the latest worker thread ends, and returns at once if there
     * is none or it has finished. The bitmap is shown only later, when the Looper handles the
     * queued message.
     */
    public void waitForPreviewRedraw() {
        if (previewWorker != null) {
            try {
                previewWorker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Change colors for the preview
     * 
     * @param colorOne
     *            the first color
     * @param colorTwo
     *            the second color
     */
    public void changeColors(int colorOne, int colorTwo) {
        // The organization instance is changed in place; it is the same object handed to the next
        // worker.
        organization.setColorOne(colorOne);
        organization.setColorTwo(colorTwo);
        redrawPreview();
    }

    private void startPreviewWorker() {
        // The worker captures the current contact, organization and dimensions. Priority 3 is
        // below Thread.NORM_PRIORITY (5), so drawing yields to the UI thread.
        previewWorker = new PreviewWorker(this, contact, organization, previewDimensions);
        previewWorker.setPriority(3);
        previewWorker.start();
    }

    /**
     * Gets the preview dimensions.
     * 
     * @return the preview dimensions
     */
    public Dimensions getPreviewDimensions() {
        // Null until the first layout pass that ran with redrawPreview set.
        return previewDimensions;
    }

    /**
     * The background task that draws the preview.
     */
    private static class PreviewWorker extends Thread {

        /**
         * The status for successful preview worker.
         */
        public static final int PREVIEW_WORKER_STATUS_SUCCESS = 1;

        /**
         * A weak reference, so a running thread does not keep the fragment alive; if the fragment
         * has been collected, the result is dropped.
         */
        private final WeakReference<PreviewFragment> previewFragmentReference;

        private final Contact contact;

        private final Organization organization;

        private final Dimensions dimensions;

        private final PreviewProvider previewProvider;

        /**
         * Volatile so that a cancel from the UI thread is seen by this thread.
         */
        private volatile boolean cancelled = false;

        /**
         * Read by onResume to avoid starting a second worker. It becomes true only once run()
         * begins, not when start() is called.
         */
        private volatile boolean isRunning = false;

        /**
         * Instantiates a new preview worker.
         * 
         * @param previewFragment
         *            the preview fragment
         * @param contact
         *            the contact
         * @param organization
         *            the organization
         * @param dimensions
         *            the dimensions
         */
        public PreviewWorker(PreviewFragment previewFragment, Contact contact, Organization organization, Dimensions dimensions) {
            this.previewFragmentReference = new WeakReference<PreviewFragment>(previewFragment);
            this.contact = contact;
            this.organization = organization;
            this.previewProvider = previewFragment.previewProvider;
            this.dimensions = dimensions;
        }

        /**
         * Cancels the execution of the worker.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Set before taking the lock, so a worker waiting for the lock already counts as
            // running.
            isRunning = true;

            // The lock is on the class, so across all fragments only one worker draws at a time
            // and later workers wait their turn.
            synchronized (PreviewWorker.class) {
                if (cancelled) {
                    isRunning = false;
                    return;
                }

                // Whatever the cache returns for this width and height is passed to the provider
                // as reuseBitmap.
                Bitmap bitmapFromCache = BitmapCache.popBitmap(dimensions.getWidth(), dimensions.getHeight(), new BitmapCache.Options.Builder()
                        .synchronizeAccess().build());

                Bitmap bitmap = previewProvider.createPreview(organization, contact, dimensions, bitmapFromCache);
                PreviewFragment fragment = previewFragmentReference.get();
                // Cancellation is checked again after drawing, so a worker cancelled mid-draw does
                // not post. The SUCCESS code is what onResume looks for with hasMessages.
                if (fragment != null && !cancelled) {
                    Message message = new Message();
                    message.setTarget(fragment.handler);
                    message.obj = bitmap;
                    message.what = PREVIEW_WORKER_STATUS_SUCCESS;
                    message.sendToTarget();
                }
            }

            isRunning = false;
        }
    }
}
