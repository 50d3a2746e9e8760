/*
 * Logs a throwable and shows its text in a cancelable alert whose single OK button only dismisses
 * it.
 */
package com.daltevo.twoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import com.daltevo.common.Log;

public class ErrorDialog
{
    public static void show(Context context, Throwable e)
    {
    	Log.error("Error dialog: ", e);

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	final AlertDialog dlg;

    	builder.setMessage(ErrorDialog.getExceptionMessage(context, e))
    		.setCancelable(true)
    		.setTitle(context.getResources().getString(R.string.error_dialog_title));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {}
        });
    	dlg = builder.create();
    	dlg.show();
    }
    
    /**
     * Walks the cause chain and joins up to three non-null localized messages with blank lines.
     * Throwables without a message are skipped, but their causes are still read, so a wrapper with
     * no message around an error saying "timeout" yields just "timeout". If no message is found,
     * the unexpected_error string is formatted with the outermost class name.
     */
    public static String getExceptionMessage(Context context, Throwable e)
    {
        final Throwable originalException = e;
        int messageCount = 0;
        final StringBuilder sb = new StringBuilder();
        
    	while (e != null) {
    		final String message = e.getLocalizedMessage();
    		
    		if (message != null)
    		{
        		if (messageCount != 0)
        			sb.append("\n\n");
        		sb.append(message);
        		
        		if (++messageCount >= 3)
        			break;
    		}
    		e = e.getCause();
    	}
    	
    	final String msg;
    	if (messageCount == 0)
    		msg = String.format(
    				context.getResources().getString(R.string.unexpected_error),
                    originalException.getClass().getName());
    	else
    		msg = sb.toString();
        
    	return msg;
    }
}
