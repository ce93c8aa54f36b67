// Stand-in for the simplifii framework's common helpers (phone formatting, connectivity).
package simplifii.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static String formatPhoneNumber(String number) {
        if (number == null || number.length() == 0) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
