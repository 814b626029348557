package com.talvato.android.quinoa.lib.visit;

/**
 * The visit state machine. Its general event file is kept under TAG.
 */
public class VisitDetector {

    public static final String TAG = "VisitDetector";
}
