/*
 * Test that asks the user to pick a document tree and lists that tree's direct children through
 * AndroidFile. execute launches the picker. execute2 turns the returned intent into an AndroidFile
 * and, on success, passes it to an AsyncIoTask whose background step, execute3, writes each
 * child's display name and sets a passing result. An exception that escapes the listing is
 * reported by onPostExecuteException as a failure.
 */
package com.daltevo.netplayer.tests;

import android.app.Activity;
import android.content.Intent;

import com.daltevo.common.AndroidFile;
import com.daltevo.common.AsyncIoTask;

import java.io.IOException;
import java.util.List;

public class SmbContentProviderTest extends ActivityTest
{
    public SmbContentProviderTest(Activity activity)
    {
        super(activity);
    }

    @Override
    public void execute()
    {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Setting EXTRA_LOCAL_ONLY to false means the picker is not limited to data stored on the
        // device, so remote document providers stay available.
        request.putExtra(Intent.EXTRA_LOCAL_ONLY, false);

        startActivityForResult(request, new ActivityTest.ActivityResultHandler()
        {
            public void onActivityResult(Activity activity, int resultCode, Intent data)
            {
                execute2(resultCode, data);
            }
        });
    }

    /**
     * Only RESULT_OK continues. Any other code fails the test.
     */
    private void execute2(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            AndroidFile file;
            try
            {
                file = AndroidFile.fromIntent(getContext(), data, true);
            }
            catch (IOException e)
            {
                writeLine("Failed to get AndroidFile.");
                write(e);
                setResult(false);
                return;
            }

            // Listing may block on I/O, so it runs in the background. onPostExecute is empty
            // because execute3 sets the passing result itself.
            new AsyncIoTask()
            {
                @Override
                protected void doInBackground() throws Exception
                {
                    SmbContentProviderTest.this.execute3(file);
                }

                @Override
                protected void onPostExecute()
                {
                }

                @Override
                protected void onPostExecuteException(Exception e)
                {
                    writeLine("Failed to list files: " + e);
                    setResult(false);
                }
            }.execute();
        }
        else
        {
            writeLine("Directory selection was cancelled.");
            setResult(false);
        }
    }

    private void execute3(AndroidFile file)
    {
        StringBuilder sb = new StringBuilder();
        // An empty directory still passes and prints only the heading.
        List<AndroidFile> children = file.listFiles();
        writeLine("Children:");
        for (AndroidFile child : children)
        {
            writeLine("   " + child.getDisplayName());
        }
        setResult(true);
    }

}
