package com.telnono.voicepop.utils;

/**
 * Interface used for overriding back pressed event in activity.
 */
public interface BackPressed {

    /**
     * Overrides back pressed event.
     *
     * @return true if back pressed event has been handled, false otherwise.
     */
    boolean onBackPressed();
}
