/*
 * Stand-in for the Play Core library's OnCompleteListener (a plain Play Store stand-in, since the
 * store isn't there).
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
