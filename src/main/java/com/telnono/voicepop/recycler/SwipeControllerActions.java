package com.telnono.voicepop.recycler;

/**
 * What the revealed buttons of a swiped row do.
 */
public abstract class SwipeControllerActions {

    /**
     * Both actions do nothing by default; override the side in use.
     */
    public void onLeftClicked(int position) {
    }

    public void onRightClicked(int position) {
    }
}
