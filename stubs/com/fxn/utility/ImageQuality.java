// Replacement for Pix's ImageQuality, which the registry does not serve. The system camera writes its own full-quality JPEG.
package com.fxn.utility;

public enum ImageQuality {
    HIGH
}
