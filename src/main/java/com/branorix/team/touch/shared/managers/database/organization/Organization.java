/*
 * Holds one organization's id, name, logo and two colors, and converts them between three forms:
 * Gson-mapped fields, a ContentValues row for the organization table, and Android color ints for
 * the UI. A freshly deserialized copy is compared with the stored one through shouldBeUpdated and
 * copied in with merge. merge also drops the local logo path when the logo URL changes. The logo
 * bitmap lives on disk, and only its path is kept here: saveLogo sets it and removeLogo clears it.
 * Colors are stored as six hex digits without a leading hash and parsed back on read, with fixed
 * fallbacks when parsing fails.
 */
package com.branorix.team.touch.shared.managers.database.organization;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.branorix.team.touch.shared.managers.database.Entity;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationContract.OrganizationEntry;
import com.branorix.team.touch.utils.BitmapUtils;

import java.io.Serializable;

/**
 * Entity keeping information about organization to which user belongs.
 *
 */
public class Organization extends Entity implements Serializable, Comparable<Organization> {

    private static final String TAG = Organization.class.getName();

    /**
     * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000. shouldFetchContacts compares the
     * time since lastFetched against it.
     */
    private static final int MIN_ORGANIZATIONS_FETCH_TIME_DIFFRENCE = 1000 * 60 * 30; //THIRTY MINUTES

    /**
     * Placeholder kept in both color fields until real colors arrive; hasSetColors tests for it.
     */
    private static final String COLOR_UNDEFINED = "undefind_color";

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private long id = -1;

    @SerializedName("name")
    private String name;

    /**
     * Filled by saveLogo or from the database, and cleared by merge when the logo URL changes and
     * by removeLogo.
     */
    private String logoPath;

    @SerializedName("logo")
    private String logoUrl;

    @SerializedName("color1")
    private String mainColor = COLOR_UNDEFINED;

    @SerializedName("color2")
    private String secondColor = COLOR_UNDEFINED;

    private String lastUpdated;

    /**
     * Milliseconds on the System.currentTimeMillis scale; the starting value of 0 makes
     * shouldFetchContacts true on its first check.
     */
    private long lastFetched = 0;

    /**
     * Kept as 0 or 1 so it goes straight into the integer column; see the two setters.
     */
    private int invitationAcceptedFromEmail = 0;

    @Override
    public ContentValues prepareContentValues() {
        // The id is written as an ordinary value, in line with isPrimaryKeyAutoIncrement returning
        // false.
        ContentValues values = new ContentValues();
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_ID, id);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LOGO_PATH, logoPath);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LOGO_URL, logoUrl);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_MAIN_COLOR, mainColor);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_SECOND_COLOR, secondColor);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_NAME, name);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LAST_UPDATED, lastUpdated);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LAST_FETCHED, lastFetched);
        values.put(OrganizationEntry.COLUMN_NAME_ORGANIZATION_INVITATION_ACCEPTED_VIA_EMAIL, invitationAcceptedFromEmail);
        return values;
    }

    @Override
    public String getPrimaryKeyName() {
        return OrganizationEntry.COLUMN_NAME_ORGANIZATION_ID;
    }

    @Override
    protected boolean isPrimaryKeyAutoIncrement() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof Organization) {
            Organization organization = (Organization) other;
            // Two saved organizations match on id alone, so a renamed copy still equals the stored
            // one; if either id is -1, the Entity comparison decides.
            if (organization.getId() != -1 && id != -1) {
                if (id == organization.getId()) {
                    result = true;
                }
            } else {
                result = super.equals(other);
            }
        }
        return result;
    }

    @Override
    public int compareTo(Organization another) {
        // Orders by name with String.compareTo, which is case-sensitive; a null name on this side
        // throws NullPointerException.
        return name.compareTo(another.getName());
    }

    // True when the name, logo url or colors differ from the given organization.
    public boolean shouldBeUpdated(Organization anotherOrganization) {
        boolean shouldBeUpdated = false;
        // this.name must be non-null. The !shouldBeUpdated guards only skip further comparisons
        // once a difference has been found.
        if (!shouldBeUpdated && !name.equals(anotherOrganization.getName())) {
            shouldBeUpdated = true;
        }
        // A null URL here with a non-null one there counts as a change, and both null does not. A
        // non-null URL here with null there also counts, because equals(null) is false.
        if (logoUrl == null && anotherOrganization.getLogoUrl() != null) {
            shouldBeUpdated = true;
        } else if (logoUrl != null) {
            if (!shouldBeUpdated && !logoUrl.equals(anotherOrganization.getLogoUrl())) {
                shouldBeUpdated = true;
            }
        }
        // The placeholder keeps both colors non-null by default, but a null passed to setMainColor
        // or setSecondColor would throw here.
        if (!shouldBeUpdated && !mainColor.equals(anotherOrganization.getMainColor())) {
            shouldBeUpdated = true;
        }
        if (!shouldBeUpdated && !secondColor.equals(anotherOrganization.getSecondColor())) {
            shouldBeUpdated = true;
        }
        return shouldBeUpdated;
    }

    public void merge(Organization organization) {
        // The local path is dropped when the incoming URL is null or differs, so isLogoPathValid
        // turns false. The file is not deleted, unlike in removeLogo. lastUpdated, lastFetched and
        // the invitation flag are left unchanged.
        if (organization.getLogoUrl() == null || !organization.getLogoUrl().equals(logoUrl)) {
            logoPath = null;
        }
        name = organization.getName();
        mainColor = organization.getMainColor();
        secondColor = organization.getSecondColor();
        id = organization.getId();
        logoUrl = organization.getLogoUrl();
    }

    public boolean isLogoUrlValid() {
        return logoUrl != null && !logoUrl.isEmpty();
    }

    public Bitmap getLogo() {
        // logoPath may be null, so check isLogoPathValid first.
        return BitmapUtils.getBitmapFromDirectory(logoPath);
    }

    public boolean isLogoPathValid() {
        return logoPath != null;
    }

    public void saveLogo(Bitmap logo) {
        // Writes the bitmap as PNG and keeps the returned path; the database row changes only when
        // the path is saved through the DAO, for example with OrganizationDao.upadteLogoPath.
        String logoPath = BitmapUtils.saveBitmap(logo, Bitmap.CompressFormat.PNG);
        this.logoPath = logoPath;
    }

    public void setInvitationAcceptedFromEmail(boolean invitationAcceptedFromEmail) {
        if (invitationAcceptedFromEmail) {
            this.invitationAcceptedFromEmail = 1;
        } else {
            this.invitationAcceptedFromEmail = 0;
        }
    }

    /**
     * Raw form, matching the integer column as read back from a cursor.
     */
    public void setInvitationAcceptedFromEmail(int invitationAcceptedFromEmail) {
        this.invitationAcceptedFromEmail = invitationAcceptedFromEmail;
    }

    public boolean isInvitationAcceptedFromEmail() {
        // Any non-zero value counts as accepted, not just 1.
        return invitationAcceptedFromEmail != 0;
    }

    /**
     * Maps one value in 0..15 to a hex digit: 0-9 as text and 10-15 as 'A'-'F', so 12 gives 'A' +
     * 2 = 'C'.
     */
    private String convertDigitToHex(int n) {
        String hexValue;
        if (n < 10) {
            hexValue = "" + n;
        } else {
            hexValue = Character.toString((char) (n - 10 + 'A'));
        }
        return hexValue;
    }

    private String rgbToString(int rgb) {
        // Takes the red, green and blue bytes of an ARGB int and drops alpha. For example,
        // 0xFF3A7BC0 gives r=58, g=123, b=192 and the string 3A7BC0.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = (rgb >> 0) & 0xFF;

        return convertToHex(r) + convertToHex(g) + convertToHex(b);
    }

    private String convertToHex(int n) {
        // Gives the two-digit hex of a byte in 0..255. For example, 58 gives m=3 and d=10, so
        // "3A"; values under 16 keep a leading 0.
        int d = n % 16;
        int m = n / 16;

        return convertDigitToHex(m) + convertDigitToHex(d);
    }

    public void setColorOne(int colorOne) {
        // Stored without '#'; getColorOne adds it back before parsing.
        mainColor = rgbToString(colorOne);
    }

    public int getColorOne() {
        int result;
        try {
            // Color.parseColor reads #RRGGBB or #AARRGGBB; a NumberFormatException from text that
            // is not hex digits yields black.
            result = Color.parseColor("#" + mainColor);
        } catch (NumberFormatException e) {
            result = Color.rgb(0, 0, 0);
        }
        return result;
    }

    public void setColorTwo(int colorTwo) {
        secondColor = rgbToString(colorTwo);
    }

    public int getColorTwo() {
        int result;
        try {
            // Parses the same way as getColorOne, but a NumberFormatException yields the fixed
            // rgb(220, 92, 75) instead.
            result = Color.parseColor("#" + secondColor);
        } catch (NumberFormatException e) {
            result = Color.rgb(220, 92, 75);
        }
        return result;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public String getSecondColor() {
        return secondColor;
    }

    public void setSecondColor(String secondColor) {
        this.secondColor = secondColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void removeLogo() {
        // Deletes the file and clears the path, and does nothing when there is no path. The
        // database column keeps its old value until the entity is saved again.
        if (logoPath != null) {
            BitmapUtils.removeBitmap(logoPath);
            logoPath = null;
        }
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    @Override
    public String toString() {
        return "[Name:" + name + "]" + "\n" + "[MainColor:" + mainColor + "]" + "\n" + "[SecondColor:" + secondColor + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    public boolean hasSetColors() {
        // True only when both colors have been replaced, for example by setColorOne/setColorTwo,
        // merge or deserialized values.
        return !COLOR_UNDEFINED.equals(mainColor) && !COLOR_UNDEFINED.equals(secondColor);
    }

    public boolean shouldFetchContacts() {
        // True when strictly more than 1,800,000 ms have passed since lastFetched, so exactly
        // thirty minutes returns false.
        return (System.currentTimeMillis() - lastFetched) > MIN_ORGANIZATIONS_FETCH_TIME_DIFFRENCE;
    }
}
