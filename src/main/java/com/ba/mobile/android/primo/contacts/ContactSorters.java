/*
 * Holds stateless Comparator instances for sorting contacts, call history entries, call records,
 * rewards and voice mail messages. Each comparison runs inside a try block whose catch logs the
 * exception at debug level through LogManager under TAG and then returns 1. The first three
 * contact comparators treat identical references as equal and put null contacts first. The
 * first-name and last-name comparators also group device contacts ahead of the rest. The
 * time-based comparators read long values and order newest first, except byRecentTimeAscending,
 * which orders oldest first.
 */
package com.ba.mobile.android.primo.contacts;

import android.util.Log;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account2.Reward;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.contacts.model.CallRecord;
import com.ba.mobile.android.primo.contacts.model.Contact;

import java.util.Comparator;

public class ContactSorters {
    /**
     * Log tag passed to every LogManager call in the comparators below.
     */
    private static final String TAG = "k";

    /**
     * Comparator that sorts Contact objects by full name, from A to Z.
     */
    public static final Comparator<Contact> byDisplayName = new Comparator<Contact>() {

        // Identical references, including two nulls, compare equal, and a null contact sorts
        // first. Otherwise full names are compared ignoring case, so "alice" and "Alice" tie.
        @Override
        public int compare(Contact c1, Contact c2) {

            if (c1 == c2) {

                return 0;
            }
            if (c1 == null) {

                return -1;
            }
            if (c2 == null) {

                return 1;
            }
            try {

                return c1.getFullName().compareToIgnoreCase(c2.getFullName());
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "displayName Sort error", e);
            }

            // Reached only when the comparison throws, for example when either full name is null;
            // the error is logged and c1 is placed after c2.
            return 1;
        }
    };


    /**
     * Comparator that sorts Contact objects by Device/first name, from A to Z.
     */
    public static final Comparator<Contact> byFirstName = new Comparator<Contact>() {

        @Override
        public int compare(Contact c1, Contact c2) {

            if (c1 == c2) {

                return 0;
            }
            if (c1 == null) {

                return -1;
            }
            if (c2 == null) {

                return 1;
            }
            try {

                String firstName1 = c1.getFirstName();
                String firstName2 = c2.getFirstName();

                boolean c1Local = c1.isDeviceContact();
                boolean c2Local = c2.isDeviceContact();

                // Device contacts come before all others before names are considered: if only c1
                // is a device contact the result is -1, and if only c2 is, the result is 1.
                if (c1Local != c2Local) {

                    if (c1Local) {

                        return -1;
                    } else {

                        return 1;
                    }
                } else {

                    // Within the same group, first names are compared ignoring case; a null first
                    // name throws and ends in the fallback below.
                    return firstName1.compareToIgnoreCase(firstName2);
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "firstName Sort error", e);
            }

            return 1;
        }
    };

    /**
     * Comparator that sorts Contact objects by Device/last name, from A to Z.
     */
    public static final Comparator<Contact> byLastName = new Comparator<Contact>() {

        @Override
        public int compare(Contact c1, Contact c2) {

            if (c1 == c2) {

                return 0;
            }
            if (c1 == null) {

                return -1;
            }
            if (c2 == null) {

                return 1;
            }
            try {

                String lastName1 = c1.getLastName();
                String lastName2 = c2.getLastName();

                boolean c1Local = c1.isDeviceContact();
                boolean c2Local = c2.isDeviceContact();

                // Same grouping as byFirstName: device contacts come first, then last names are
                // compared ignoring case.
                if (c1Local != c2Local) {

                    if (c1Local) {

                        return -1;
                    } else {

                        return 1;
                    }
                } else {

                    return lastName1.compareToIgnoreCase(lastName2);
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "lastName Sort error", e);
            }

            return 1;
        }
    };


    /**
     * Comparator that sorts contacts by favorite, from A to Z, missing values first.
     */
    public static final Comparator<Contact> byFavorite = new Comparator<Contact>() {

        @Override
        public int compare(Contact c1, Contact c2) {

            // The sort key is getFavoriteFlag.
            try {

                // Unlike the name comparators, this one does not null-check the contacts
                // themselves; a null contact throws on getFavoriteFlag, and the catch returns 1.
                String favorite1 = c1.getFavoriteFlag();
                String favorite2 = c2.getFavoriteFlag();

                // The reference check catches the case where both flags are null. Equal flags held in
                // distinct strings fall through to compareToIgnoreCase, which also yields 0.
                if (favorite1 == favorite2) {

                    return 0;
                }
                // Contacts without a flag sort first.
                if (favorite1 == null) {

                    return -1;
                }
                if (favorite2 == null) {

                    return 1;
                }
                // Two non-null flags are ordered ignoring case, so flags that differ only in
                // letter case compare equal.
                return favorite1.compareToIgnoreCase(favorite2);
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "favorite Sort error", e);
            }

            return 1;
        }
    };


    /**
     * Comparator that sorts contacts by user name, contacts without one last.
     */
    public static final Comparator<Contact> byPrimoUserName = new Comparator<Contact>() {

        @Override
        public int compare(Contact c1, Contact c2) {

            try {

                // The sort key is getDeviceId, read from both contacts, and a non-null value sorts
                // ahead of null. For example, "abc" against null gives -1, and null against null
                // gives 0.
                String userName1 = c1.getDeviceId();
                String userName2 = c2.getDeviceId();

                if (userName1 != null) {

                    if (userName2 != null) {

                        return userName1.compareToIgnoreCase(userName2);
                    } else {

                        return -1;
                    }
                } else if (userName2 != null) {

                    return 1;
                } else {

                    return 0;
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "primoUserName Sort error", e);
            }

            return 1;
        }
    };


    /**
     * Comparator that sorts Contact objects by combined name, from A to Z.
     */
    public static final Comparator<Contact> byAlternateDisplayName = new Comparator<Contact>() {

        @Override
        public int compare(Contact c1, Contact c2) {

            try {

                String displayName1 = c1.getCombinedName();
                String displayName2 = c2.getCombinedName();

                // There is no null handling here: a null contact or a null combined name throws,
                // the error is logged, and the pair is reported as 1.
                return displayName1.compareToIgnoreCase(displayName2);
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "displayName Sort error", e);
            }

            return 1;
        }
    };

    /**
     * Comparator that sorts recents by time created, from most recent to oldest
     */
    public static final Comparator<CallHistory> byRecentTime = new Comparator<CallHistory>() {

        @Override
        public int compare(CallHistory g1, CallHistory g2) {

            try {

                long recentTime1 = g1.getTimestamp();
                long recentTime2 = g2.getTimestamp();

                // Descending order: the later timestamp sorts first, so 200 against 100 gives -1.
                // Using < and > instead of subtracting keeps the result within -1..1 for any two
                // long values.
                if (recentTime1 < recentTime2) {

                    return 1;
                } else if (recentTime1 > recentTime2) {

                    return -1;
                } else {

                    return 0;
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "recentTime Sort error", e);
            }

            return 1;
        }
    };

    /**
     * Comparator that sorts recents by time created, from oldest to most recent
     */
    public static final Comparator<CallHistory> byRecentTimeAscending = new Comparator<CallHistory>() {

        @Override
        public int compare(CallHistory g1, CallHistory g2) {


            try {

                long recentTime1 = g1.getTimestamp();
                long recentTime2 = g2.getTimestamp();

                // Same comparisons as byRecentTime with the signs swapped, so 100 against 200
                // gives -1 and the oldest entry comes first.
                if (recentTime1 < recentTime2) {

                    return -1;
                } else if (recentTime1 > recentTime2) {

                    return 1;
                } else {

                    return 0;
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "recentTimeASC Sort error", e);
            }

            return 1;
        }
    };


    /**
     * Comparator that sorts recent call detail records by date, from most recent to oldest
     */
    public static final Comparator<CallRecord> byRecentDetailDate = new Comparator<CallRecord>() {

        @Override
        public int compare(CallRecord f1, CallRecord f2) {

            try {

                // A record without a date counts as time 0. In this newest-first order it sorts
                // after any record dated later than the epoch, and two undated records compare
                // equal.
                long recentDate1 = 0;

                if (f1.getDate() != null) {
                    recentDate1 = f1.getDate().getTime();
                }

                long recentDate2 = 0;

                if (f2.getDate() != null) {
                    recentDate2 = f2.getDate().getTime();
                }

                if (recentDate1 < recentDate2) {

                    return 1;
                } else if (recentDate1 > recentDate2) {

                    return -1;
                } else {

                    return 0;
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "recentDetailItemComparator Sort error", e);
            }

            return 1;
        }
    };



    /**
     * Comparator that sorts rewards by date, from most recent to oldest
     */
    public static final Comparator<Reward> byRewardDate = new Comparator<Reward>() {

        @Override
        public int compare(Reward t1, Reward t2) {

            try {

                long rewardDate1 = t1.getRewardDate();
                long rewardDate2 = t2.getRewardDate();

                // Checks greater-than first but gives the same newest-first order as byRecentTime:
                // reward date 200 against 100 gives -1.
                if (rewardDate1 > rewardDate2) {

                    return -1;
                } else if (rewardDate1 < rewardDate2) {

                    return 1;
                } else {

                    return 0;
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "rewardDate Sort error", e);
            }

            return 1;
        }
    };



    /**
     * Comparator that sorts voice mail messages by creation time, from most recent to oldest.
     */
    public static final Comparator<VoiceMailMessage> byVoiceMailCreated = new Comparator<VoiceMailMessage>() {

        @Override
        public int compare(VoiceMailMessage c1, VoiceMailMessage c2) {

            try {

                long created1 = c1.getCreated();
                long created2 = c2.getCreated();

                // Later creation time sorts first: 300 against 150 gives -1, and equal times give
                // 0.
                if (created1 < created2) {
                    return 1;
                } else if (created1 > created2) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {

                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "voiceMail Sort error", e);
            }

            // Fallback after a logged exception, such as a null message; like every comparator
            // here, it returns 1 whatever the argument order.
            return 1;
        }
    };
}
