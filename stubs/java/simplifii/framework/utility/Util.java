// Stand-in for the simplifii framework's general helpers (date formats, alert dialogs).
package simplifii.framework.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Util {

    public interface DialogListener {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);
    }

    private Util() {
    }

    /** @return the date in the output format, or the input unchanged when it does not parse */
    public static String convertDateFormat(String date, String inputFormat, String outputFormat) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(outputFormat, Locale.getDefault())
                    .format(new SimpleDateFormat(inputFormat, Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static AlertDialog createAlertDialog(Context context, String message, String title, boolean cancelable,
                                                String positiveText, String negativeText,
                                                final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onPositiveClick(dialog, which);
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onNegativeClick(dialog, which);
                }
            });
        }
        return builder.create();
    }
}
