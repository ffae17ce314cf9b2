// Replacement for ImagePicker's ReturnMode, which the registry does not serve. The platform picker always returns at once.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    ALL
}
