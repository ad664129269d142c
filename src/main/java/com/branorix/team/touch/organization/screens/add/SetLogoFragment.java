/*
 * Lets the user pick a team logo from the gallery. The picked URI goes to a DownloadImageTask
 * whose result reaches the static DownloadImageHandler. The handler adjusts the logo with
 * LogoAdjuster, saves it as PNG, and on success shows the bitmap, stores the saved path in the
 * organization and refreshes the buttons; on failure it shows an error dialog. The mode, kept
 * across recreation, sets the title, whether hints are shown and the button labels.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;
import com.branorix.team.touch.utils.DownloadImageTask;
import com.branorix.team.touch.utils.LogoAdjuster;

import java.lang.ref.WeakReference;

public class SetLogoFragment extends NewTeamFormFragment implements View.OnClickListener {

    private static final String TAG = SetLogoFragment.class.getName();

    private static final String KEY_MODE = "key_mode";

    /**
     * Request code that onActivityResult matches to recognize the gallery pick.
     */
    private static final int IMAGE_FROM_GALLERY = 124;

    public static final int MODE_CREATE = 0;

    public static final int MODE_EDIT = 1;

    /**
     * Set by the factory and restored from the saved bundle; defaults to MODE_CREATE.
     */
    private int mode = MODE_CREATE;

    private TextView setLogoDescBelow;

    private TextView setLogoDescPlaceHolder;

    private ImageView teamLogo;

    /**
     * Bitmap currently shown. When it is null, setupView loads it from the organization's saved
     * path.
     */
    private Bitmap logo;

    /**
     * One handler shared by all instances. It outlives recreation, so a download started by an
     * earlier instance is delivered to whichever instance last called setFragment.
     */
    private static DownloadImageHandler downloadImageHandler;

    public static SetLogoFragment createSetLogoFragment(Organization organization, int mode) {
        SetLogoFragment fragment = new SetLogoFragment();
        fragment.mode = mode;
        // organization is the field inherited from NewTeamFormFragment.
        fragment.organization = organization;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (downloadImageHandler == null) {
            downloadImageHandler = new DownloadImageHandler();
        }
        // The shared handler is pointed at this instance each time it is created.
        downloadImageHandler.setFragment(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mode is restored before setupView, which reads it.
        restoreFromBundle(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setupView();
    }

    private void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(KEY_MODE, MODE_CREATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MODE, mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_team_set_logo, null);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick is ignored, as is any request code other than the gallery one.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case IMAGE_FROM_GALLERY:
                Uri selectedImage = intent.getData();
                Dimensions logoDimensions = DimensionsHelper.getLogoMaxDimensions();
                // The task receives the maximum logo width and height and reports back through
                // downloadImageHandler.
                DownloadImageTask downloadImage = new DownloadImageTask(selectedImage, downloadImageHandler, logoDimensions.getWidth(),
                    logoDimensions.getHeight());
                downloadImage.start();
                break;
            }
        }
    }

    protected void setupView() {
        setLogoDescBelow = (TextView) getView().findViewById(R.id.set_logo_desc_below);
        setLogoDescPlaceHolder = (TextView) getView().findViewById(R.id.set_logo_desc_placeholder);

        View fromGallery = getView().findViewById(R.id.get_logo_from_gallery);
        fromGallery.setOnClickListener(this);

        teamLogo = (ImageView) getView().findViewById(R.id.team_logo);

        // A bitmap already in memory takes priority; otherwise one is loaded from the saved path.
        // Both paths end in updateLogo.
        if (logo != null || organization.getLogoPath() != null) {
            if (logo == null) {
                logo = BitmapUtils.getBitmapFromDirectory(organization.getLogoPath());
            }
            updateLogo(logo);
        }

        View setLogoHint = getView().findViewById(R.id.logo_hints);
        if (mode == MODE_EDIT) {
            setLogoHint.setVisibility(View.GONE);
        } else {
            setLogoHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.get_logo_from_gallery:
            fetchImageFromGallery();
            break;
        }

        // The click is also passed on to the parent class after local handling.
        super.onClick(v);
    }

    @Override
    public Organization getFilledOrganization() {
        return organization;
    }

    /**
     * Updates the logo preview.
     * 
     * @param logo
     *            the logo bitmap
     */
    public void updateLogo(Bitmap logo) {
        // teamLogo and the description views are assigned in setupView, so this must run after it.
        // The placeholder text is swapped for the description below the logo.
        teamLogo.setImageBitmap(logo);
        this.logo = logo;
        setLogoDescBelow.setVisibility(View.VISIBLE);
        setLogoDescPlaceHolder.setVisibility(View.GONE);
    }

    private void fetchImageFromGallery() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, IMAGE_FROM_GALLERY);
    }

    @Override
    public int getTitleResId() {
        // MODE_CREATE switches to the set-logo title; MODE_EDIT and any other value keep the
        // change-logo title.
        int resId = R.string.change_logo_title;
        switch (mode) {
        case MODE_CREATE:
            resId = R.string.set_logo_title;
        }
        return resId;
    }

    public Bitmap getLogo() {
        return logo;
    }

    @Override
    public void manageButtons(TextView backButton, TextView nextButton) {
        backButton.setText(R.string.back);
        backButton.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.green_arrow_left_background), null,
                null, null);

        nextButton.setVisibility(View.VISIBLE);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getActivity().getResources().getDrawable(R.drawable.green_arrow_right_background), null);

        if (mode == MODE_CREATE) {
            // TextUtils.isEmpty is true for null or "", so the next button reads skip until a logo
            // has been saved.
            if (TextUtils.isEmpty(organization.getLogoPath())) {
                nextButton.setText(R.string.skip);
            } else {
                nextButton.setText(R.string.next_screen);
            }
        }

        // Edit mode turns next into done and back into cancel.
        if (mode == MODE_EDIT) {
            nextButton.setText(R.string.done);
            backButton.setText(R.string.cancel);
        }
    }

    private static class DownloadImageHandler extends Handler {

        /**
         * A weak reference, so the static handler does not keep an old fragment alive; a message
         * that arrives after the fragment is collected is ignored.
         */
        private WeakReference<SetLogoFragment> fragmentReference;

        public DownloadImageHandler() {

        }

        @Override
        public void handleMessage(Message message) {
            // arg1 of 0 is treated as success with the bitmap in obj; other values are ignored.
            switch (message.arg1) {
            case 0:
                if (fragmentReference.get() != null) {
                    SetLogoFragment fragment = fragmentReference.get();
                    Bitmap bitmap = ((Bitmap) message.obj);

                    // The adjusted logo is what gets saved to disk, while the view shows the
                    // unadjusted bitmap.
                    Bitmap adjustedLogo = LogoAdjuster.adjustLogo(bitmap);
                    String imagePath = BitmapUtils.saveBitmap(adjustedLogo, Bitmap.CompressFormat.PNG);
                    // A null path means saving failed, so the organization is left unchanged and a
                    // dialog is shown.
                    if (imagePath != null) {
                        fragment.updateLogo(bitmap);
                        fragment.organization.setLogoPath(imagePath);
                        // The logo path is now set, so the buttons are refreshed and in create
                        // mode next changes from skip to next.
                        fragment.invalidateButtons();
                    } else {
                        MessageDialogFragment
                            .getSimpleMessageDialog(fragment.getActivity(), fragment.getString(R.string.error_saving_image),
                                "SAVE_IMEAGE_FAIL_DIALOG_TAG")
                            .show(fragment.getChildFragmentManager(), "SAVE_IMEAGE_FAIL_DIALOG_TAG");
                    }
                }
                break;
            }
        }

        public void setFragment(SetLogoFragment setLogoFragment) {
            this.fragmentReference = new WeakReference<SetLogoFragment>(setLogoFragment);
        }
    }
}
