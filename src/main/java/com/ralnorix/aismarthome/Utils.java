package com.ralnorix.aismarthome;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Small UI helpers.
 */
public class Utils
{
    /**
     * Shows a spinning progress dialog with the loading text on the given screen and returns it;
     * the caller dismisses it. Back cancels it.
     */
    public static ProgressDialog openProgressDialog(Context context)
    {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
