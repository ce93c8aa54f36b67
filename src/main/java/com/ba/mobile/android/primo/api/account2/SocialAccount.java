/*
 * Empty class with no fields, so an instance can only mark that something is present.
 */
package com.ba.mobile.android.primo.api.account2;

public class SocialAccount {
}
