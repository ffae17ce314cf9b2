// Replacement for AllAngleExpandableButton's ButtonEventListener, which the registry does not serve.
package com.fangxu.allangleexpandablebutton;

public interface ButtonEventListener {
    /** index is the position in the button data list; the main button (0) only opens and closes. */
    void onButtonClicked(int index);

    void onExpand();

    void onCollapse();
}
