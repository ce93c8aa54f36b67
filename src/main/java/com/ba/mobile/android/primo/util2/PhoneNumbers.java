package com.ba.mobile.android.primo.util2;

import android.telephony.PhoneNumberUtils;

import com.ba.mobile.android.primo.account.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneNumbers {

    private static final String TAG = "";

    private static final Pattern nonNumberPattern = Pattern.compile("");

    public static String cleanNumber(String number){
        if(number != null) {
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
        }
        return number;
    }

    public static String cleanNumberFully(String number){
        if(number != null) {
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
            number = number.replaceAll("", "");
        }
        return number;
    }

    public static String normalizeNumber(String number){
        if(number == null || isNonNumber(number)){
            return number;
        } else {
            return cleanNumberFully(number);
        }
    }

    public static boolean isNonNumber(String number){
        if(number != null) {
            if (number.contains("")) {
                return true;
            } else {
                return nonNumberPattern.matcher(number).find();
            }
        }
        return false;
    }

    public static boolean isValidNumber(String number){
        com.google.b.a.h phoneUtil = com.google.b.a.h.a();
        try {
            com.google.b.a.j.a_2 phoneNumber = phoneUtil.a(number, Locale.getDefault().getCountry());
            if(phoneUtil.d(phoneNumber)
                    && phoneUtil.b(phoneNumber)){
                return true;
            }
        } catch (Exception e){
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "", e);
        }
        return false;
    }

    public static com.google.b.a.j.a_2 parseNumber(String number, String defaultRegion) {
        com.google.b.a.h phoneUtil = com.google.b.a.h.a();
        try {
            com.google.b.a.j.a_2 phoneNumber = phoneUtil.a(number, defaultRegion);
            if (phoneUtil.d(phoneNumber)
                    && phoneUtil.b(phoneNumber)) {
                return phoneNumber;
            }
        } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "", e);
        }
        return null;
    }

    public static String formatE164(String number, String defaultRegion){
        com.google.b.a.h phoneUtil = com.google.b.a.h.a();
        com.google.b.a.j.a_2 phoneNumber = parseNumber(number, defaultRegion);

        if((phoneNumber) != null){

            String normalizedE164 = phoneUtil.a(phoneNumber, com.google.b.a.h.b_2.E164);

            if(PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                return normalizedE164;
            }
        }
        // Otherwise the number is returned unchanged
        return number;
    }

    public static List<String> normalizeNumbers(List<String> numbers, List<String> defaultRegions) {

        List<String> normalizedNumbers = new ArrayList<>();

        if (numbers == null) {
            return normalizedNumbers;
        }

        if(defaultRegions == null || defaultRegions.isEmpty()){
            return numbers;
        }

        com.google.b.a.h phoneUtil = com.google.b.a.h.a();

        for (String number : numbers) {
            try {
                if (number.contains("")) {

                    com.google.b.a.j.a_2 phoneNumber = phoneUtil.a(number, defaultRegions.get(0));
                    if (phoneUtil.d(phoneNumber)
                            && phoneUtil.b(phoneNumber)){
                        String normalizedE164 = phoneUtil.a(phoneNumber, com.google.b.a.h.b_2.E164);

                        if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                            normalizedNumbers.add(normalizedE164);
                            continue;
                        }
                    }
                }

                if (number.contains("")) {
                    boolean bail = false;
                    String editNumber = cleanNumberFully(number);
                    for (String defaultRegion : defaultRegions) {
                        com.google.b.a.j.a_2 phoneNumber = phoneUtil.a(editNumber, defaultRegion);
                        if (phoneUtil.d(phoneNumber)
                                && phoneUtil.b(phoneNumber)){
                            String normalizedE164 = phoneUtil.a(phoneNumber, com.google.b.a.h.b_2.E164);

                            if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                                normalizedNumbers.add(normalizedE164);
                                bail = true;
                                break;
                            }
                        }
                    }
                    if (bail) {
                        continue;
                    }
                }

                // keep a converted number only when exactly one region yields it
                List<String> dupes = new ArrayList<>();
                for (String defaultRegion : defaultRegions) {
                    com.google.b.a.j.a_2 phoneNumber = phoneUtil.a(number, defaultRegion);

                    if (phoneUtil.d(phoneNumber)
                            && phoneUtil.b(phoneNumber)) {
                        String normalizedE164 = phoneUtil.a(phoneNumber, com.google.b.a.h.b_2.E164);

                        if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                            dupes.add(normalizedE164);
                        }
                    }
                }
                if(dupes.size() == 1){
                    normalizedNumbers.add(dupes.get(0));
                } else {
                    normalizedNumbers.add(number);
                }
            } catch (Exception e) {
                normalizedNumbers.add(number);
            }
        }

        return normalizedNumbers;
    }

    public static List<String> getNumberCandidates(String number, List<String> defaultRegions) {
        List<String> candidates = new ArrayList<>();

        candidates.add(number);

        com.google.b.a.h phoneUtil = com.google.b.a.h.a();

        for (String region : defaultRegions) {
            try {
                com.google.b.a.j.a_2 parsed = phoneUtil.a(number, region);

                if (phoneUtil.d(parsed)
                        && phoneUtil.b(parsed)) {
                    String candidate = phoneUtil.a(parsed, com.google.b.a.h.b_2.E164);

                    if (PhoneNumberUtils.isGlobalPhoneNumber(candidate)) {
                        candidates.add(candidate);
                    }
                }
            } catch (Exception e) {
                LogManager.getInstance().logWithCodeError(1, -1, TAG, "getNumberCandidates", e);
            }
        }

        return candidates;
    }

    public static boolean isPhoneLike(String number){
        if (number == null || number.isEmpty()){
            return false;
        }

        String num = null;
        try {
            num = number.split("")[0];
            if (!isNonNumber(num)) {
                return true;
            }
        } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "", e);
        }

        return  false;
    }

    public static String getCountryCode(String number) {
        LogManager.getInstance().logEntry(3, -1, TAG, "Number " + number);
        String result = null;
        if (number == null || !isPhoneLike(number)) return null;
        final com.google.b.a.h util = com.google.b.a.h.a();

        try {
            if (!number.startsWith("") && !number.startsWith("")) {
                number = "" + number;
            }

            final com.google.b.a.j.a_2 phoneNumber = util.a(number,
                    Locale.getDefault().getCountry());
            result = util.c(phoneNumber);
            LogManager.getInstance().logEntry(3, -1, TAG, "getCountryCodeFromNumber "
                    + number + "  country = " + result);
        } catch (com.google.b.a.g e) {
            LogManager
                    .getInstance()
                    .logWithCodeError(1, -1, TAG,
                            "getCountryCodeFromNumber", e);
        }

        return result;
    }
}
