/*
 * Builds and shows a confirmation dialog before the app opens a link or places a phone call, using
 * texts from a Commons.Language. Each init method sets both buttons on this builder, creates the
 * dialog and passes it to the OnDialogCreateListener before showing it. The shared static isShown
 * flag is cleared from both buttons and when the dialog is dismissed.
 */
package com.elmefen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomBuilder extends AlertDialog.Builder {
    public CustomBuilder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Static flag shared by all builders. initPhoneCall replaces it with a new instance set to
     * true, while initWeblink only clears it.
     */
    public static AtomicBoolean isShown = new AtomicBoolean(false);

    /**
     * A URL whose scheme is market, in any case, gets the store message; any other URL gets the
     * weblink message with the URL appended. A URL that cannot be parsed, or has no scheme
     * (getScheme returns null and toLowerCase throws), counts as a plain weblink.
     */
    public void initWeblink(final String url, final Commons.Language language,
                            final AdControl.OnDialogCreateListener onDialogCreateListener) {
        boolean isMarketLink = false;
        try {
            URI uri = URI.create(url);
            isMarketLink = "market".equals(uri.getScheme().toLowerCase());

        } catch (Exception ex) {
            isMarketLink = false;
            ex.printStackTrace();
        }
        this.setMessage(isMarketLink ? language.MESSAGE_MARKET : language.MESSAGE_WEBLINK + url);
        this.setPositiveButton(language.CONFIRM, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    CustomBuilder.isShown.set(false);
                    Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets startActivity work from a context that is not an Activity. A
                    // failure, such as no app able to open the URL, shows a toast instead.
                    context.startActivity(intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ex) {
                    Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });
        this.setNegativeButton(language.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CustomBuilder.isShown.set(false);
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = create();
        // Runs before show so the listener can adjust the dialog first.
        onDialogCreateListener.onDialogCreate(alertDialog);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                CustomBuilder.isShown.set(false);
            }
        });
        alertDialog.show();
    }

    private Context context;

    /**
     * The message shows the scheme-specific part followed by "?", so "tel:12345" shows 12345?.
     * ACTION_CALL needs the CALL_PHONE permission; a refused start is caught and only logged.
     */
    public void initPhoneCall(final String url, final Commons.Language language,
                              final AdControl.OnDialogCreateListener onDialogCreateListener) {
        final Uri telUri = Uri.parse(url);
        isShown = new AtomicBoolean(true);
        this.setMessage(language.MESSAGE_CALL + telUri.getSchemeSpecificPart() + "?");
        this.setPositiveButton(language.CONFIRM, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intentCall = new Intent(Intent.ACTION_CALL, telUri);
                    CustomBuilder.isShown.set(false);
                    context.startActivity(intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Config.LogDebug("permission", "initphonecall error: " + e);
                }

            }
        });
        this.setNegativeButton(language.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CustomBuilder.isShown.set(false);
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = create();
        onDialogCreateListener.onDialogCreate(alertDialog);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                CustomBuilder.isShown.set(false);
            }
        });
        alertDialog.show();
    }

}
