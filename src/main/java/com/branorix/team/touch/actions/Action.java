/*
 * Runs a contact action and records usage points for it on a separate thread. executeAction starts
 * a PointsUpdater and then calls the subclass's execute, so the database work runs alongside the
 * intent launch. The updater stores a new usage row and asks the usage DAO for an old usage of the
 * same organization. It then adjusts points on the acting contact and, where the old usage belongs
 * to someone else, on that contact. Subclasses supply only execute and getPoints.
 */
package com.branorix.team.touch.actions;

import android.app.Activity;

import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsage;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsageDao;

/**
 *         Abstract super class for all actions like SendEmailAction.
 * 
 */
public abstract class Action {
	@SuppressWarnings("unused")
	private static final String TAG = Action.class.getName();
	
	protected abstract void execute(Activity activity, Contact contact);
	public void executeAction(Activity activity, Contact contact) {
		// The thread is started before execute, so the points update does not wait for the
		// activity launch.
		final PointsUpdater pointsUpdater = new PointsUpdater(contact);
		pointsUpdater.start();
		execute(activity, contact);
	}
	
	/**
	 * Works on the contact passed in and calls addPoints on that same object, away from the UI
	 * thread.
	 */
	private class PointsUpdater extends Thread {
		private Contact contact;
		public PointsUpdater(Contact contact) {
			this.contact = contact;
		}
		
		@Override
		public void run() {
			OrganizationUsage organizationUsage = new OrganizationUsage();
			organizationUsage.setContactId(contact.getId());
			organizationUsage.setPoints(getPoints());
			organizationUsage.setCreatedAt(System.currentTimeMillis());
			organizationUsage.setOrganizationId(contact.getOrganizationId());

			OrganizationUsageDao organizationUsageDao = new OrganizationUsageDao(
					TeamTouchApplication.getContext());
			organizationUsageDao.insert(organizationUsage);

			OrganizationUsage oldOrganizationUsage = organizationUsageDao
					.getAndDeleteOldUsage(contact.getOrganizationId());
			
			// If the old usage belongs to this contact, its points are offset against the new
			// ones: a 5-point call replacing an old 5-point usage of the same contact nets 0. With
			// no old usage it nets the full 5.
			int oldUsagePoints = 0;
			if (oldOrganizationUsage != null
					&& oldOrganizationUsage.getContactId() == contact.getId()) {
				oldUsagePoints = oldOrganizationUsage.getPoints();
			}
			final int points = getPoints() - oldUsagePoints;
			
			ContactDao contactDao = new ContactDao(
					TeamTouchApplication.getContext());
			contact.addPoints(points);
			contactDao.updatePoints(contact);
			
			// When the old usage belonged to another contact, that contact loses the old usage's
			// points instead, e.g. 1 point for an earlier open.
			if (oldOrganizationUsage != null
					&& oldOrganizationUsage.getContactId() != contact.getId()) {
				final Contact oldUsageContact = contactDao.getById(oldOrganizationUsage
						.getContactId());
				oldUsageContact.addPoints(-oldOrganizationUsage.getPoints());
				contactDao.updatePoints(oldUsageContact);
			}
		}
	}
		
	/**
	 * @return number of points added to the contact when this action
	 * is executed
	 */
	public abstract int getPoints();
}
