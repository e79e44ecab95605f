package com.torlalix.voicemash;

/**
 * A page that can reload its content.
 */
public interface Refreshable {
    void refresh();
}
