/*
 * Cleans, checks and normalises phone numbers with libphonenumber's PhoneNumberUtil and Android's
 * PhoneNumberUtils. cleanNumber, cleanNumberFully and isNonNumber feed normalizeNumber,
 * isPhoneLike and the first cleaning stage of normalizeNumbers. parseNumber does the
 * parse-and-validate step that formatE164 builds on, while normalizeNumbers and
 * getNumberCandidates repeat that step inline over a list of regions. A result is accepted only
 * when the number is both possible and valid for its region and its E.164 form passes
 * isGlobalPhoneNumber. Most failures are logged and turned into null, false or the unchanged input
 * rather than thrown.
 */
package com.ba.mobile.android.primo.util2;

import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.ba.mobile.android.primo.account.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneNumbers {

    private static final String TAG = "";

    private static final Pattern nonNumberPattern = Pattern.compile("");

    /**
     * Applies a fixed sequence of replaceAll passes; null comes back as null.
     */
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

    /**
     * Same approach as cleanNumber with more passes. normalizeNumber and the second stage of
     * normalizeNumbers rely on it.
     */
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

    /**
     * Null input and input that isNonNumber flags come back unchanged; only the rest go through
     * cleanNumberFully.
     */
    public static String normalizeNumber(String number){
        if(number == null || isNonNumber(number)){
            return number;
        } else {
            return cleanNumberFully(number);
        }
    }

    /**
     * Null counts as a number and gives false. Otherwise a substring check runs first, then a
     * search with nonNumberPattern; either hit marks the input as a non-number.
     */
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
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Parsing uses the device locale's country as the default region, so the same digits
            // can pass on one device and fail on another. Parse errors are logged and give false.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, Locale.getDefault().getCountry());
            if(phoneUtil.isPossibleNumber(phoneNumber)
                    && phoneUtil.isValidNumber(phoneNumber)){
                return true;
            }
        } catch (Exception e){
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "", e);
        }
        return false;
    }

    /**
     * Returns the parsed number only when it is both possible and valid; parse failures and
     * invalid numbers give null.
     */
    public static Phonenumber.PhoneNumber parseNumber(String number, String defaultRegion) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, defaultRegion);
            if (phoneUtil.isPossibleNumber(phoneNumber)
                    && phoneUtil.isValidNumber(phoneNumber)) {
                return phoneNumber;
            }
        } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "", e);
        }
        return null;
    }

    public static String formatE164(String number, String defaultRegion){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = parseNumber(number, defaultRegion);

        if((phoneNumber) != null){

            // E.164 is "+", country code and national number with no separators; for example,
            // "(650) 253-0000" with region "US" becomes "+16502530000".
            String normalizedE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

            if(PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                return normalizedE164;
            }
        }
        // Otherwise the number is returned unchanged
        return number;
    }

    /**
     * Returns one entry per input number, in input order. A null list gives an empty result, and
     * null or empty regions return the input list object itself rather than a copy. Each number
     * goes through up to three stages: a parse with the first region, a parse of the cleaned
     * number against each region, and finally a parse of the raw number against every region.
     */
    public static List<String> normalizeNumbers(List<String> numbers, List<String> defaultRegions) {

        List<String> normalizedNumbers = new ArrayList<>();

        if (numbers == null) {
            return normalizedNumbers;
        }

        if(defaultRegions == null || defaultRegions.isEmpty()){
            return numbers;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        for (String number : numbers) {
            try {
                if (number.contains("")) {

                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, defaultRegions.get(0));
                    if (phoneUtil.isPossibleNumber(phoneNumber)
                            && phoneUtil.isValidNumber(phoneNumber)){
                        String normalizedE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                        if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                            normalizedNumbers.add(normalizedE164);
                            continue;
                        }
                    }
                }

                if (number.contains("")) {
                    boolean bail = false;
                    String editNumber = cleanNumberFully(number);
                    // Regions are tried in list order; the first one giving a valid, global E.164
                    // result wins, and bail skips the final stage.
                    for (String defaultRegion : defaultRegions) {
                        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(editNumber, defaultRegion);
                        if (phoneUtil.isPossibleNumber(phoneNumber)
                                && phoneUtil.isValidNumber(phoneNumber)){
                            String normalizedE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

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
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, defaultRegion);

                    if (phoneUtil.isPossibleNumber(phoneNumber)
                            && phoneUtil.isValidNumber(phoneNumber)) {
                        String normalizedE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                        if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedE164)) {
                            dupes.add(normalizedE164);
                        }
                    }
                }
                // dupes is a list, not a set, so two regions producing the same E.164 string still
                // count as two entries, and the raw input is kept.
                if(dupes.size() == 1){
                    normalizedNumbers.add(dupes.get(0));
                } else {
                    normalizedNumbers.add(number);
                }
            } catch (Exception e) {
                // Any exception, such as a parse failure in one region or a null entry, adds the
                // raw number. One failing region therefore cancels the remaining stages for that
                // number.
                normalizedNumbers.add(number);
            }
        }

        return normalizedNumbers;
    }

    /**
     * The first candidate is always the raw input, followed by one E.164 string per region that
     * parses validly. Duplicates are not removed. A parse failure in one region is logged and the
     * loop goes on, but a null region list throws, since the loop itself is outside the try.
     */
    public static List<String> getNumberCandidates(String number, List<String> defaultRegions) {
        List<String> candidates = new ArrayList<>();

        candidates.add(number);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        for (String region : defaultRegions) {
            try {
                Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, region);

                if (phoneUtil.isPossibleNumber(parsed)
                        && phoneUtil.isValidNumber(parsed)) {
                    String candidate = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);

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

    /**
     * Null or empty input gives false. Otherwise only the first piece of the split is checked, and
     * it counts as phone-like when isNonNumber reports false.
     */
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

    /**
     * Returns null for null or non-phone-like input. Otherwise it may prefix the number, parses it
     * against the device locale's country, and returns the region libphonenumber assigns. Parse
     * errors are logged and leave the result null.
     */
    public static String getCountryCode(String number) {
        LogManager.getInstance().logEntry(3, -1, TAG, "Number " + number);
        String result = null;
        if (number == null || !isPhoneLike(number)) return null;
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        try {
            if (!number.startsWith("") && !number.startsWith("")) {
                number = "" + number;
            }

            final Phonenumber.PhoneNumber phoneNumber = util.parse(number,
                    Locale.getDefault().getCountry());
            result = util.getRegionCodeForNumber(phoneNumber);
            LogManager.getInstance().logEntry(3, -1, TAG, "getCountryCodeFromNumber "
                    + number + "  country = " + result);
        } catch (NumberParseException e) {
            LogManager
                    .getInstance()
                    .logWithCodeError(1, -1, TAG,
                            "getCountryCodeFromNumber", e);
        }

        return result;
    }
}
