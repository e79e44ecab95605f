package com.torlalix.voicemash;

/**
 * Told by a list adapter when the row at {@code position}, its last one, is bound.
 */
public interface OnScrollableViewBottomReachedListener {
    void onBottomReached(int position);
}
