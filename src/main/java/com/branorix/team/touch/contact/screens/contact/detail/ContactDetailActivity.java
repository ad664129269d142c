/*
 * Screen that shows one contact, whose id arrives in the launching intent. onCreate loads the
 * contact and its organization and attaches a ContactDetailFragment unless one already exists
 * under its tag. onStart reloads the contact every time the screen becomes visible and hands it to
 * the fragment, closing the screen when the contact no longer exists. The base activity's task
 * fragment is exposed through TaskExecutorProvider.
 */
package com.branorix.team.touch.contact.screens.contact.detail;

import android.os.Bundle;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

public class ContactDetailActivity extends BaseActivity implements TaskExecutorProvider {

    /**
     * The extra holds a long contact id; when it is missing, -1 is passed to getById.
     */
    public static final String INTENT_CONTACT_ID_KEY = "contact_key";
    private static final String SCREEN_NAME = "ContactDetails";

    private static final String TAG_CONTACT_DETAIL_FRAGMENT = "contact_detail_fragment_tag";
    private static final String TAG = ContactDetailActivity.class.getName();

    private ContactDetailFragment contactDetailFragment;

    private ContactDao contactDao;
    private OrganizationDao organizationDao;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        // The window draws no background of its own, leaving it to the layout.
        getWindow().setBackgroundDrawable(null);

        long contactId = getIntent().getLongExtra(INTENT_CONTACT_ID_KEY, -1);
        contactDao = new ContactDao(getApplicationContext());
        Contact contact = contactDao.getById(contactId);

        if (contact == null) {
            // Calling finish inside onCreate makes Android skip onStart, so onStart never runs
            // with a null fragment field.
            finish();
        } else {
            organizationDao = new OrganizationDao(getApplicationContext());
            Organization organization = organizationDao.getByContact(contact);

            setupContactDetailFragment(contact, organization);
            GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
        }
    }

    @Override
    public RestFragment getTaskFragment() {
        return super.getTaskFragment();
    }

    @Override
    protected void onStart() {
        long contactId = getIntent().getLongExtra(INTENT_CONTACT_ID_KEY, -1);
        // Reloading here instead of reusing the contact from onCreate picks up changes saved while
        // the screen was in the background.
        Contact contactFromDB = contactDao.getById(contactId);

        if (contactFromDB == null) {
            finish();
        } else {
            contactDetailFragment.setContact(contactFromDB);
        }

        // The fragment receives the contact before the base onStart, which moves attached
        // fragments to the started state.
        super.onStart();
    }

    /**
     * On recreation the fragment manager restores the fragment under its tag, so it is looked up
     * before a new one is created, which would otherwise stack a duplicate in the container.
     */
    private void setupContactDetailFragment(Contact contact, Organization organization) {
        // First look for fragment without need of accessing database for it
        contactDetailFragment = (ContactDetailFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_CONTACT_DETAIL_FRAGMENT);
        // If fragment hasn't been initialized yet (some time activity is recreated)
        // we have to create and add fragment here.
        if (contactDetailFragment == null) {
            contactDetailFragment = ContactDetailFragment.createContactDetailFragment(organization,
                    contact, 0);
            // commit is asynchronous, but setContact in onStart works on the fragment object held
            // in the field.
            getSupportFragmentManager().beginTransaction().add(R.id.contact_detail_fragment_container,
                    contactDetailFragment, TAG_CONTACT_DETAIL_FRAGMENT).commit();
        }
    }

}
