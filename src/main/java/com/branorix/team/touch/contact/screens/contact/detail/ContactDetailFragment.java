/*
 * Shows one contact's name, position, phone, email and large avatar, with action-bar buttons for
 * back, sync and edit and bottom buttons for call, SMS and email. The host activity must implement
 * TaskExecutorProvider; its task fragment runs the avatar downloads and reports back to the two
 * listeners registered under keys built from the contact id. onActivityCreated restores state,
 * builds the Painter and finds and colours the views, and onStart then fills in the text and
 * chooses where the avatar comes from: the in-memory copy, a file on disk, the server or Gravatar.
 * Syncing inserts the contact into the device contacts provider in one batch and then marks the
 * new raw contact to stay separate from any others it was merged with. createPreview reuses the
 * same setup methods to scale the layout by a width ratio and render it into a bitmap.
 */
package com.branorix.team.touch.contact.screens.contact.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.actions.CallAction;
import com.branorix.team.touch.actions.SendEmailAction;
import com.branorix.team.touch.actions.SendSmsAction;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.ConfirmDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.logic.IconFeeder;
import com.branorix.team.touch.logic.Painter;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.organization.screens.edit.EditContactActivity;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestGravatarParams;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;
import com.branorix.team.touch.utils.DrawableUtils;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.Utils;
import com.branorix.team.touch.views.OnSingleClickListener;
import com.branorix.team.touch.views.PhoneValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactDetailFragment extends Fragment {
	/**
	 * Saved-state key for currentAvatarPath. The value is written with putSerializable and read
	 * back with getString, which works because a String is Serializable.
	 */
	private static final String STATE_CURRENT_AVATAR_PATH = "current_avatar_path";
	private static final String CONFIRM_SINGLE_CONTACT_SYNC_TAG = "confirm.single.contact.sync.tag";
	private static final String CONFIRM_MULTIPLE_CONTACT_SYNC_TAG = "confirm.multiple.contact.sync.tag";
	private static final String TAG = ContactDetailFragment.class.getName();
	private static final String STATE_ORGANIZATION = "contact.deatil.fragment.organization.key";
	private static final String STATE_CONTACT = "contact.deatil.fragment.contact.key";
	private static final String STATE_KEY = "contact.deatil.fragment.mode.key";
	/**
	 * In MODE_NORMAL the confirm dialogs, callback keys and network fetches are set up. In
	 * MODE_PREVIEW the avatar is read straight from disk and a different default drawable is used.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_PREVIEW = 1;
	private ContactDao contactDao;
	private Painter painter;
	private ImageView contactDetailAvatar;
	/**
	 * A single listener is shared by all six buttons. It dispatches on the view id.
	 */
	private OnButtonClickListener onButtonClickListener = new OnButtonClickListener();
	private ImageButton emailContactButton;
	private ImageButton smsContactButton;
	private ImageView editContactIcon;
	private ImageView syncContactIcon;
	private ImageButton phoneContactButton;
	/**
	 * Set in onAttach. Its task fragment runs the fetches and holds the callbacks registered in
	 * registerCallbacks.
	 */
	private TaskExecutorProvider fragmentTaskProvider;
	/**
	 * Keys built from the contact id in setupCallbackNames. They are set only in normal mode, so
	 * they stay null in preview mode.
	 */
	private String callbackGravatar;
	private String callbackAvatar;
	/**
	 * The last avatar bitmap and the path it came from. setupViewContent reuses the bitmap only
	 * when this path matches the contact's current big-image path, so onStart does not reload it.
	 */
	private Bitmap currentAvatarBitmap;
	private String currentAvatarPath;
	private TextView contactName;
	private Organization organization;
	private TextView contactPosition;
	/**
	 * Loaded once and kept, but tinted again on every setupDefaultAvatar call.
	 */
	private Drawable defaultAvatar;
	private ProgressBar progressBarLoadAvatar;
	/**
	 * The last toast shown, kept so onPause can cancel it.
	 */
	private Toast toast;
	private ImageView arrowIcon;
	/**
	 * The initial 0 is MODE_NORMAL.
	 */
	private int mode = 0;
	/**
	 * Pixel text sizes saved by adjustFonts before scaling and put back by
	 * recreateDefaultFontSizes once a preview has been rendered.
	 */
	private float emailFontSize;
	private float phoneNumberFontSize;
	private float contactPositionFontSize;
	private float contactNameFontSize;
	private View actionbarIconsContainer;
	private Contact contact;
	private TextView phoneNumber;
	private TextView email;
	private View backButton;
	/**
	 * Callbacks for the Gravatar fetch. Every outcome hides the avatar spinner first.
	 */
	private RestFragment.TaskCallbacks<Bitmap> gravatarListener = new RestFragment.TaskCallbacks<Bitmap>() {

		@Override
		public void onServerCommunicationError(ServerCommunicationException ex) {
			hideProgressBarLoadAvatar();
		}

		@Override
		public void onError(ApiError error) {
			hideProgressBarLoadAvatar();

		}

		@Override
		public void onPostExecute(Bitmap result, Request request) {
			hideProgressBarLoadAvatar();
			RequestGravatar req = (RequestGravatar) request;
			// A null result means no image came back. The failure time is stored on the contact,
			// and only that one column, named in the list, is written to the database.
			if (result == null) {
				contact.setFailedFetchFromGravatarAt(System.currentTimeMillis());
				List<String> update = new ArrayList<String>();
				update.add("fail_fetch_from_gravatar_at");
				contactDao.update(contact, update);
			} else {
				// The request was given its own copy of the contact (see setupViewContent), so the
				// saved path is read from that copy and copied into the contact shown here.
				Contact newContact = req.getContact();
				contact.setImageBigPath(newContact.getImageBigPath());
				currentAvatarBitmap = result;
				currentAvatarPath = newContact.getImageBigPath();
				updateAvatarWithAnimation(result);
			}
		}
	};

	/**
	 * Callbacks for fetching the big image from the contact's URL. On success the path is taken
	 * from the request's copy of the contact, as in gravatarListener.
	 */
	private RestFragment.TaskCallbacks<Bitmap> fetchAvatarListener = new RestFragment.TaskCallbacks<Bitmap>() {

		@Override
		public void onServerCommunicationError(ServerCommunicationException ex) {
			hideProgressBarLoadAvatar();
		}

		@Override
		public void onError(ApiError error) {
			hideProgressBarLoadAvatar();
		}

		@Override
		public void onPostExecute(Bitmap result, Request request) {
			hideProgressBarLoadAvatar();
			RequestGetImage resp = (RequestGetImage) request;
			contact.setImageBigPath(resp.getContact().getImageBigPath());
			currentAvatarBitmap = result;
			currentAvatarPath = resp.getContact().getImageBigPath();
			updateAvatarWithAnimation(result);
		}
	};
	/**
	 * The single dialog is used when no device contact has the same name, and its message is
	 * fixed. The multiple dialog is used for one or more matches, and syncContact sets its message
	 * before each show.
	 */
	private ConfirmDialogFragment confirmSingleContactSyncDialog;
	private ConfirmDialogFragment confirmMultipleContactSyncDialog;
	/**
	 * Shared by both dialogs. Confirming starts a SyncContactTask in the background; cancelling
	 * does nothing else.
	 */
	private ConfirmDialogFragment.ConfirmDialogListener confirmSyncContactDialogListener = new ConfirmDialogFragment.ConfirmDialogListener() {

		@Override
		public boolean onConfirm() {
			SyncContactTask syncTask = new SyncContactTask();
			syncTask.execute();
			return true;
		}

		@Override
		public boolean onCancel() {
			return true;
		}
	};

	/**
	 * Sets fields directly rather than fragment arguments. If the system recreates the fragment,
	 * these values come back only through the bundle written in onSaveInstanceState.
	 */
	public static ContactDetailFragment createContactDetailFragment(Organization organization, Contact contact, int mode) {
		ContactDetailFragment fragment = new ContactDetailFragment();
		fragment.organization = organization;
		fragment.contact = contact;
		fragment.mode = mode;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent view.
		View v = inflater.inflate(R.layout.contact_detail_fragment, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// organization and contact are taken from the bundle only when still null, so values set
		// through the factory or the setters win. mode is always read from the bundle and falls
		// back to MODE_NORMAL.
		if (savedInstanceState != null) {
			currentAvatarPath = savedInstanceState.getString(STATE_CURRENT_AVATAR_PATH);
			if (organization == null) {
				organization = (Organization) savedInstanceState.getSerializable(STATE_ORGANIZATION);
			}
			if (contact == null) {
				contact = (Contact) savedInstanceState.getSerializable(STATE_CONTACT);
			}
			mode = savedInstanceState.getInt(STATE_KEY, MODE_NORMAL);
		}
		// Callback keys must exist before registerCallbacks below, and the dialogs before
		// syncContact can show them.
		if (mode == MODE_NORMAL) {
			setupConfirmContactSyncDialogs();
			setupCallbackNames();
		}
		// painter has to be built before setupView and setupActionBar, because both read their
		// colours from it. registerCallbacks relies on fragmentTaskProvider from onAttach.
		contactDao = new ContactDao(getActivity());
		registerCallbacks();
		painter = new Painter(organization);
		setupView();
		setupActionBar();
	}

	private void setupCallbackNames() {
		// Appending the contact id gives each contact its own key. That lets isTaskRunning and
		// cancelRequest tell one contact's fetch from another's.
		callbackGravatar = "com.Branorix.connect.contactScreens.ContactDetail.ContactDetailActivity.callback.key.gravatar" + contact.getId();
		callbackAvatar = "com.Branorix.connect.contactScreens.ContactDetail.ContactDetailActivity.callback.key.fetch.avatar" + contact.getId();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Cancels any toast still on screen so it does not stay after the fragment stops being
		// visible.
		if (toast != null) {
			toast.cancel();
		}
		super.onPause();

	}

	@Override
	public void onStart() {
		// Runs on every start, after onActivityCreated has found the views. setupViewContent may
		// start a disk read or a network fetch.
		setupActionBarContent();
		setupViewContent();
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time with a RuntimeException if the activity cannot supply the task
		// fragment.
		if (activity instanceof TaskExecutorProvider) {
			fragmentTaskProvider = (TaskExecutorProvider) activity;
		} else {
			throw new RuntimeException("Activity should implement " + TaskExecutorProvider.class.getName());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Mirrors what onActivityCreated reads back. Contact and Organization must be Serializable
		// to go into the bundle.
		outState.putSerializable(STATE_ORGANIZATION, organization);
		outState.putSerializable(STATE_CONTACT, contact);
		outState.putSerializable(STATE_CURRENT_AVATAR_PATH, currentAvatarPath);
		outState.putInt(STATE_KEY, mode);
	}

	protected void updateAvatar(Bitmap bitmap) {
		contactDetailAvatar.setImageBitmap(bitmap);
	}

	private void registerCallbacks() {
		fragmentTaskProvider.getTaskFragment().registerCallback(callbackGravatar, gravatarListener);
		fragmentTaskProvider.getTaskFragment().registerCallback(callbackAvatar, fetchAvatarListener);
	}

	/**
	 * Chooses the avatar source in order: the cached bitmap when its path matches, the file on
	 * disk in preview mode, and otherwise the default avatar. In normal mode it then also starts a
	 * load: from disk when a big-image path is stored, from the contact's URL when that is valid,
	 * or from Gravatar when the contact says so. Each network fetch starts only if no task is
	 * already running under its key.
	 */
	private void setupViewContent() {
		if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
			phoneNumber.setText(contact.getPhoneNumber());
			phoneNumber.setVisibility(View.VISIBLE);
		} else {
			phoneNumber.setVisibility(View.GONE);
		}
		email.setText(contact.getEmail());
		String path = contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG);
		Bitmap bitmap = null;
		// All three conditions must hold to reuse the cached bitmap, so a contact whose image path
		// changed is loaded again.
		if (currentAvatarBitmap != null && currentAvatarPath != null && currentAvatarPath.equals(path)) {
			bitmap = currentAvatarBitmap;
		} else {
			if (mode == MODE_PREVIEW) {
				bitmap = BitmapUtils.getBitmapFromDirectory(path);
			}
		}

		if (bitmap != null) {
			currentAvatarBitmap = bitmap;
			currentAvatarPath = path;
			hideProgressBarLoadAvatar();
			updateAvatar(bitmap);
		} else {
			setupDefaultAvatar();
			if (mode == MODE_NORMAL) {
				if (!TextUtils.isEmpty(contact.getImageBigPath())) {
					launchAvatarUpdater();
				} else if (contact.isBigUrlValid()) {
					showProgressBarLoadAvatar();
					if (!fragmentTaskProvider.getTaskFragment().isTaskRunning(callbackAvatar)) {
						// A copy of the contact is passed, so the request works on its own object.
						// fetchAvatarListener copies the resulting path back.
						fragmentTaskProvider.getTaskFragment().fetchImage(callbackAvatar, new Contact(contact), RequestGetImage.ImageType.IMAGE_BIG, true);
					}
				} else if (contact.shouldFetchFromGravtar()) {
					showProgressBarLoadAvatar();
					if (!fragmentTaskProvider.getTaskFragment().isTaskRunning(callbackGravatar)) {
						// Asks for the big image type, with the post-download steps the builder
						// flags select.
						RequestGravatarParams params = new RequestGravatarParams.Builder(RequestGetImage.ImageType.IMAGE_BIG).saveAfter().scaleAfter().saveInDatabase()
								.build();
						fragmentTaskProvider.getTaskFragment().fetchImageFromGravatar(callbackGravatar, new Contact(contact), params);
					}
				}
			}
		}
	}

	private void launchAvatarUpdater() {
		AvatarUpdater avatarUpdater = new AvatarUpdater();
		// On Honeycomb and later, execute() uses the shared serial executor. A private
		// single-thread executor keeps this disk read from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			avatarUpdater.executeOnExecutor(executor);
			// Its one task still runs; the thread ends after it.
			executor.shutdown();
		} else {
			avatarUpdater.execute();
		}
	}

	private void updateAvatarWithAnimation(final Bitmap newAvatar) {
		// Fades out over 200 ms, swaps the bitmap when the fade-out ends, then fades in over 200
		// ms, about 400 ms in all. The inner listener does nothing.
		Animation animOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		final Animation animIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		animIn.setDuration(200);
		animOut.setDuration(200);
		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				contactDetailAvatar.setImageBitmap(newAvatar);
				animIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				contactDetailAvatar.startAnimation(animIn);
			}
		});

		contactDetailAvatar.startAnimation(animOut);
	}

	/**
	 * Both dialogs are obtained by tag from the child fragment manager and share the cancel and
	 * confirm labels, title and listener.
	 */
	private void setupConfirmContactSyncDialogs() {
		confirmSingleContactSyncDialog = ConfirmDialogFragment.getInstance(getChildFragmentManager(), CONFIRM_SINGLE_CONTACT_SYNC_TAG);
		String cancel = getResources().getString(R.string.cancel);
		String saveContact = getResources().getString(R.string.save_contact);
		String confirmSingleMessage = getResources().getString(R.string.save_single_contact_message);
		String title = getResources().getString(R.string.sync_contact_title);
		confirmSingleContactSyncDialog.setCancelLabel(cancel);
		confirmSingleContactSyncDialog.setConfirmLabel(saveContact);
		confirmSingleContactSyncDialog.setMessage(confirmSingleMessage);
		confirmSingleContactSyncDialog.setConfirmDialogListener(confirmSyncContactDialogListener);
		confirmSingleContactSyncDialog.setTitle(title);
		confirmMultipleContactSyncDialog = ConfirmDialogFragment.getInstance(getChildFragmentManager(), CONFIRM_MULTIPLE_CONTACT_SYNC_TAG);
		confirmMultipleContactSyncDialog.setCancelLabel(cancel);
		confirmMultipleContactSyncDialog.setConfirmLabel(saveContact);
		confirmMultipleContactSyncDialog.setConfirmDialogListener(confirmSyncContactDialogListener);
		confirmMultipleContactSyncDialog.setTitle(title);
	}

	/**
	 * Normal mode uses big_profile and preview mode uses large_profile_default. The tint is
	 * applied on every call because createPreview may have swapped in a new Painter.
	 */
	private void setupDefaultAvatar() {
		if (defaultAvatar == null) {
			if (mode == MODE_NORMAL) {
				defaultAvatar = getResources().getDrawable(R.drawable.big_profile);
			} else {

				defaultAvatar = getResources().getDrawable(R.drawable.large_profile_default);
			}
		}
		DrawableUtils.adjustDrawable(defaultAvatar, painter.getDefaultAvatarColor());
		contactDetailAvatar.setImageDrawable(defaultAvatar);

	}

	/**
	 * Looks up and colours the contact views, so it needs getView() to be non-null. createPreview
	 * calls it again to apply a new Painter.
	 */
	private void setupView() {
		View emailPhoneContainer = getView().findViewById(R.id.contact_detail_email_phone_container);
		emailPhoneContainer.setBackgroundColor(painter.getOverlayColor());
		phoneNumber = (TextView) getView().findViewById(R.id.contact_detail_phone);
		phoneNumber.setTextColor(painter.getContactDetailFontColor());
		email = (TextView) getView().findViewById(R.id.contact_detail_email);
		email.setTextColor(painter.getContactDetailFontColor());
		emailContactButton = (ImageButton) getView().findViewById(R.id.contact_detail_send_email_button);
		// The pressed-state background reverses the icon's main and secondary colours.
		Utils.setViewBackground(emailContactButton, DrawableUtils.prepareStateListDrawable(painter.getSecondaryColor(), painter.getMainColor()));
		emailContactButton.setOnClickListener(onButtonClickListener);
		emailContactButton.setImageDrawable(DrawableUtils.prepareSelectorDrawable(emailContactButton.getDrawable(), painter.getMainColor(), painter.getSecondaryColor()));
		smsContactButton = (ImageButton) getView().findViewById(R.id.contact_detail_send_sms_button);
		Utils.setViewBackground(smsContactButton, DrawableUtils.prepareStateListDrawable(painter.getSecondaryColor(), painter.getMainColor()));
		smsContactButton.setOnClickListener(onButtonClickListener);
		smsContactButton.setImageDrawable(DrawableUtils.prepareSelectorDrawable(smsContactButton.getDrawable(), painter.getMainColor(), painter.getSecondaryColor()));
		View buttonDivider = getView().findViewById(R.id.contact_detail_sms_email_divider);
		buttonDivider.setBackgroundColor(painter.getMainColor());
		phoneContactButton = (ImageButton) getView().findViewById(R.id.contact_detail_phone_call_button);
		phoneContactButton.setOnClickListener(onButtonClickListener);
		phoneContactButton.setImageDrawable(DrawableUtils.prepareSelectorDrawable(phoneContactButton.getDrawable(), painter.getPhoneIconColor(),
				painter.getContactDetailPhoneButtonColor()));
		Utils.setViewBackground(phoneContactButton, DrawableUtils.prepareStateListDrawable(painter.getContactDetailPhoneButtonColor(), painter.getPhoneIconColor()));
		contactDetailAvatar = (ImageView) getView().findViewById(R.id.contact_detail_avatar);
		View contactRootView = getView().findViewById(R.id.contact_detail_root_view);
		Utils.setViewBackground(contactRootView, painter.getDefaultAvatarBackgroundColorDrawable());
		progressBarLoadAvatar = (ProgressBar) getView().findViewById(R.id.progressbar_load_big_avatar);
	}

	private void showProgressBarLoadAvatar() {
		progressBarLoadAvatar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBarLoadAvatar() {
		progressBarLoadAvatar.setVisibility(View.GONE);
	}

	/**
	 * Hides the position line when it is empty, so the name row takes its place.
	 */
	private void setupActionBarContent() {
		contactName.setText(contact.getFullName());
		contactPosition.setText(contact.getPosition());
		if (TextUtils.isEmpty(contact.getPosition())) {
			contactPosition.setVisibility(View.GONE);
		} else {
			contactPosition.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * contactName and contactPosition are found only here, so setupActionBarContent in onStart
	 * depends on this having run in onActivityCreated.
	 */
	private void setupActionBar() {
		IconFeeder iconFeeder = new IconFeeder(painter);
		editContactIcon = (ImageView) getView().findViewById(R.id.actionbar_edit_contact);
		editContactIcon.setImageDrawable(DrawableUtils.prepareStateListDrawable(iconFeeder.getEditContactIconDrawable(), iconFeeder.getEditContactIconPressedDrawable()));
		editContactIcon.setOnClickListener(onButtonClickListener);
		syncContactIcon = (ImageView) getView().findViewById(R.id.actionbar_sync_contact);
		syncContactIcon.setImageDrawable(DrawableUtils.prepareStateListDrawable(iconFeeder.getSyncContactIconDrawable(), iconFeeder.getSyncContactIconPressedDrawable()));
		syncContactIcon.setOnClickListener(onButtonClickListener);
		backButton = getView().findViewById(R.id.action_bar_back_button);
		backButton.setOnClickListener(onButtonClickListener);
		Utils.setViewBackground(backButton, DrawableUtils.prepareStateListDrawable(painter.getMainColor(), painter.getSecondaryColor()));
		contactName = (TextView) getView().findViewById(R.id.actionbar_contact_detail_name);
		contactPosition = (TextView) getView().findViewById(R.id.actionbar_contact_detail_job);
		contactName.setTextColor(painter.getContactDetailFontColor());
		View actionBarRightPart = getView().findViewById(R.id.action_bar_right_part);
		Utils.setViewBackground(actionBarRightPart, painter.getOverlayColorDrawable());
		contactPosition.setTextColor(painter.getSecondaryColor());
		int arrowDrawableRes = iconFeeder.getArrowIconRes();
		int arrowDrawablePressedRes = iconFeeder.getArrowIconPressedRes();
		Drawable arrowDrawable = DrawableUtils.prepareStateListDrawable(getResources().getDrawable(arrowDrawableRes), getResources().getDrawable(arrowDrawablePressedRes));

		arrowIcon = (ImageView) getView().findViewById(R.id.action_bar_arrow);
		arrowIcon.setImageDrawable(arrowDrawable);

		actionbarIconsContainer = getView().findViewById(R.id.actionbar_icons_container);

	}

	/**
	 * Cancels both pending avatar requests before opening the edit screen, then passes the contact
	 * and organization as extras.
	 */
	private void editContact() {
		fragmentTaskProvider.getTaskFragment().cancelRequest(callbackAvatar);
		fragmentTaskProvider.getTaskFragment().cancelRequest(callbackGravatar);
		Intent intent = new Intent(getActivity(), EditContactActivity.class);
		intent.putExtra("INTENT_KEY_CONTACT", contact);
		intent.putExtra("INTENT_KEY_ORGANIZATION", organization);
		Log.e(TAG, "Edit contact");
		startActivity(intent);
	}

	private void sendSms() {
		if (valiadatePhoneNumber()) {
			SendSmsAction sendSms = new SendSmsAction();
			sendSms.executeAction(getActivity(), contact);
		}
	}

	private void sendEmail() {
		SendEmailAction sendEmail = new SendEmailAction();
		sendEmail.executeAction(getActivity(), contact);
	}

	/**
	 * Counts rows in the contacts Data table whose display-name column exactly equals fullName.
	 * Only _ID is projected because only the count is needed, and the cursor is closed before
	 * returning.
	 */
	private int countContactsWithName(String fullName) {
		ContentResolver contentResolver = getActivity().getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone._ID };
		String selection = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?";
		String[] selectionArguments = { fullName };
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArguments, null);
		int contactsNum = cursor.getCount();
		cursor.close();
		return contactsNum;
	}

	/**
	 * Shows a long toast and returns false when the contact's number fails PhoneValidator. Calls
	 * and SMS go ahead only on true.
	 */
	private boolean valiadatePhoneNumber() {
		boolean validationSucceeded;
		PhoneValidator validator = new PhoneValidator();
		if (!validator.validateText(contact.getPhoneNumber())) {
			toast = Toast.makeText(getActivity(), R.string.phonenumber_missing, Toast.LENGTH_LONG);
			toast.show();
			validationSucceeded = false;
		} else {
			validationSucceeded = true;
		}
		return validationSucceeded;
	}

	private void makePhoneCall() {
		if (valiadatePhoneNumber()) {
			CallAction call = new CallAction();
			call.executeAction(getActivity(), contact);
		}
	}

	/**
	 * Picks the dialog from the number of name matches. For example, 0 shows the single dialog; 1
	 * formats a message with just the name; 3 matches for a name formats the multiple-contact
	 * string with 3 and that name.
	 */
	private void syncContact() {

		int contactsWithSameName = countContactsWithName(contact.getFullName());
		if (contactsWithSameName == 0) {
			confirmSingleContactSyncDialog.show(getChildFragmentManager());
		} else {
			String message;
			if (contactsWithSameName > 1) {
				message = getResources().getString(R.string.save_multiple_contact_message);
				message = String.format(message, contactsWithSameName, contact.getFullName());
			} else {

				message = getResources().getString(R.string.save_multiple_one_contact_message);
				message = String.format(message, contact.getFullName());

			}
			confirmMultipleContactSyncDialog.setMessage(message);
			confirmMultipleContactSyncDialog.show(getChildFragmentManager());
		}
	}

	/**
	 * Unknown view ids fall through to the default branch and are ignored.
	 */
	private class OnButtonClickListener extends OnSingleClickListener {

		@Override
		public void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.action_bar_back_button:
				getActivity().finish();
				break;
			case R.id.actionbar_sync_contact:
				syncContact();
				break;
			case R.id.actionbar_edit_contact:
				editContact();
				break;
			case R.id.contact_detail_phone_call_button:
				makePhoneCall();
				break;
			case R.id.contact_detail_send_sms_button:
				sendSms();
				break;
			case R.id.contact_detail_send_email_button:
				sendEmail();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Reads the big image file off the main thread and shows the spinner while it does.
	 */
	private class AvatarUpdater extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			showProgressBarLoadAvatar();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = BitmapUtils.getBitmapFromDirectory(contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG));
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The fragment may have lost its view or activity while the file was read. In that
			// case nothing is updated, and the bitmap is not cached.
			if (getView() != null && getActivity() != null) {
				// A null result is still stored as the current bitmap. The default avatar then
				// stays on screen because no animation runs.
				currentAvatarBitmap = result;
				currentAvatarPath = contact.getImageBigPath();
				hideProgressBarLoadAvatar();
				if (result != null) {
					updateAvatarWithAnimation(result);
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Writes the contact to the device address book behind a spinner dialog, then shows a success
	 * or failure toast.
	 */
	private class SyncContactTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getActivity().getSupportFragmentManager());
			String syncContactLoadingMessage = getResources().getString(R.string.sync_contact_loading_message);
			dialog.setMessage(syncContactLoadingMessage);
			dialog.show(getActivity());
		};

		@Override
		protected Boolean doInBackground(Void... params) {
			// The two provider exceptions become false and the failure toast. Any other exception
			// is not caught here.
			try {
				saveContact();
			} catch (RemoteException e) {
				Log.e(TAG, "Sync contact failed", e);
				return false;
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Sync contact failed", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean operationSucceed) {
			// The spinner is looked up again by the fragment manager instead of being kept from
			// onPreExecute, and it is dismissed only if it is still added.
			SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getActivity().getSupportFragmentManager());
			if (dialog.isAdded()) {
				dialog.dismiss();
			}
			if (operationSucceed) {
				toast = Toast.makeText(getActivity(), R.string.contact_successfuly_synced, Toast.LENGTH_LONG);
				toast.show();
			} else {
				toast = Toast.makeText(getActivity(), R.string.contact_sync_failure, Toast.LENGTH_LONG);
				toast.show();
			}
			super.onPostExecute(operationSucceed);
		};

		/**
		 * Builds one batch. Operation 0 inserts a raw contact with null account type and name, and
		 * every later row uses a back reference to result 0 for its raw contact id. The later rows
		 * are the structured name, a work phone, a photo only when a smallest image path exists, a
		 * work email, and the organization with company name and job title.
		 */
		private void saveContact() throws RemoteException, OperationApplicationException {
			ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
			op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
			op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFullName())
					.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getName())
					.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getSurname()).build());
			op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhoneNumber())
					.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "").build());
			String photoPath = contact.getSmallestImagePath();
			if (photoPath != null) {
				op_list.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, BitmapUtils.getBitmapBytes(photoPath)).build());
			}
			op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.getEmail()).build());
			op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organization.getName())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getPosition())
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK).build());
			final ContentProviderResult[] results = getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
			// results[0] belongs to the raw-contact insert, so its URI ends with the new raw
			// contact id.
			separateContact(ContentUris.parseId(results[0].uri));
		}

		/**
		 * The provider may merge the new raw contact into an existing contact. This finds that
		 * contact's id and then lists every raw contact under it. For example, if new raw 42 joins
		 * raws 7 and 9 under contact 5, it adds KEEP_SEPARATE updates for the pairs (42,7) and
		 * (42,9). With no other raw contacts, an empty batch is applied.
		 */
		private void separateContact(long rawContactId) throws RemoteException, OperationApplicationException {
			final Cursor cursorContactId = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts.CONTACT_ID }, ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(rawContactId) },
					null);
			cursorContactId.moveToFirst();
			final long contactId = cursorContactId.getLong(cursorContactId.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
			cursorContactId.close();

			final Cursor cursorRawContactId = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);

			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			while (cursorRawContactId.moveToNext()) {
				final long rawMergedContactId = cursorRawContactId.getLong(cursorRawContactId.getColumnIndex(ContactsContract.RawContacts._ID));
				// Skips the new raw contact itself, since an exception is only needed between it
				// and the others.
				if (rawMergedContactId != rawContactId)
					ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
							.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
							.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId)
							.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawMergedContactId).build());
			}
			cursorRawContactId.close();
			getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}

	}

	public Contact getContact() {
		return contact;
	}

	/**
	 * Replaces the contact shown. The views pick up the change on the next onStart or
	 * createPreview.
	 */
	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@SuppressLint("NewApi")
	public Bitmap createPreview(Organization organization, Contact contact, Dimensions dimension, Bitmap cachedBitmap) {
		boolean forceLayout = false;
		// A layout pass is forced when the new contact would flip the position or phone line
		// between visible and gone, because that changes the layout even when the size stays the
		// same.
		forceLayout |= TextUtils.isEmpty(contact.getPosition()) && contactPosition.getVisibility() == View.VISIBLE;
		forceLayout |= !TextUtils.isEmpty(contact.getPosition()) && contactPosition.getVisibility() == View.GONE;
		forceLayout |= TextUtils.isEmpty(contact.getPhoneNumber()) && phoneNumber.getVisibility() == View.VISIBLE;
		forceLayout |= !TextUtils.isEmpty(contact.getPhoneNumber()) && phoneNumber.getVisibility() == View.GONE;
		painter = new Painter(organization);
		this.organization = organization;
		this.contact = contact;
		Dimensions screenDimensions = DimensionsHelper.getScreenDimensions();
		// For example, a 540 px wide preview on a 1080 px wide screen gives 0.5, which halves bar
		// heights, icon widths and fonts.
		float ratio = ((float) dimension.getWidth()) / screenDimensions.getWidth();
		IconFeeder iconFeeder = new IconFeeder(painter);
		// Sizes come from dimen resources times the ratio rather than from the current values, so
		// repeated previews do not shrink cumulatively.
		adjustViewsToRatio(ratio);
		adjustIcons(ratio);
		setupActionBar();
		setupActionBarContent();
		setupViewContent();
		setupView();
		adjustFonts(ratio);
		editContactIcon.setImageDrawable(resizeDrawable(iconFeeder.getEditContactIconRes(), ratio));
		syncContactIcon.setImageDrawable(resizeDrawable(iconFeeder.getSyncContactIconRes(), ratio));
		arrowIcon.setImageDrawable(resizeDrawable(iconFeeder.getArrowIconRes(), ratio));
		// Measures and lays out with EXACTLY specs at the requested size, but only when the view
		// is a different size or forceLayout is set.
		if ((getView().getWidth() != dimension.getWidth() || getView().getHeight() != dimension.getHeight()) || forceLayout) {
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dimension.getWidth(), View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dimension.getHeight(), View.MeasureSpec.EXACTLY);
			getView().measure(widthMeasureSpec, heightMeasureSpec);
			getView().layout(0, 0, getView().getMeasuredWidth(), getView().getMeasuredHeight());
		}
		Bitmap bitmap;
		if (cachedBitmap == null) {
			// The drawing cache is copied into a new bitmap before it is destroyed, so the
			// returned bitmap stays valid after the cache is freed.
			getView().setDrawingCacheEnabled(true);
			getView().setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			getView().buildDrawingCache();
			Bitmap drawingCache = getView().getDrawingCache();
			bitmap = Bitmap.createBitmap(drawingCache, 0, 0, drawingCache.getWidth(), drawingCache.getHeight());
			getView().destroyDrawingCache();
			getView().setDrawingCacheEnabled(false);
		} else {
			bitmap = cachedBitmap;
			Canvas c = new Canvas(cachedBitmap);
			getView().draw(c);
		}

		// Puts back the text sizes saved in adjustFonts. Without this, the next preview would
		// scale the already-scaled fonts again.
		recreateDefaultFontSizes();
		return bitmap;
	}

	private void adjustIcons(float ratio) {
		phoneContactButton.setImageDrawable(resizeDrawable(R.drawable.phone, ratio));
		emailContactButton.setImageDrawable(resizeDrawable(R.drawable.mail, ratio));
		smsContactButton.setImageDrawable(resizeDrawable(R.drawable.chat, ratio));
	}

	private void recreateDefaultFontSizes() {
		email.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailFontSize);
		phoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, phoneNumberFontSize);
		contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactNameFontSize);
		contactPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactPositionFontSize);

	}

	/**
	 * Each size is saved in pixels before it is scaled. For example, 32 px at a ratio of 0.5
	 * becomes 16 px, and 32 px is restored afterwards.
	 */
	private void adjustFonts(float ratio) {
		emailFontSize = email.getTextSize();
		email.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailFontSize * ratio);
		phoneNumberFontSize = phoneNumber.getTextSize();
		phoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, phoneNumberFontSize * ratio);
		contactNameFontSize = contactName.getTextSize();
		contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactNameFontSize * ratio);
		contactPositionFontSize = contactPosition.getTextSize();
		contactPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactPositionFontSize * ratio);

	}

	/**
	 * Changes the existing layout params and sets them again so the view requests a new layout.
	 */
	private void adjustViewHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * The avatar's bottom margin is set to the same scaled button height used for the email and
	 * phone container and the send-messages container. Each value is truncated to an int after
	 * scaling.
	 */
	private void adjustViewsToRatio(float ratio) {
		View actionBar = getView().findViewById(R.id.action_bar);
		int actionBarHeight = (int) (getResources().getDimensionPixelSize(R.dimen.action_bar_height) * ratio);
		adjustViewHeight(actionBar, actionBarHeight);
		RelativeLayout.LayoutParams contactAvatarParams = (RelativeLayout.LayoutParams) contactDetailAvatar.getLayoutParams();
		int buttonHeight = (int) (getResources().getDimensionPixelSize(R.dimen.contact_detail_button_height) * ratio);
		contactAvatarParams.bottomMargin = buttonHeight;
		contactDetailAvatar.setLayoutParams(contactAvatarParams);
		View emailPhoneContainer = getView().findViewById(R.id.contact_detail_email_phone_container);
		adjustViewHeight(emailPhoneContainer, buttonHeight);
		View sendMessagesContainer = getView().findViewById(R.id.contact_detail_send_messages_continaer);
		adjustViewHeight(sendMessagesContainer, buttonHeight);
		LinearLayout.LayoutParams iconsContainerParams = (LinearLayout.LayoutParams) actionbarIconsContainer.getLayoutParams();
		iconsContainerParams.width = (int) (getResources().getDimensionPixelSize(R.dimen.actionbar_icons_container_width) * ratio);
		actionbarIconsContainer.setLayoutParams(iconsContainerParams);
		LinearLayout.LayoutParams syncContactLayoutParams = (LinearLayout.LayoutParams) syncContactIcon.getLayoutParams();
		syncContactLayoutParams.width = (int) (getResources().getDimensionPixelSize(R.dimen.actionbar_icon_width) * ratio);
		syncContactIcon.setLayoutParams(syncContactLayoutParams);
		LinearLayout.LayoutParams editContactLayoutParams = (LinearLayout.LayoutParams) editContactIcon.getLayoutParams();
		editContactLayoutParams.width = (int) (getResources().getDimensionPixelSize(R.dimen.actionbar_icon_width) * ratio);
		editContactIcon.setLayoutParams(editContactLayoutParams);
	}

	@SuppressWarnings("deprecation")
	public Drawable resizeDrawable(int drawableId, float ratio) {
		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(drawableId);
		int imageHeight = drawable.getBitmap().getHeight();
		int imageWidth = drawable.getBitmap().getWidth();

		// Get the image resources
		Bitmap myImg = BitmapFactory.decodeResource(getResources(), drawableId);

		Drawable newdrawable = new BitmapDrawable(getResources(), BitmapUtils.resizeBitmap(myImg, (int) (imageWidth * ratio), (int) (imageHeight * ratio)));
		return newdrawable;
	}

}
