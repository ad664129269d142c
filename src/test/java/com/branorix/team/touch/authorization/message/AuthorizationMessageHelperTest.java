/*
 * Checks when the helper makes the authorization dialog due, driving it only through
 * setAuthorizationMessage and reading shouldShowAuthorizationDialog after each call. An empty text
 * is never due, a plain text is due once and not again for the same text, and a text with a URL
 * stays due for as long as it keeps arriving.
 */
package com.branorix.team.touch.authorization.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.preferences.Preferences;

import org.junit.Test;

public class AuthorizationMessageHelperTest extends AppTest {

    @Test
    public void aMessageShownOnceIsNotShownAgainUntilANewOneComes() {
        // An empty message with no URL sets nothing due, so the next assertion starts from a known
        // false.
        AuthorizationMessageHelper.setAuthorizationMessage("", null);
        assertFalse(AuthorizationMessageHelper.shouldShowAuthorizationDialog());

        AuthorizationMessageHelper.setAuthorizationMessage("Maintenance tonight", null);
        assertTrue(AuthorizationMessageHelper.shouldShowAuthorizationDialog());
        // Clears the stored message before the same text is sent again, so the repeat is judged on
        // its own.
        Preferences.setAuthorizationMessage(null);

        AuthorizationMessageHelper.setAuthorizationMessage("Maintenance tonight", null);
        assertFalse(AuthorizationMessageHelper.shouldShowAuthorizationDialog());

        AuthorizationMessageHelper.setAuthorizationMessage("Version 3 is out", "https://example.com/v3");
        assertTrue(AuthorizationMessageHelper.shouldShowAuthorizationDialog());
        // The URL is kept in Preferences next to the message, for the dialog to open later.
        assertEquals("https://example.com/v3", Preferences.getAuthorizationUrl());
    }

    @Test
    public void aMessageWithALinkShowsUntilTheServerStopsSendingIt() {
        AuthorizationMessageHelper.setAuthorizationMessage("Version 3 is out", "https://example.com/v3");
        AuthorizationMessageHelper.setAuthorizationMessage("Version 3 is out", "https://example.com/v3");
        assertTrue(AuthorizationMessageHelper.shouldShowAuthorizationDialog());

        // A null message ends the linked one; sending it again afterwards makes it due once more.
        AuthorizationMessageHelper.setAuthorizationMessage(null, null);
        assertFalse(AuthorizationMessageHelper.shouldShowAuthorizationDialog());

        AuthorizationMessageHelper.setAuthorizationMessage("Version 3 is out", "https://example.com/v3");
        assertTrue(AuthorizationMessageHelper.shouldShowAuthorizationDialog());
    }
}
