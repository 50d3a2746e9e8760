/*
 * Test that asks the user to pick an image, video or audio document, then reads it through
 * AndroidFile and checks that the SMB content provider's reader threads wind down. execute
 * launches the picker, and execute2 turns the returned intent into an AndroidFile on the calling
 * thread. execute3 then runs on an AsyncIoTask background thread. It logs metadata, reads the
 * whole file with timing, does a skip-and-read and a partial read, then waits for the active
 * reader count to reach zero. Each failure path logs the cause and sets a false result before
 * returning.
 */
package com.daltevo.netplayer.tests;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.daltevo.common.AndroidFile;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.smb.SmbContentProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Test standard functions of AndroidFile on a file acquired from SmbContentProvider.
 */
public class SmbContentProviderFileTest extends ActivityTest
{
    public SmbContentProviderFileTest(Activity activity)
    {
        super(activity);
    }

    @Override
    public void execute()
    {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.setType("*/*");
        request.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*", "audio/*"});

        startActivityForResult(request, new ActivityTest.ActivityResultHandler()
        {
            public void onActivityResult(Activity activity, int resultCode, Intent data)
            {
                execute2(resultCode, data);
            }
        });
    }

    private void execute2(int resultCode, Intent data)
    {
        // Any result code other than RESULT_OK, including a cancellation, fails the test without
        // opening a file.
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

            // execute3 does blocking I/O off the main thread and reports through setResult itself.
            // Only onPostExecuteException reports, for an exception that escapes execute3.
            new AsyncIoTask()
            {
                @Override
                protected void doInBackground() throws Exception
                {
                    SmbContentProviderFileTest.this.execute3(file);
                }

                @Override
                protected void onPostExecute()
                {
                }

                @Override
                protected void onPostExecuteException(Exception e)
                {
                    writeLine("Test threw an exception.");
                    write(e);
                    setResult(false);
                }
            }.execute();
        }
        else
        {
            writeLine("File request cancelled.");
            setResult(false);
        }
    }

    private void execute3(AndroidFile file)
    {
        String mimeType = file.getMimeType();

        writeLine("Name: " + file.getDisplayName());
        writeLine("MIME Type:" + file.getMimeType());
        writeLine("Size: " + file.length());
        writeLine("");

        long startTimeMs = SystemClock.uptimeMillis();

        // Reads to end of stream in 64 KiB chunks. The elapsed time uses integer division, so a
        // 1.9 second read prints as 1s.
        try (InputStream in = file.openInputStream())
        {
            byte[] buffer = new byte[64 * 1024];
            long bytesRead = 0;
            for (;;)
            {
                int amt = in.read(buffer);
                if (amt == -1)
                    break;
                bytesRead += amt;
            }
            writeLine("Time to read contents: " + ((SystemClock.uptimeMillis() - startTimeMs) / 1000) + "s");
            writeLine("Bytes read: " + bytesRead);
        }
        catch (IOException e)
        {
            writeLine("Read failed.");
            write(e);
            setResult(false);
            return;
        }

        // The second open tests skip on the stream; the cast requires openInputStream to return a
        // FileInputStream.
        try (FileInputStream in = (FileInputStream) file.openInputStream())
        {
            byte[] buffer = new byte[64 * 1024];
            in.skip(32000);
            in.read(buffer);
        }
        catch (IOException e)
        {
            writeLine("Read failed.");
            write(e);
            setResult(false);
            return;
        }

        // The third open reads a single buffer and closes, which leaves a file larger than 64 KiB
        // unread past that point.
        try (InputStream in = file.openInputStream())
        {
            byte[] buffer = new byte[64 * 1024];
            in.read(buffer);
        }
        catch (IOException e)
        {
            writeLine("Read failed.");
            write(e);
            setResult(false);
            return;
        }

        // Wait a bit for remaining reader threads to close.
        try
        {
            // Checks at most ten times with a one-second sleep between checks, so the wait is
            // about ten seconds at most and ends as soon as the count is zero.
            for (int i = 0; i < 10; i++)
            {
                if (SmbContentProvider.ActiveReaderThreadCount.get() == 0)
                    break;

                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and falls through to the final count check, so an
            // interrupted wait can still fail the test.
            Thread.currentThread().interrupt();
        }

        writeLine("\nActive reader threads: " + SmbContentProvider.ActiveReaderThreadCount.get());
        // setResult(true) is reached only when every read succeeded and no reader threads remain
        // active.
        if (SmbContentProvider.ActiveReaderThreadCount.get() != 0)
        {
            writeLine("Test failed: reader threads are still active.");
            setResult(false);
            return;
        }
        setResult(true);
    }
}
