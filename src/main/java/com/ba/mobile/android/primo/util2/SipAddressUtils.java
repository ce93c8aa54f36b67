/*
 * Converts SIP addresses between full and bare forms. Bare form drops the domain after '@' and a
 * leading "sip:". Full form adds the account's gateway host or IP when no domain is present,
 * except for the account's own username.
 */
package com.ba.mobile.android.primo.util2;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;

import java.util.HashMap;

public class SipAddressUtils {
	
	/**
	 * Maps each bare address made by toBareAddress to the full address it came from. A later
	 * address with the same bare form overwrites the entry.
	 */
	private static HashMap<String, String> addressCache = new HashMap<String, String>();
		
	public static String toBareAddress(String address) {
		String bareAddress = null;
		
		if (address != null) {
			// Keeps the text before the first '@'. For example, "sip:1001@host" gives "sip:1001",
			// then "1001" once the prefix is removed below.
			bareAddress = address.split("@")[0];
			
			//strip any prefix
			if (bareAddress.startsWith("sip:")) {
				bareAddress = bareAddress.substring(4);
			}
			
			addressCache.put(bareAddress, address);
		}
		
		return bareAddress;
	}
	
	public static String addDefaultDomain(String address) {
		// The account's own username, from getUsername2, is returned unchanged even without a
		// domain.
		if (address != null && address.equals(AccountManager2.getInstance().getUsername2())) {
			return address;
		}
		
		if (address != null && !address.contains("@")) {
			// "1001" becomes "1001@" followed by the gateway host. An address that already has
			// '@', or a null one, is returned as it is.
			return address += "@" + AccountManager2.getInstance().getSipGatewayHost();
		} else {
			return address;
		}
	}
	
	public static String addAlternateDomain(String address) {
		if (address != null && address.equals(AccountManager2.getInstance().getUsername2())) {
			return address;
		}
		
		if (address != null && !address.contains("@")) {
			// Same rule as addDefaultDomain, except the SIP gateway IP is appended after "@".
			return address += "@" + AccountManager2.getInstance().getSipGatewayIp();
		} else {
			return address;
		}
	}
	
	public static void normalizeMessageAddresses(ResponseMessage message) {
		if (message != null) {			
			// Each of from, to and youare is replaced by its bare form, and a null field stays
			// null.
			message.setFrom(SipAddressUtils.toBareAddress(message.getFrom()));
			message.setTo(SipAddressUtils.toBareAddress(message.getTo()));		
			message.setYouare(SipAddressUtils.toBareAddress(message.getYouare()));
		}
	}

	/**
	 * Same conversion as toBareAddress, but nothing is written to addressCache.
	 */
	public static String stripAddress(String strippedAddress) {
		String stripped = null;
		
		if (strippedAddress != null) {
			stripped = strippedAddress.split("@")[0];
			
			//strip any prefix
			if (stripped.startsWith("sip:")) {
				stripped = stripped.substring(4);
			}
		}
		
		return stripped;
	}
	
}
