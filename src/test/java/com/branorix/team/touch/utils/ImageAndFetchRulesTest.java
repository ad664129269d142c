/*
 * Checks rules that work on real pixels, which is why native graphics are used: how avatars and
 * logos are resized and cropped, when teams are fetched again, and that a tile still draws when
 * its text does not fit.
 */
package com.branorix.team.touch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.contact.screens.contacts.list.ContactItemView;
import com.branorix.team.touch.logic.Painter;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.RequestGetImage.ImageType;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Image rules read real pixels, so these run with Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndFetchRulesTest extends AppTest {

    @Test
    public void avatarsAreCroppedFromTheirCentreToTheirTypesSize() {
        // 300x100 red with a blue middle third (x from 100 to 199). A centred square crop keeps
        // exactly the blue part, which is then scaled to the small avatar size.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                wide.setPixel(x, y, Color.BLUE);
            }
        }
        Dimensions small = DimensionsHelper.getDimensions(ImageType.IMAGE_SMALL, false);

        Bitmap avatar = AvatarAdjuster.adjustAvatar(wide, ImageType.IMAGE_SMALL, false);

        assertEquals(small.getWidth(), avatar.getWidth());
        assertEquals(small.getHeight(), avatar.getHeight());
        // only the blue middle third remains (its very edges blend a little in the scaling)
        assertEquals(Color.BLUE, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
        // The corners must have almost no red (below 32 of 255), so nothing from the red sides
        // survived the crop.
        assertTrue(Color.red(avatar.getPixel(0, 0)) < 32);
        assertTrue(Color.red(avatar.getPixel(avatar.getWidth() - 1, avatar.getHeight() - 1)) < 32);
        // An avatar already at the target size comes back as the same object.
        assertSame(avatar, AvatarAdjuster.adjustAvatar(avatar, ImageType.IMAGE_SMALL, false));
    }

    @Test
    public void logosOnlyShrinkAndKeepTheirProportions() {
        Dimensions max = DimensionsHelper.getLogoMaxDimensions();
        // Twice the maximum height at width 10 must shrink by half, to the maximum height and
        // width 5. A 10x10 bitmap stays the same object.
        Bitmap tall = Bitmap.createBitmap(10, max.getHeight() * 2, Bitmap.Config.ARGB_8888);

        Bitmap logo = LogoAdjuster.adjustLogo(tall);

        assertEquals(max.getHeight(), logo.getHeight());
        assertEquals(5, logo.getWidth());
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        assertSame(small, LogoAdjuster.adjustLogo(small));
    }

    @Test
    public void teamsAreFetchedAgainOnlyHalfAnHourAfterTheLastSuccessfulFetch() {
        // With no fetch time stored, a fetch is due. At 29 minutes ago it is not due, and at 31
        // minutes ago it is due again, so the limit lies between the two.
        assertTrue(OrganizationsUtils.shouldFetchOrganizations());
        Preferences.setLastFetchedOrganizationsTime(System.currentTimeMillis() - 29 * 60 * 1000);
        assertFalse(OrganizationsUtils.shouldFetchOrganizations());
        Preferences.setLastFetchedOrganizationsTime(System.currentTimeMillis() - 31 * 60 * 1000);
        assertTrue(OrganizationsUtils.shouldFetchOrganizations());
    }

    @Test
    public void aNameWiderThanItsTileIsClippedInsteadOfStoppingTheDraw() {
        ContactItemView tile = new ContactItemView(TeamTouchApplication.getContext(), null);
        tile.setPainter(new Painter(Color.RED, Color.BLUE));
        tile.setTitle("Amy");
        tile.setSecondaryTitle("Cook");
        // A 4x4 tile is far too small for the title and subtitle, and the test passes as long as
        // draw returns without throwing.
        tile.layout(0, 0, 4, 4);

        tile.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
