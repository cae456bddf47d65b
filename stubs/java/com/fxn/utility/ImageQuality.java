/* Stand-in for the Pix picker's image quality (see com.fxn.pix.Pix). */
package com.fxn.utility;

public enum ImageQuality {
    LOW, REGULAR, HIGH
}
