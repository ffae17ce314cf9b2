// Replacement for Pix's Options, which the registry does not serve: the settings Pix.start hands to its camera activity.
package com.fxn.pix;

import com.fxn.utility.ImageQuality;

import java.io.Serializable;

public class Options implements Serializable {
    int requestCode;
    int count = 1;
    boolean frontfacing;

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Most photos taken in one go. */
    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    /** The system camera decides the quality. */
    public Options setImageQuality(ImageQuality quality) {
        return this;
    }

    /** The system camera decides its own orientation. */
    public Options setScreenOrientation(int orientation) {
        return this;
    }
}
