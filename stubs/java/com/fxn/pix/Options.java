/* Stand-in for the Pix picker's options (see com.fxn.pix.Pix): the setters Meldalin calls. */
package com.fxn.pix;

import com.fxn.utility.ImageQuality;

import java.io.Serializable;

public class Options implements Serializable {

    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

    int requestCode;
    int count = 1;
    /**
     * Pix here never reads frontfacing, imageQuality or screenOrientation, while the library's
     * camera does.
     */
    boolean frontfacing;
    ImageQuality imageQuality = ImageQuality.REGULAR;
    int screenOrientation;
    String path = "/Pix/Camera";

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    public Options setImageQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public Options setPath(String path) {
        this.path = path;
        return this;
    }
}
