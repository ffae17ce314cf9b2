// Replacement for Needs' NeedsAnimation, which the registry does not serve: how the popup appears.
package com.skydoves.needs;

public enum NeedsAnimation {
    NONE
}
