/*
 * Models startup work as a graph of steps, where each step runs its own task only after every
 * input step has completed. executeDependencies on the root first numbers the graph with request
 * codes, then walks it depth-first: inputs are started before the step, a step whose inputs are
 * done calls onStartTask, and a step that completes re-runs each step that depends on it.
 * Completion can happen at once or later through setComplete. Request codes also key each step's
 * saved state, so saving and restoring must use the same graph and the same first code.
 */
package com.daltevo.dependencies;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class StartupDependency {
    private static final int STATE_INIT = 0;
    private static final int STATE_CHECKING = 1;
    private static final int STATE_WAITING = 2;
    private static final int STATE_COMPLETE = 3;
    private static final int STATE_FAILED = 4;

    private static final String DEPENDENCY_KEY = "Dependent_";

    private final Context mContext;
    private int state = STATE_INIT;
    /**
     * Inputs must complete before this step runs, and outputs are the steps notified when it
     * completes. addInput updates both lists together.
     */
    private List<StartupDependency> inputs = new ArrayList<>();
    private List<StartupDependency> outputs = new ArrayList<>();
    private int firstRequestCode = 100;
    private int requestCode;
    private int nextRequestCode;

    public StartupDependency(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isComplete() {
        return state == STATE_COMPLETE;
    }
    public void addInput(StartupDependency dependency) {
        inputs.add(dependency);
        dependency.outputs.add(this);
    }
    public boolean isWaiting() {
        if (inputs.size() == 0)
            return false;

        for (StartupDependency dependency : inputs) {
            if (!dependency.isComplete())
                return true;
        }

        return false;
    }

    public void executeDependencies(int firstRequestCode) {
        this.firstRequestCode = firstRequestCode;
        assignRequestCodes();
        executeInner();
    }

    private void assignRequestCodes() {
        nextRequestCode = firstRequestCode;
        assignRequestCodeX(this);
    }
    /**
     * Pre-order numbering where 0 means not yet numbered, so a shared input gets one code and
     * repeat calls leave codes unchanged. For example, a root with inputs A and B, where A has
     * input C, numbered from 100 gives root 100, A 101, C 102 and B 103.
     */
    private void assignRequestCodeX(StartupDependency dependency) {
        if (dependency.requestCode == 0) {
            dependency.requestCode = nextRequestCode++;
            for(int i = 0; i < dependency.inputs.size(); ++i) {
                assignRequestCodeX(dependency.inputs.get(i));
            }
        }
    }
    private void executeInner() {
        onExecute();
    }

    public final void restoreInstanceState(int firstRequestCode, Bundle bundle)
    {
        this.firstRequestCode = firstRequestCode;
        assignRequestCodes();
        if (bundle != null) {
            restoreInstanceState(new SparseBooleanArray(), bundle);
        }
    }

    private void restoreInstanceState(SparseBooleanArray processed, Bundle bundle)
    {
        // The processed set stops a step that is reachable along several paths from being restored
        // more than once.
        if (processed.get(requestCode)) {
        }
        else {
            processed.put(requestCode, true);

            onRestoreInstanceState(bundle.getBundle(DEPENDENCY_KEY + requestCode));
            for (StartupDependency input : inputs) {
                input.restoreInstanceState(processed, bundle);
            }
        }
    }
    public final void saveInstanceState(Bundle bundle) {
        saveInstanceState(new SparseBooleanArray(), bundle);
    }
    private final void saveInstanceState(SparseBooleanArray processed, Bundle bundle) {
        processed.get(requestCode);
        processed.put(requestCode, true);

        Bundle state = new Bundle();
        onSaveInstanceState(state);
        bundle.putBundle(DEPENDENCY_KEY + requestCode, state);
        for (StartupDependency input : inputs) {
            input.saveInstanceState(processed, bundle);
        }
    }

    /**
     * A step that is checking (being started or running its task) ignores further calls here, and
     * so does one that is complete or failed.
     */
    private void onExecute() {
        if (state == STATE_INIT) {
            state = STATE_CHECKING;
            for (StartupDependency input : inputs) {
                input.onExecute();
            }
            state = STATE_WAITING;
        }

        // STATE_WAITING
        if (state == STATE_WAITING) {
            for (StartupDependency input : inputs) {
                if (!input.isComplete()) {
                    return;
                }
            }

            state = STATE_CHECKING;

            // A false return leaves the step checking until the subclass calls setComplete.
            if (onStartTask(requestCode)) {
                setComplete();
            }
        }
    }
    // call when task is complete
    protected void setComplete() {
        // Only a checking step can complete, so repeated calls do nothing and each output is
        // re-run once per completion.
        if (state == STATE_CHECKING) {
            state = STATE_COMPLETE;
            for(StartupDependency dependency : outputs) {
                dependency.onExecute();
            }
        }
    }
    protected void setFailed() {
        state = STATE_FAILED;
    }

    private int assignRequestCode(int requestCodeIn) {
        if (this.requestCode != 0)
            return requestCodeIn;

        int nextRequestCode = requestCodeIn + 1;
        this.requestCode = requestCodeIn;
        for (StartupDependency input : inputs) {
            nextRequestCode = input.assignRequestCode(nextRequestCode);
        }
        return nextRequestCode;
    }

    protected void onRestoreInstanceState(Bundle inBundle) {
    }
    protected void onSaveInstanceState(Bundle outBundle) {
    }
    protected abstract boolean onStartTask(int requestCode);
}
