// Stand-in for the Zendesk SDK error description (com.zendesk.service.ErrorResponse).
package com.zendesk.service;

public interface ErrorResponse {

    String getReason();
}
