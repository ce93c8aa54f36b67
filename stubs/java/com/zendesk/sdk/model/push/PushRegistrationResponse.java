// Stand-in for the Zendesk Support SDK 1.x push registration result (com.zendesk.sdk.model.push.PushRegistrationResponse).
package com.zendesk.sdk.model.push;

public class PushRegistrationResponse {
}
