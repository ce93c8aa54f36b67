/*
 * Wraps up to two sources for one person, a device-side contact and a server ContactEntry, plus a
 * bare address used when neither exists. From these it answers names, photos, numbers, search keys
 * and cache keys, mostly trying the device side first, then the server entry, then the address.
 * The kind code is derived from which sources are present, but setKind can override it, and many
 * methods branch on kind rather than on the sources themselves. getAddress and getPhoneNumbers
 * fill their fields lazily, so later calls return the cached value even after the sources change.
 * History settings are split between a local doNotKeepHistory flag and a disabled flag kept in
 * ContactCache under the primary address.
 */
package com.ba.mobile.android.primo.contacts.model;

import android.graphics.Bitmap;
import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Application's brief representation of a contact
 */
public class Contact {

    private com.ba.mobile.android.primo.contacts.Contact deviceContact;
    private ContactEntry serverContact;
    /**
     * Starts as an empty list and is filled lazily by getPhoneNumbers. setPhoneNumbers replaces
     * it, and whatever list is set is the one later returned.
     */
    private List<String> phoneNumbers = new ArrayList<>();

    private boolean doNotKeepHistory = false;
    private int rank;

    private int priority;

    private String address;
    private int kind;
    private String nickname;
    private boolean hidden = false;
    private boolean expanded = false;

    /**
     * Takes kind as given and attaches no source, so name and number lookups fall back to the
     * address.
     */
    public Contact(int kind, String address) {
        this.kind = kind;
        this.address = address;
    }

    public Contact(com.ba.mobile.android.primo.contacts.Contact deviceContact, ContactEntry serverContact) {
        this.deviceContact = deviceContact;
        this.serverContact = serverContact;

        // kind 1: device contact, 6: server contact, 5: neither
        if (deviceContact != null) {
            kind = 1;
        } else if (serverContact != null) {
            kind = 6;
        } else {
            kind = 5;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Returns null, not an empty list, when the address is null or empty, even if a source has
     * numbers. Kind 1 collects the user name, the device id if it is not empty, the device numbers
     * and, when a server entry exists, its numbers and co. Kinds 6, 2, 3 and 5 use the server co,
     * its numbers and the address when the co exists. Otherwise they use just the address, plus
     * its fully cleaned form when it looks like a phone number. Any other kind gives an empty
     * list.
     */
    public ArrayList<String> getSearchKeys() {
        ArrayList<String> keys = new ArrayList<>();

        if (address == null || address.isEmpty()) {
            return null;
        }

        if (kind == 6 || kind == 2 || kind == 3 || kind == 5) {
            if (serverContact != null && serverContact.getCo() != null) {
                keys.add(serverContact.getCo());
                keys.addAll(getServerNumbers());
                keys.add(address);
            } else {
                keys.add(address);

                if (PhoneNumbers.isPhoneLike(address)) {
                    keys.add(PhoneNumbers.cleanNumberFully(address));
                }
            }
        } else if (kind == 1) {
            keys.add(deviceContact.getUserName());

            if (deviceContact.getDeviceId() != null && !deviceContact.getDeviceId().isEmpty()) {
                keys.add(deviceContact.getDeviceId());
            }

            // Device numbers are added without the deduplication that getServerNumbers applies, so
            // keys can repeat.
            keys.addAll(deviceContact.getNumbers());

            if (serverContact != null) {
                keys.addAll(getServerNumbers());

                keys.add(serverContact.getCo());
            }
        }

        return keys;
    }

    /**
     * The cache key: the user name of an app user, otherwise the address-book entry's co,
     * otherwise the address.
     */
    public String getKey() {
        if (isDeviceContact()) {
            return deviceContact.getUserName();
        } else if (serverContact != null) {
            return serverContact.getCo();
        }
        return address;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public com.ba.mobile.android.primo.contacts.Contact getDeviceContact() {
        return deviceContact;
    }

    /**
     * Recomputes kind by the same rule as the two-source constructor, which replaces any value set
     * earlier through setKind.
     */
    public void setDeviceContact(com.ba.mobile.android.primo.contacts.Contact deviceContact) {
        this.deviceContact = deviceContact;

        if (deviceContact != null) {
            kind = 1;
        } else if (serverContact != null) {
            kind = 6;
        } else {
            kind = 5;
        }
    }

    /**
     * The first call with an empty address writes a value into the field, so the result sticks:
     * the device user name, else the first primary server number, else the server co. With no
     * source it returns the stored null or empty value.
     */
    public String getAddress() {
        if (address != null && !address.isEmpty()) {
            return address;
        } else if (deviceContact != null) {
            address = deviceContact.getUserName();
        } else if (serverContact != null) {
            List<String> primaryNumbers = serverContact.getPrimaryNumbers();

            if (primaryNumbers != null && !primaryNumbers.isEmpty()) {
                address = primaryNumbers.get(0);
            } else {
                address = serverContact.getCo();
            }
        }

        return address;
    }

    /**
     * Unlike getAddress, this checks the sources before the stored address, never uses server
     * numbers and never writes the field. It is the key for the history-disabled flag in
     * ContactCache.
     */
    public String getPrimaryAddress() {
        if (deviceContact != null) {
            return deviceContact.getUserName();
        } else if (serverContact != null) {
            return serverContact.getCo();
        } else {
            return address;
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * The flag lives in ContactCache under getPrimaryAddress, not in this object. It is separate
     * from the local doNotKeepHistory field.
     */
    public void setHistoryDisabled(boolean historyDisabled) {
        ContactCache.getInstance().setHistoryDisabled(getPrimaryAddress(), historyDisabled);
    }

    public void setDoNotKeepHistory(boolean doNotKeepHistory) {
        this.doNotKeepHistory = doNotKeepHistory;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * getAddress runs first and may fill the address field, so every fallback below reads the
     * filled value. Whenever the cache has no name, the result is the address in every kind.
     */
    public String getDisplayName() {
        String name = ContactCache.getInstance().getDisplayName(getAddress());

        if (name == null && kind == 2) {
            name = address;
        }

        if (name == null && kind == 3) {
            name = address;
        }

        return name == null ? address : name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public ContactEntry getServerContact() {
        return serverContact;
    }

    /**
     * Fills only when the list is null or empty and stores the result, so a later change of kind
     * does not refresh it. Kind 6 takes the deduplicated server numbers. Kind 1 takes the device
     * numbers only when a server entry exists, plus the device id. Kind 2 adds the address if it
     * matches Android's phone pattern. Other kinds get the list back unchanged.
     */
    public List<String> getPhoneNumbers() {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            if (kind == 6) {
                phoneNumbers = getServerNumbers();
            } else if (kind == 1) {
                phoneNumbers = getDeviceNumbers(true, true);
            } else if (kind == 2 && Patterns.PHONE.matcher(address).matches()) {
                phoneNumbers.add(address);
            }
        }

        return phoneNumbers;
    }

    /**
     * Skips null or empty values and compares ignoring case, so "us" is not added after "US".
     */
    private void addIfAbsent(List<String> list, String value) {
        if (value == null || value.isEmpty() || list == null) {
            return;
        }

        boolean found = false;
        for (String existingVal : list) {
            if (value.equalsIgnoreCase(existingVal)) {
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(value);
        }
    }

    /**
     * Builds candidate regions in priority order: device region, server region, account country
     * and home country, network country, then the device locale's country. If reading the account
     * throws, the error is logged and the rest of the account block is skipped, while the other
     * sources still count.
     */
    public List<String> getCountryCodes() {
        List<String> countries = new ArrayList<>();

        if (deviceContact != null && deviceContact.getCr() != null) {
            addIfAbsent(countries, deviceContact.getCr());
        }
        if (serverContact != null && serverContact.getCr() != null) {
            addIfAbsent(countries, serverContact.getCr());
        }
        try {
            addIfAbsent(countries, AccountManager2.getInstance().getResponse().getUser().getCountry());
            addIfAbsent(countries, AccountManager2.getInstance().getResponse().getUser().getHome_country());
        } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, "AppContact", "get country", e);
        }
        addIfAbsent(countries, NetworkUtils.getNetworkCountryIso());
        addIfAbsent(countries, DeviceUtils.getLocale().getCountry());
        addIfAbsent(countries, NetworkUtils.getNetworkCountryIso());

        // Each code passes through a Locale, which upper-cases it, so inputs "us" and "GB" become
        // "US" and "GB".
        List<String> out = new ArrayList<String>();
        for (String dis : countries) {
            Locale loc = new Locale("", dis);
            out.add(loc.getCountry());
        }

        // Appends the default locale's country last if it is missing, so the result always
        // contains it.
        boolean exists = false;
        for (String c : out) {
            if (c.equals(Locale.getDefault().getCountry())) {
                exists = true;
                break;
            }
        }
        if (!exists)
            out.add(Locale.getDefault().getCountry());

        return out;
    }

    /**
     * The raw numbers normalized against the candidate regions and
     * deduplicated by digits.
     */
    public List<String> getNormalizedNumbers(boolean excludeDevice) {
        return intersect(getCountryCodes(), getRawNumbers(excludeDevice));
    }

    /**
     * Adds each number returned by PhoneNumbers.normalizeNumbers for these regions through
     * addUniqueNumber, keeping the first of any duplicates. A null number list gives an empty
     * result.
     */
    private List<String> intersect(List<String> countries, List<String> numbers) {
        ArrayList<String> strings = new ArrayList<>();

        if (numbers != null) {
            for (String s : PhoneNumbers.normalizeNumbers(numbers, countries)) {
                addUniqueNumber(strings, s);
            }
        }

        return strings;
    }

    /**
     * Device numbers come first, then every server phone, with no deduplication. excludeDevice
     * drops the device numbers entirely.
     */
    public List<String> getRawNumbers(boolean excludeDevice) {
        List<String> numbers = new ArrayList<>();

        if (!excludeDevice && deviceContact != null) {
            List<String> deviceNumbers = deviceContact.getNumbers();
            if (deviceNumbers != null && !deviceNumbers.isEmpty()) {
                numbers.addAll(deviceNumbers);
            }
        }

        if (serverContact != null) {
            List<String> serverNumbers = serverContact.getAllPhones();
            if (serverNumbers != null && !serverNumbers.isEmpty()) {
                numbers.addAll(serverNumbers);
            }
        }
        return numbers;
    }

    /**
     * Returns a new list on each call, so callers may change it. It is empty when there is no
     * server entry or the entry has no phones.
     */
    public List<String> getServerNumbers() {
        List<String> numbers = new ArrayList<>();

        if (serverContact != null) {
            List<String> serverNumbers = serverContact.getAllPhones();

            if (serverNumbers != null) {
                for (String number : serverNumbers) {
                    addUniqueNumber(numbers, number);
                }
            }
        }

        return numbers;
    }

    public boolean isHistoryDisabled() {
        return ContactCache.getInstance().isHistoryDisabled(getPrimaryAddress());
    }

    /**
     * Needs both a device contact and kind 1. A contact whose kind was changed through setKind
     * stops counting, even with its device side attached.
     */
    public boolean isDeviceContact() {
        return deviceContact != null && kind == 1;
    }

    /**
     * True only when a server entry is present and that entry reports itself hidden.
     */
    public boolean isServerContact() {
        return serverContact != null && serverContact.isHidden();
    }

    /**
     * The device side wins: its full name if not blank, else the user name when isDeviceContact
     * holds, else the display name, else the M1 value. The server name is read only when there is
     * no device contact, and the address after that. An empty result, including a device contact
     * whose fields are all empty, becomes the localized unknown-user text.
     */
    public String getFullName() {
        String s = "";

        if (deviceContact != null) {
            if (deviceContact.getContactFullName() != null && !deviceContact.getContactFullName().trim().equalsIgnoreCase("")) {
                s = UnicodeEscapes.unescapeUnicode(deviceContact.getContactFullName());
            } else
            if (isDeviceContact()) {
                s = deviceContact.getUserName();
            } else if (deviceContact.getDisplayName() != null && !deviceContact.getDisplayName().isEmpty()) {
                s = UnicodeEscapes.unescapeUnicode(deviceContact.getDisplayName());
            } else if (deviceContact.getM1() != null && !deviceContact.getM1().isEmpty()) {
                s = deviceContact.getM1();
            }
        } else if (serverContact != null && serverContact.getContactFullName() != null) {
            s = UnicodeEscapes.unescapeUnicode(serverContact.getContactFullName());
        } else if (address != null) {
            s = address;
        }

        return s == null || s.isEmpty() ? PrimoApplication.getInstance().getString(R.string.call_txt_unknown_username) : s;
    }

    /**
     * Follows the same cascade as getFullName, with the device and server first-name fields in
     * front.
     */
    public String getFirstName() {
        String s = "";

        if (deviceContact != null) {
            if (deviceContact.getFn() != null && !deviceContact.getFn().trim().equalsIgnoreCase("")) {
                s = UnicodeEscapes.unescapeUnicode(deviceContact.getFn());
            } else if (isDeviceContact()) {
                s = deviceContact.getUserName();
            } else if (deviceContact.getDisplayName() != null && !deviceContact.getDisplayName().isEmpty()) {
                s = UnicodeEscapes.unescapeUnicode(deviceContact.getDisplayName());
            } else if (deviceContact.getM1() != null && !deviceContact.getM1().isEmpty()) {
                s = deviceContact.getM1();
            }
        } else if (serverContact != null && serverContact.getFn() != null) {
            s = UnicodeEscapes.unescapeUnicode(serverContact.getFn());
        } else if (address != null) {
            s = address;
        }

        return s == null || s.isEmpty() ? PrimoApplication.getInstance().getString(R.string.call_txt_unknown_username) : s;
    }

    /**
     * Follows the same cascade as getFullName, using the last-name fields.
     */
    public String getLastName() {
        String s = "";

        if (deviceContact != null) {
            if (deviceContact.getLn() != null && !deviceContact.getLn().trim().equalsIgnoreCase("")) {
                s = UnicodeEscapes.unescapeUnicode(deviceContact.getLn());
            } else if (isDeviceContact()) {
                s = deviceContact.getUserName();
            } else if (deviceContact.getDisplayName() != null && !deviceContact.getDisplayName().isEmpty()) {
                s = UnicodeEscapes.unescapeUnicode(deviceContact.getDisplayName());
            } else if (deviceContact.getM1() != null && !deviceContact.getM1().isEmpty()) {
                s = deviceContact.getM1();
            }
        } else if (serverContact != null && serverContact.getLn() != null) {
            s = UnicodeEscapes.unescapeUnicode(serverContact.getLn());
        } else if (address != null) {
            s = address;
        }

        return s == null || s.isEmpty() ? PrimoApplication.getInstance().getString(R.string.call_txt_unknown_username) : s;
    }

    /**
     * A label is decoded as Base64 image data and a nickname as a file path, label first. When a
     * device contact exists, the server entry is never consulted, even if the device side has
     * neither.
     */
    public Bitmap getPhoto() {
        if (deviceContact != null) {
            if (deviceContact.getLabel() != null) {
                return ImageManager.decodeBase64(deviceContact.getLabel());
            } else if (deviceContact.getNickname() != null) {
                return ImageManager.decodeFile(deviceContact.getNickname());
            }
        } else if (serverContact != null) {
            if (serverContact.getLabel() != null) {
                return ImageManager.decodeBase64(serverContact.getLabel());
            } else if (serverContact.getNickname() != null) {
                return ImageManager.decodeFile(serverContact.getNickname());
            }
        }

        return null;
    }

    /**
     * Joins the device search text and the server full name with no separator. With neither source
     * it returns an empty string.
     */
    public String getSourceId() {
        String s = "";

        if (deviceContact != null) {
            s += deviceContact.getSearchText();
        }

        if (serverContact != null) {
            s += serverContact.buildFullName();
        }

        return s;
    }

    public String getDeviceId() {
        if (deviceContact != null) {
            return deviceContact.getUserName();
        }

        return null;
    }

    /**
     * An empty flag counts as missing, and device wins over server.
     */
    public String getFavoriteFlag() {
        if (deviceContact != null && deviceContact.getFa() != null && !deviceContact.getFa().isEmpty()) {
            return deviceContact.getFa();
        } else if (serverContact != null && serverContact.getFa() != null && !serverContact.getFa().isEmpty()) {
            return serverContact.getFa();
        }

        return null;
    }

    /**
     * Joins the last name, first name and user name, each trimmed, with no separators: "Lee",
     * "Ana" and "ana7" give "LeeAnaana7". Only the device contact is used, so without it the
     * result is empty.
     */
    public String getCombinedName() {
        String combinedName = "";
        if (deviceContact != null) {

            if (deviceContact.getLn() != null && !deviceContact.getLn().isEmpty()) {
                combinedName += deviceContact.getLn().trim();
            }

            if (deviceContact.getFn() != null && !deviceContact.getFn().isEmpty()) {
                combinedName += deviceContact.getFn().trim();
            }

            if (deviceContact.getUserName() != null && !deviceContact.getUserName().isEmpty()) {
                combinedName += deviceContact.getUserName().trim();
            }
        }
        return combinedName;
    }

    /**
     * Calls getPhoneNumbers twice; the first call may fill the cached list as a side effect.
     */
    public boolean hasNumbers() {
        return getPhoneNumbers() != null && !getPhoneNumbers().isEmpty();
    }

    public boolean isDoNotKeepHistory() {
        return doNotKeepHistory;
    }

    public long getLastUpdated() {
        if (deviceContact != null) {
            return deviceContact.getLastSeen();
        }

        return 0L;
    }

    /**
     * Unlike getPhoto, this falls through to the server nickname when the device contact has none.
     */
    public String getPhotoUri() {
        if (deviceContact != null && deviceContact.getNickname() != null) {
            return deviceContact.getNickname();
        } else if (serverContact != null && serverContact.getNickname() != null) {
            return serverContact.getNickname();
        }

        return null;
    }

    /**
     * Kind 1 merges server numbers, device numbers and the device id if it is not empty; other
     * kinds use server numbers only. Each number expands into itself, its fully cleaned form and
     * its partly cleaned form. These are deduplicated through a HashMap, so the order of the
     * result is not defined. The address is appended last if absent.
     */
    public List<String> getAllVariants() {
        List<String> numbers = new ArrayList<>();

        if (kind == 1) {
            if (serverContact != null) {
                numbers = getServerNumbers();
            }

            numbers.addAll(deviceContact.getNumbers());

            if (deviceContact.getDeviceId() != null && !deviceContact.getDeviceId().isEmpty()) {
                numbers.add(deviceContact.getDeviceId());
            }
        } else {
            numbers = getServerNumbers();
        }

        if (!numbers.isEmpty()) {
            Map<String, String> map = new HashMap<>();
            for (String num : numbers) {
                map.put(num, num);
                String unformatted = PhoneNumbers.cleanNumberFully(num);
                map.put(unformatted, unformatted);
                String partiallyformatted = PhoneNumbers.cleanNumber(num);
                map.put(partiallyformatted, partiallyformatted);
            }

            numbers.clear();
            numbers.addAll(map.values());
        }

        if (!numbers.contains(address)) {
            numbers.add(address);
        }

        return numbers;
    }

    /**
     * requireServerContact gates only the device numbers, not the id. With addId true and no
     * server entry, the result holds just the device id. Entries pass through addUniqueNumber, so
     * cleaned duplicates are dropped.
     */
    public List<String> getDeviceNumbers(boolean addId, boolean requireServerContact) {
        List<String> numbers = new ArrayList<>();

        if (deviceContact != null) {
            List<String> deviceNumbers = deviceContact.getNumbers();
            if (!requireServerContact || serverContact != null) {
                if (deviceNumbers != null && !deviceNumbers.isEmpty()) {
                    for (String number : deviceNumbers) {
                        addUniqueNumber(numbers, number);
                    }
                }
            }

            if (addId) {
                String deviceId = deviceContact.getDeviceId();

                if (deviceId != null && !deviceId.isEmpty()) {
                    addUniqueNumber(numbers, deviceId);
                }
            }
        }

        return numbers;
    }

    /**
     * Two numbers count as the same when their cleanNumberFully forms are equal. The first
     * spelling added is kept and the later one dropped. Each check rescans the list, so building a
     * list this way takes quadratic time.
     */
    private void addUniqueNumber(List<String> numbers, String number) {
        String partialStrip = PhoneNumbers.cleanNumberFully(number);

        boolean contains = false;
        for (String num : numbers) {
            String numFromList = PhoneNumbers.cleanNumberFully(num);
            if (numFromList.equals(partialStrip)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            numbers.add(number);
        }
    }

    /**
     * Matches only against the server entry's primary numbers. Both sides go through cleanNumber
     * and get a leading + if they contain none. They are then compared with libphonenumber's
     * isNumberMatch, where only EXACT_MATCH counts, or by plain string equality. Returns false
     * when there is no server entry, no primary number or a null input.
     */
    public boolean matchesNumber(String num) {
        if (serverContact != null && serverContact.getPrimaryNumbers() != null && !serverContact.getPrimaryNumbers().isEmpty() && num != null) {

            PhoneNumberUtil util = PhoneNumberUtil.getInstance();

            for (String altPhone : serverContact.getPrimaryNumbers()) {
                if (altPhone != null) {
                    String number = PhoneNumbers.cleanNumber(num);
                    if (!number.contains("+")) {
                        number = "+" + number;
                    }

                    altPhone = PhoneNumbers.cleanNumber(altPhone);
                    if (!altPhone.contains("+")) {
                        altPhone = "+" + altPhone;
                    }

                    if (util.isNumberMatch(number, altPhone) == PhoneNumberUtil.MatchType.EXACT_MATCH || number.equals(altPhone)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stores the list by reference. An empty or null list lets the next getPhoneNumbers call fill
     * it again.
     */
    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

}
