/*
 * A listener with one method, which receives a single value.
 */
package com.telnono.voicepop.utils;

public interface Callback<T> {
    void callback(T param);
}
