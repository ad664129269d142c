package com.branorix.team.touch.shared.managers.database.contact;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an uploaded avatar's three URLs, under the same keys as Contact's.
 */
public class ContactImage {

    @SerializedName("image_big")
    private String imageBig;

    @SerializedName("image_medium")
    private String imageMedium;

    @SerializedName("image_small")
    private String imageSmall;

    public String getImageBig() {
        return imageBig;
    }

    public String getImageMedium() {
        return imageMedium;
    }

    public String getImageSmall() {
        return imageSmall;
    }
}
