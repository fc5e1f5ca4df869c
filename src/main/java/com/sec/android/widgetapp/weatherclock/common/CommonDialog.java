package com.sec.android.widgetapp.weatherclock.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.sec.android.widgetapp.weatherclock.R;

/**
 * The app's shared dialogs, by id:
 * 1007 cancelable progress ("loading") with a Cancel button,
 * 1012 auto-refresh data-charge confirmation with a "Don't show again" box (R.id.dontshow),
 * 1013 consent to use the current location,
 * 1015 location timed out, retry.
 * Buttons report 10 (OK, Retry) or 11 (Cancel) to the callback and then dismiss the dialog; the
 * back key cancels it without a callback. Either way the caller's dismiss listener runs.
 */
public class CommonDialog {

    public static Dialog showDialog(Context context, int id) {
        return showDialog(context, id, null);
    }

    /**
     * Builds and shows the dialog, and returns it.
     */
    public static Dialog showDialog(Context context, int id, DialogInteraction callback) {
        if (id == 1007) {
            ProgressDialog progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.loading_message));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.dialog_cancel_button), button(callback, 11));
            progress.show();
            return progress;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setNegativeButton(R.string.dialog_cancel_button, button(callback, 11));
        switch (id) {
        case 1012:
            CheckBox dontShow = new CheckBox(context);
            dontShow.setId(R.id.dontshow);
            dontShow.setText(R.string.common_dont_show_again);
            builder.setTitle(R.string.common_refresh_charge_title)
                    .setMessage(R.string.common_refresh_charge_message)
                    .setView(dontShow)
                    .setPositiveButton(R.string.dialog_ok_button, button(callback, 10));
            break;
        case 1013:
            builder.setTitle(R.string.dialog_title_gps_info)
                    .setMessage(R.string.common_use_location_message)
                    .setPositiveButton(R.string.dialog_ok_button, button(callback, 10));
            break;
        case 1015:
            builder.setTitle(R.string.dialog_title_gps_info)
                    .setMessage(R.string.error_current_location)
                    .setPositiveButton(R.string.dialog_retry_button, button(callback, 10));
            break;
        }
        return builder.show();
    }

    private static DialogInterface.OnClickListener button(final DialogInteraction callback,
            final int buttonType) {
        if (callback == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.click(buttonType);
            }
        };
    }
}
