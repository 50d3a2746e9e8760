/*
 * Runs onComplete synchronously as its task once its inputs are complete, then reports itself
 * complete at once.
 */
package com.daltevo.dependencies;

import android.content.Context;

public abstract class CompleteDependency extends StartupDependency
{
    public CompleteDependency(Context context) {
        super(context);
    }
    @Override
    protected boolean onStartTask(int requestCode) {
        onComplete();
        return true;
    }
    abstract protected void onComplete();
}
