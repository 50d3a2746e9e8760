/*
 * Base class for interactive tests that launch other activities and report a pass or fail result
 * along with the text they collected. A subclass implements execute, writes lines to the shared
 * writer and calls setResult once. The host activity must implement ActivityResultRegistry, which
 * tracks running tests and sends activity results back by request code. Launching an activity sets
 * the test's activity to null, and a wrapper reattaches it when the result arrives. A result set
 * in the meantime is held as pending and delivered on the next onAttach.
 */
package com.daltevo.netplayer.tests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.daltevo.common.Utility;

import java.io.StringWriter;
import java.io.Writer;

/**
 * A test that requires an activity.
 *
 * The test may access a context even if currently no activity is associated with the test.
 *
 * The associated activity may not be available while an activity is shutting down or returning
 * with a result.  A test needs to be able to complete while this is taking place.
 */
public abstract class ActivityTest
{
    /**
     * Collects everything passed to write and writeLine; getText returns its contents as the test
     * report.
     */
    private StringWriter writer = new StringWriter();
    private ResultListener resultListener;
    /**
     * Latches after the first setResult, so later calls are ignored and the listener hears only
     * one result.
     */
    private boolean hasResult;
    private boolean result;
    Context context;
    private Activity activity;
    /**
     * Set when a result was ready while no activity was attached; onAttach clears it and fires the
     * result again.
     */
    private boolean pendingResult;
    /**
     * Request codes start at 100 and go up by one for each launch within this test instance.
     */
    private int nextRequestCode = 100;

    /**
     * Created with no looper argument, so it binds to the constructing thread's looper, and result
     * callbacks are posted back to that thread.
     */
    private Handler handler = new Handler();

    public interface ResultListener
    {
        void onTestResult(boolean passed, String text);
    }

    /**
     * Registers with the activity before attaching. Construction throws if the activity does not
     * implement ActivityResultRegistry.
     */
    public ActivityTest(Activity activity)
    {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        getActivityResultRegistry().onTestStarted(this);
        onAttach(activity);
    }

    public abstract void execute();

    /**
     * Called from the constructor, from the registry's onAttach broadcast and from the result
     * wrapper. This is where a deferred result gets delivered.
     */
    public void onAttach(Activity activity)
    {
        this.activity = activity;

        if (pendingResult)
        {
            pendingResult = false;
            fireResult();
        }
    }

    public void onDetach()
    {
    }

    /**
     * Posts instead of calling directly, so the listener runs later on the handler's thread. If no
     * activity is attached when the post runs, the result is parked as pending.
     */
    private void fireResult()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                if (activity == null)
                {
                    pendingResult = true;
                }
                else
                {
                    // Unregisters before notifying the listener, so the registry stops sending
                    // attach and detach calls to a finished test.
                    getActivityResultRegistry().onTestComplete(ActivityTest.this);
                    if (resultListener != null)
                        resultListener.onTestResult(result, getText());
                }
            }
        });
    }

    public int nextRequestCode()
    {
        return nextRequestCode++;
    }

    private void waitForActivityResult(int requestCode, ActivityResultHandler handler)
    {
        getActivityResultRegistry().waitForActivityResult(requestCode, new ActivityResultHandlerWrapper(
                handler));
    }

    /**
     * Throws a RuntimeException when the current activity is null or does not implement the
     * registry interface.
     */
    private ActivityResultRegistry getActivityResultRegistry()
    {
        if (getActivity() instanceof ActivityResultRegistry == false)
            throw new RuntimeException("Activity must support ActivityResultRegistry");

        return (ActivityResultRegistry) getActivity();
    }

    public Activity getActivity()
    {
        return activity;
    }

    public Context getContext()
    {
        return context;
    }

    public Writer getWriter()
    {
        return writer;
    }

    public void write(String str)
    {
        writer.write(str);
    }

    public void writeLine(String str)
    {
        writer.write(str);
        writer.write("\n");
    }

    public void write(Throwable t)
    {
        writeLine(Utility.getExceptionMessage(t, 10));
    }

    public void setOnResultListener(ResultListener l)
    {
        resultListener = l;
    }

    /**
     * Only the first call counts. For example, setResult(false) followed by setResult(true)
     * reports false.
     */
    public void setResult(boolean result)
    {
        if (this.hasResult == false)
        {
            this.result = result;
            this.hasResult = true;
            fireResult();
        }
    }

    public boolean getResult()
    {
        return this.result;
    }

    public String getText()
    {
        return writer.toString();
    }

    /**
     * Registers the handler under a fresh code before launching, then drops the activity reference
     * so that results wait for reattachment.
     */
    public void startActivityForResult(Intent intent, ActivityResultHandler handler)
    {
        int requestCode = nextRequestCode();
        waitForActivityResult(requestCode, handler);
        getActivity().startActivityForResult(intent, requestCode);
        activity = null;
    }

    /**
     * Reattaches the test to the activity that received the result before the caller's handler
     * runs, so a result set by that handler finds an attached activity.
     */
    private class ActivityResultHandlerWrapper implements ActivityResultHandler
    {
        ActivityResultHandler handler;

        public ActivityResultHandlerWrapper(ActivityResultHandler handler)
        {
            this.handler = handler;
        }

        public void onActivityResult(Activity activity, int resultCode, Intent data)
        {
            onAttach(activity);
            handler.onActivityResult(activity, resultCode, data);
        }
    }

    public interface ActivityResultHandler
    {
        void onActivityResult(Activity activity, int resultCode, Intent data);
    }

    /**
     * Implemented by the host activity to map request codes to handlers and to track which tests
     * are running.
     */
    public interface ActivityResultRegistry
    {
        void waitForActivityResult(int requestCode, ActivityResultHandler handler);

        void onTestStarted(ActivityTest test);

        void onTestComplete(ActivityTest test);
    }
}
