/*
 * ZeroManager sends APP_START, and MainFragment's connect button sends USER_REQUEST.
 */
package com.belmelio.zero.events;

/**
 * Why the VPN is being connected.
 */
public enum ConnectionReason {
    INITIAL_CONNECTION,
    USER_REQUEST,
    APP_START
}
