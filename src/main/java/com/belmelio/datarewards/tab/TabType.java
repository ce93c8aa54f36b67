/*
 * Tab kinds stored by ordinal; fromOrdinal maps 0 to 3 back and throws
 * ArrayIndexOutOfBoundsException for any other value.
 */
package com.belmelio.datarewards.tab;

/**
 * The home screen's tabs.
 */
public enum TabType {
    EARN, RECHARGE, REDEEMED, DATA;

    public static TabType fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
