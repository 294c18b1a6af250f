// Stand-in for the task listener of a sign-in/messaging/crash-report service that is not rebuilt
// here. Called once the task it was added to is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
