/*
 * Stand-in for the Play Core library's Task (com.google.android.play.core.tasks): a plain Play
 * Store stand-in, since the store isn't there. The result of an asynchronous call; only the members
 * the app calls.
 */
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {

    /** The listener is called later on the main looper, also when the task is already complete. */
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);

    /** The result; throws a RuntimeException if the task failed (or is not complete). */
    public abstract ResultT getResult();

    public abstract boolean isSuccessful();
}
