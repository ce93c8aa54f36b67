// Stand-in for the Zendesk Support SDK 1.x contact form configuration (com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration).
package com.zendesk.sdk.feedback.impl;

import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration {

    public abstract List<String> getTags();

    public abstract String getRequestSubject();
}
