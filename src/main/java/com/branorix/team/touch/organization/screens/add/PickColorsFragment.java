/*
 * Lets the user choose an organization's two colors, either by swiping through a pager of preview
 * pages built from preset color pairs or by editing each color in a picker dialog. The preview
 * list is shared by the fragment and its pager adapter. Swiping to a page copies that page's pair
 * into the two swatches and dialogs, and a dialog change repaints the current page and writes the
 * new pair back into the list. The pager is built only after a global layout pass, because its
 * page margin depends on the container's measured height. Colors, list, page index and mode are
 * saved in the instance state.
 */
package com.branorix.team.touch.organization.screens.add;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.BitmapCache;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactFactory;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.apache.http.util.TextUtils;

public class PickColorsFragment extends NewTeamFormFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Mode picks the title and, in edit mode, relabels the buttons as done and cancel.
	 */
	public static final int MODE_CREATE = 1;
	public static final int MODE_EDIT = 2;

	/**
	 * Instance state keys, read back in onCreate and readStateFromBundle.
	 */
	private static final String KEY_FIRST_COLOR = "key_first_color";
	private static final String KEY_SECOND_COLOR = "key_second_color";
	private static final String KEY_PREVIEW_LIST = "key_preview_list";
	private static final String KEY_CURRENT_FRAGMENT = "key_current_fragment";

	private static final String KEY_MODE = "key_mode";

	/**
	 * Tags under which the dialogs are shown in the child fragment manager and found again after
	 * recreation.
	 */
	private static final String SECOND_COLOR_DIALOG = "second_color_dialog";
	private static final String FIRST_COLOR_DIALOG = "first_color_dialog";

	/**
	 * Default colors for the new organization preview.
	 */
	private static final double DEFAULT_COLORS[][] = { 
		{ 1, 0.6, 0.84, 1, 0.23176, 0.108155, 0.046352, 1 },
		{ 1, 0.6, 0.706667, 1, 0.235253, 0.172519, 0.0470507, 1 },
		{ 1, 0.626667, 0.6, 1, 0.31352, 0.31352, 0.062704, 1 }, 
		{ 1, 0.76, 0.6, 1, 0.28731, 0.391787, 0.0783573, 1 },
		{ 1, 0.893333, 0.6, 1, 0.081312, 0.40656, 0.081312, 1 },
		{ 0.84, 1, 0.6, 1, 0.0733387, 0.366693, 0.171124, 1 },
		{ 0.706667, 1, 0.6, 1, 0.067568, 0.33784, 0.247749, 1 },
		{ 0.6, 1, 0.626667, 1, 0.070608, 0.35304, 0.35304, 1 },
		{ 0.6, 1, 0.76, 1, 0.073648, 0.270043, 0.36824, 1 },
		{ 0.6, 1, 0.893333, 1, 0.0729494, 0.170215, 0.364747, 1 },
		{ 0.6, 0.973334, 1, 1, 0.057296, 0.057296, 0.28648, 1 },
		{ 0.6, 0.84, 1, 1, 0.0971662, 0.0416427, 0.208213, 1 },
		{ 0.6, 0.706667, 1, 1, 0.112621, 0.0307147, 0.153573, 1 },
		{ 0.626667, 0.6, 1, 1, 0.19344, 0.038688, 0.19344, 1 },
		{ 0.76, 0.6, 1, 1, 0.233307, 0.0466613, 0.171092, 1 },
		{ 0.893333, 0.6, 1, 1, 0.26216, 0.052432, 0.122341, 1 },
		{ 1, 0.6, 0.973333, 1, 0.9, 0.9, 0.9, 1 },
		{ 1, 0, 0, 1, 0, 0, 0, 1 },
		{ 1, 0.666667, 0, 1, 0, 0, 0, 1 },
		{ 0.666667, 1, 0, 1, 0, 0, 0, 1 }, 
		{ 0, 1, 0, 1, 0, 0, 0, 1 },
		{ 0, 1, 0.666667, 1, 0, 0, 0, 1 }, 
		{ 0, 0.666667, 1, 1, 0, 0, 0.9, 1 },
		{ 0, 0, 1, 1, 0, 0, 0.9, 1 }, 
		{ 0.666667, 0, 1, 1, 0, 0, 0.9, 1 }, };

	private static final String TAG = PickColorsFragment.class.getName();

	/**
	 * Fields are set directly rather than through fragment arguments, so mode survives recreation
	 * only through KEY_MODE in the saved state.
	 */
	public static PickColorsFragment createPickColorsFragment(int mode,
			Organization organization) {
		PickColorsFragment pickColorsFragment = new PickColorsFragment();
		pickColorsFragment.mode = mode;
		pickColorsFragment.organization = organization;
		return pickColorsFragment;
	}

	/**
	 * Current dark (first) and light (second) colors; setFirstColor and setSecondColor keep them
	 * equal to the swatch backgrounds and the dialogs' colors.
	 */
	private int firstColor;
	private int secondColor;

	private ColorPickerDialog pickFirstColorDialog;
	private ColorPickerDialog pickSecondColorDialog;

	private int mode = MODE_CREATE;
	private View previewFirstColor;
	private View previewSecondColor;
	private View secondaryDesc;
	private FrameLayout previewPagerContainer;
	private ViewPager pager;
	/**
	 * Page index to restore, applied when setupPager selects it.
	 */
	private int currentFragment = 0;
	private PreviewPagerAdapter previewPagerAdapter;
	/**
	 * One color pair per page; the same list object goes to the adapter, so edits made there show
	 * up here and in the saved state.
	 */
	private List<PreviewColors> previews;

	private ButtonManager buttonManager = new RegularButtonManager();

	/**
	 * Inflates and sets up the preview pager once the container has been laid out.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			// The listener fires on every layout pass; the null check builds the pager once per
			// view, and only once the container has a height for setupPager's margin math.
			if (pager == null) {
				pager = (ViewPager) getActivity().getLayoutInflater().inflate(
						R.layout.preview_pager, null);
				previewPagerContainer.addView(pager);
				setupPager();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.new_team_set_colors, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a first start nothing is restored and the list is still null, so it is built from the
		// organization and the defaults.
		readStateFromBundle(savedInstanceState);

		if (previews == null) {
			setupPreviews();
		}

		// The working colors start from the first pair, which is the organization's own pair when
		// it has colors set.
		firstColor = previews.get(0).getFirstColor();
		secondColor = previews.get(0).getSecondColor();

		// A dialog restored by the child fragment manager is reused; only a missing one is created
		// and seeded with the current color.
		pickSecondColorDialog = (ColorPickerDialog) getChildFragmentManager()
				.findFragmentByTag(SECOND_COLOR_DIALOG);

		if (pickSecondColorDialog == null) {
			pickSecondColorDialog = new ColorPickerDialog();
			pickSecondColorDialog.setColor(secondColor);
		}

		pickFirstColorDialog = (ColorPickerDialog) getChildFragmentManager()
				.findFragmentByTag(FIRST_COLOR_DIALOG);
		if (pickFirstColorDialog == null) {
			pickFirstColorDialog = new ColorPickerDialog();
			pickFirstColorDialog.setColor(firstColor);

		}

		// Listeners are set on found and new dialogs alike so callbacks reach this fragment
		// instance; each updates swatch, field and dialog, then repaints the visible page.
		pickFirstColorDialog
				.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

					@Override
					public void onColorChanged(ColorPickerDialog dialog,
							int color) {
						setFirstColor(color);
						changeCurrentPreviewColors();
					}
				});
		pickSecondColorDialog
				.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

					@Override
					public void onColorChanged(ColorPickerDialog dialog,
							int color) {
						setSecondColor(color);
						changeCurrentPreviewColors();
					}
				});

		setupView();
	}

	protected void changeCurrentPreviewColors() {
		previewPagerAdapter.changeCurrentFragmentColors();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The factory sets mode without arguments, so after recreation it is known only from
			// the saved state, with MODE_CREATE as fallback.
			mode = savedInstanceState.getInt(KEY_MODE, MODE_CREATE);
		}
	}

	@Override
	public void onDestroy() {
		// The adapter exists only once a layout pass built the pager; it frees cached bitmaps
		// sized like the current preview.
		if (previewPagerAdapter != null) {
			previewPagerAdapter.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Pages are detached here. The pager stays for onDestroy; a new view drops it in setupView.
		previewPagerContainer.removeAllViews();
		getView().getViewTreeObserver().removeGlobalOnLayoutListener(
				layoutListener);
		super.onDestroyView();
	}

	private void readStateFromBundle(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The organization's own colors are the defaults when a key is missing.
			firstColor = savedInstanceState.getInt(KEY_FIRST_COLOR,
					organization.getColorOne());
			secondColor = savedInstanceState.getInt(KEY_SECOND_COLOR,
					organization.getColorTwo());
			previews = (List<PreviewColors>) savedInstanceState
					.getSerializable(KEY_PREVIEW_LIST);
			currentFragment = savedInstanceState.getInt(KEY_CURRENT_FRAGMENT,
					0);
		}
	}

	/**
	 * Needs setupView to have run; getFilledOrganization and onSaveInstanceState read the dialog,
	 * so the dialog must get the new color as well as the swatch and field.
	 */
	public void setFirstColor(int color) {
		previewFirstColor.setBackgroundColor(color);
		firstColor = color;
		pickFirstColorDialog.setColor(color);
	}

	public void setSecondColor(int color) {
		previewSecondColor.setBackgroundColor(color);
		secondColor = color;
		pickSecondColorDialog.setColor(color);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Colors come from the dialogs, which setFirstColor and setSecondColor keep equal to the
		// fields.
		outState.putInt(KEY_FIRST_COLOR, pickFirstColorDialog.getColor());
		outState.putInt(KEY_SECOND_COLOR, pickSecondColorDialog.getColor());
		// Before the first layout there is no pager, so the index is left out and 0 is read back.
		if (pager != null) {
			outState.putInt(KEY_CURRENT_FRAGMENT, pager.getCurrentItem());
		}
		outState.putSerializable(KEY_PREVIEW_LIST, (Serializable) previews);
		outState.putInt(KEY_MODE, mode);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Must run after onCreateView, since every lookup goes through getView().
	 */
	protected void setupView() {
		previewFirstColor = getView().findViewById(R.id.pick_first_color);
		previewFirstColor.setOnClickListener(this);

		previewSecondColor = getView().findViewById(R.id.pick_second_color);
		previewSecondColor.setOnClickListener(this);
		previewFirstColor.setBackgroundColor(firstColor);
		previewSecondColor.setBackgroundColor(secondColor);

		previewPagerContainer = (FrameLayout) getView().findViewById(
				R.id.preview_pager_container);
		// A pager left from an earlier view is dropped, so the layout listener builds one here.
		pager = null;
		// Removed again in onDestroyView so a discarded view's observer no longer calls back.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener);

		secondaryDesc = getView().findViewById(R.id.set_colors_secondary_desc);
		// Hidden until beforeShown calls refreshLayout, which checks the organization's logo.
		secondaryDesc.setVisibility(View.GONE);
	}

	@Override
	public void beforeShown() {
		refreshLayout();
		super.beforeShown();
	}

	private void refreshLayout() {
		// The secondary description shows only when the organization has a logo path;
		// TextUtils.isEmpty treats null and empty alike.
		if (TextUtils.isEmpty(organization.getLogoPath())) {
			secondaryDesc.setVisibility(View.GONE);
		} else {
			secondaryDesc.setVisibility(View.VISIBLE);
		}
	}

	private void setupPager() {
		previewPagerAdapter = new PreviewPagerAdapter(
				getChildFragmentManager(), previews);
		pager.setAdapter(previewPagerAdapter);

		// Page width is the container height scaled by the screen's aspect ratio; on a 1080x1920
		// screen with a 1200 px container, ratio 0.5625 gives width 675.
		Dimensions screenDimension = DimensionsHelper.getScreenDimensions();
		float ratio = (float) screenDimension.getWidth()
				/ screenDimension.getHeight();
		int width = (int) (previewPagerContainer.getHeight() * ratio);
		// The negative margin pulls neighbours in so they show beside the current page: -(1080 -
		// 675) / 2 is -202, minus preview_margin.
		pager.setPageMargin(-(screenDimension.getWidth() - width) / 2
				- getResources().getDimensionPixelSize(R.dimen.preview_margin));
		// Keeps two pages on each side alive, so the neighbours visible under the negative margin
		// are already built.
		pager.setOffscreenPageLimit(2);
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(currentFragment, false);
	}

	private void setupPreviews() {
		previews = new ArrayList<PreviewColors>();

		// -1 is opaque white as a color int; every dark value in the table is below 1, so no
		// default dark color equals it and nothing is skipped when the organization has no colors.
		int organizationDarkColor = -1;
		int organizationLightColor = -1;

		if (organization.hasSetColors()) {
			organizationDarkColor = organization.getColorOne();
			organizationLightColor = organization.getColorTwo();
			previews.add(new PreviewColors(organizationDarkColor,
					organizationLightColor));
		}
		// Columns 0 to 2 hold the light color and 4 to 6 the dark color as fractions of 255;
		// columns 3 and 7 are not read.
		for (int i = 0; i < DEFAULT_COLORS.length; i++) {

			// Values are truncated, so 0.23176 * 255 = 59.1 becomes 59, and row 0 gives dark
			// rgb(59, 27, 11).
			int darkRed = (int) (DEFAULT_COLORS[i][4] * 0xFF);
			int darkGreen = (int) (DEFAULT_COLORS[i][5] * 0xFF);
			int darkBlue = (int) (DEFAULT_COLORS[i][6] * 0xFF);

			int lightRed = (int) (DEFAULT_COLORS[i][0] * 0xFF);
			int lightGreen = (int) (DEFAULT_COLORS[i][1] * 0xFF);
			int lightBlue = (int) (DEFAULT_COLORS[i][2] * 0xFF);

			int darkColor = Color.rgb(darkRed, darkGreen, darkBlue);
			int lightColor = Color.rgb(lightRed, lightGreen, lightBlue);
			// A default is skipped only when both colors match the organization's pair, so that
			// pair is not listed twice.
			if (darkColor != organizationDarkColor
					|| lightColor != organizationLightColor) {
				previews.add(new PreviewColors(darkColor, lightColor));
			}

		}
	}

	@Override
	public Organization getFilledOrganization() {
		// The dialogs hold the chosen colors, whether they came from a swipe or a pick.
		organization.setColorOne(pickFirstColorDialog.getColor());
		organization.setColorTwo(pickSecondColorDialog.getColor());
		return organization;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_first_color:
			pickFirstColor();
			break;
		case R.id.pick_second_color:
			pickSecondColor();
			break;
		default:
			break;
		}
		// The superclass's click handling runs after the swatch check.
		super.onClick(v);
	}

	private void pickSecondColor() {
		pickSecondColorDialog.show(getChildFragmentManager(),
				SECOND_COLOR_DIALOG);
	}

	private void pickFirstColor() {
		pickFirstColorDialog.show(getChildFragmentManager(),
				FIRST_COLOR_DIALOG);

	}

	@Override
	public int getTitleResId() {
		if (mode == MODE_CREATE) {
			return R.string.set_colors_title;
		} else if (mode == MODE_EDIT) {
			return R.string.change_colors_title;
		}
		// Any other mode falls back to the create title.
		return R.string.set_colors_title;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		// The selected page already shows this pair, so only the swatches, fields and dialogs are
		// updated, without repainting the page.
		PreviewColors preview = previewPagerAdapter.previews.get(pos);
		setFirstColor(preview.getFirstColor());
		setSecondColor(preview.getSecondColor());
	}

	@Override
	public void manageButtons(TextView backButton, TextView nextButton) {
		// The regular manager sets up both buttons first; edit mode then overrides only their
		// labels.
		buttonManager.manageButtons(backButton, nextButton, getActivity());
		if (mode == MODE_EDIT) {
			nextButton.setText(R.string.done);
			backButton.setText(R.string.cancel);
		}
	}

	/**
	 * FragmentStatePagerAdapter does not expose its live pages, so each instantiated page is
	 * recorded by position in pageReferenceMap, letting the current page be found and repainted.
	 */
	@SuppressLint("UseSparseArrays")
	private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

		protected HashMap<Integer, PreviewFragment> pageReferenceMap = new HashMap<Integer, PreviewFragment>();
		private List<PreviewColors> previews;

		public PreviewPagerAdapter(FragmentManager fm,
				List<PreviewColors> previews) {
			super(fm);
			this.previews = previews;
		}

		public void onDestroy() {
			// Only the current page's size is released; no page is found if none is instantiated
			// at the current index.
			PreviewFragment fragment = getCurrentFragment();
			if (fragment != null) {
				Dimensions previewSize = fragment.getPreviewDimensions();
				if (previewSize != null) {
					BitmapCache.releaseBitmaps(previewSize.getWidth(),
							previewSize.getHeight());
				}
			}
		}

		public void changeCurrentFragmentColors() {
			PreviewFragment currentPreviewFragment = getCurrentFragment();
			// The list entry at the same index is updated too, so returning to that page or
			// restoring saved state shows the edit.
			currentPreviewFragment.changeColors(firstColor, secondColor);
			previews.get(pager.getCurrentItem()).updateColors(firstColor,
					secondColor);
		}

		private PreviewFragment getCurrentFragment() {
			PreviewFragment fragment = pageReferenceMap.get(pager
					.getCurrentItem());
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PreviewFragment createdFragment = (PreviewFragment) super
					.instantiateItem(container, position);
			// Whatever the superclass returns is recorded, including a page restored from saved
			// state rather than built by getItem.
			pageReferenceMap.put(Integer.valueOf(position), createdFragment);
			return createdFragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			super.destroyItem(container, position, object);
			// Both destroyItem overloads drop the position from the map, so a lookup for a
			// destroyed page yields null.
			destroyItem(position);
		}

		private void destroyItem(int position) {
			pageReferenceMap.remove(Integer.valueOf(position));
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
			destroyItem(position);
		}

		@Override
		public Fragment getItem(int pos) {
			// Each page gets a fresh Organization carrying only the pair's two colors, plus a
			// default contact.
			PreviewFragment fragment = PreviewFragment.createPreviewFragment(
					createOrganization(previews.get(pos)),
					createDefaultContact());
			return fragment;
		}

		private Organization createOrganization(PreviewColors previewColors) {
			Organization organization = new Organization();
			organization.setColorOne(previewColors.getFirstColor());
			organization.setColorTwo(previewColors.getSecondColor());
			return organization;
		}

		private Contact createDefaultContact() {
			Contact contact = ContactFactory.createDefaultContact();
			return contact;
		}

		@Override
		public int getCount() {
			return previews.size();
		}
	}

}
