/*
 * Holds the options for one gravatar load: an image type plus three flags that start false. The
 * nested Builder's methods each switch one flag on and return the same builder for chaining, and
 * the private constructor means instances come only from Builder.build. For example, new
 * Builder(type).scaleAfter().saveInDatabase().build() gives scaleAfter true, saveAfter false and
 * saveInDatabase true. There are no setters, so values are fixed once built.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.server.communication.RequestGetImage;

public class RequestGravatarParams {

    private RequestGetImage.ImageType imageType;
	private final boolean scaleAfter; // indicates whether image gravatar should be
									// scaled after loading
	private final boolean saveAfter; // indicates if save gravatar on phone after
									// loading
	private final boolean saveInDatabase; // indicates if save gravatar in
											// database (requires contact id)
	
    public RequestGetImage.ImageType getImageType() {
		return imageType;
	}

	public boolean isScaleAfter() {
		return scaleAfter;
	}

	public boolean isSaveAfter() {
		return saveAfter;
	}

	public boolean isSaveInDatabase() {
		return saveInDatabase;
	}

    private RequestGravatarParams(Builder builder) {
        imageType = builder.imageType;
        saveAfter = builder.saveAfter;
        scaleAfter = builder.scaleAfter;
        saveInDatabase = builder.saveInDatabase;
     }

    public static class Builder {
    	private RequestGetImage.ImageType imageType;
    	private boolean scaleAfter;
    	private boolean saveAfter;
    	private boolean saveInDatabase;

        /**
         * Every flag starts false and the methods can only set it true, so a flag cannot be
         * switched off again on the same builder.
         */
        public Builder(RequestGetImage.ImageType imageType) {
            this.imageType = imageType ;
            scaleAfter = false;
            saveAfter = false;
            saveInDatabase = false;
        }

        public Builder scaleAfter() {
        	scaleAfter = true;
            return this;
        }

        public Builder saveAfter() {
        	saveAfter = true;
            return this;
        }
        
        public Builder saveInDatabase() {
        	saveInDatabase = true;
            return this;
        }

        /**
         * Copies the current values, so later calls on this builder do not change objects it has
         * already built.
         */
        public RequestGravatarParams build() {
            return new RequestGravatarParams(this);
        }
    }
}
