package com.talvato.android.quinoa.lib.visit;

/**
 * Told when a piece of post-visit work has finished.
 */
public interface IFinishCallback {

    void finish();
}
