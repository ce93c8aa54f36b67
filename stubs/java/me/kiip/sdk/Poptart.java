// Stand-in for Kiip's reward display unit (me.kiip.sdk.Poptart).
package me.kiip.sdk;

public class Poptart {
}
