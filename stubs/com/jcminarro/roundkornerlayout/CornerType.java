// Replacement for RoundKornerLayout's CornerType, which the registry does not serve.
package com.jcminarro.roundkornerlayout;

public enum CornerType {
    TOP_LEFT, TOP_RIGHT
}
