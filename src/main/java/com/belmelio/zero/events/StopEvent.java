package com.belmelio.zero.events;

/**
 * Asks the VPN service to take the tunnel down.
 */
public class StopEvent {
}
