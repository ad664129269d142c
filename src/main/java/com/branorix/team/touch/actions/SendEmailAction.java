/*
 * Opens an email composer addressed to the contact, worth 5 points, and shows a toast when no app
 * accepts the intent.
 */
package com.branorix.team.touch.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

import java.util.List;
import java.util.Stack;

/**
 * Action which gives possibility to send email to other Contact
 * 
 */
public class SendEmailAction extends Action {

	private static final int POINTS = 5;
	
	@Override
	public int getPoints() {
		return POINTS;
	}
	
	@Override
	protected void execute(Activity activity, Contact contact) {
		final Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 MIME type limits the send intent to apps that handle email messages;
        // the address goes in as a one-element EXTRA_EMAIL array.
        sendEmailIntent.setType("message/rfc822");
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
        
        try {
            activity.startActivity(sendEmailIntent);         
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.error_no_email_client_on_device,
					Toast.LENGTH_LONG).show();
        }
	}
    
    /**
     * Builds a chooser limited to the apps that handle mailto links.
     */
    private Intent createEmailOnlyChooserIntent(Activity activity, Intent source,
            CharSequence chooserTitle) {
        // Builds one copy of source per app that resolves a mailto SENDTO intent, each pinned to
        // that app's package.
        Stack<Intent> intents = new Stack<Intent>();
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "info@mail.example", null));
        List<ResolveInfo> activities = activity.getPackageManager()
                .queryIntentActivities(i, 0);

        for(ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        if(!intents.isEmpty()) {
            // Stack.remove(0) takes the first-added copy as the chooser's main intent, and the
            // remaining copies become extra entries through EXTRA_INITIAL_INTENTS. With three mail
            // apps, one is the main target and two are initial intents.
            Intent chooserIntent = Intent.createChooser(
                    intents.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));

            return chooserIntent;
        } else {
            // With no mailto handler, the chooser falls back to the unmodified source.
            return Intent.createChooser(source, chooserTitle);
        }
    }
}
