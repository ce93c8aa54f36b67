// Stand-in for the Zendesk Support SDK 1.x anonymous identity (com.zendesk.sdk.model.access.AnonymousIdentity).
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    private final String nameIdentifier;

    private AnonymousIdentity(String nameIdentifier) {
        this.nameIdentifier = nameIdentifier;
    }

    public static class Builder {
        /**
         * Keeps only the name; the SDK builder also accepts an email.
         */
        private String nameIdentifier;

        public Builder withNameIdentifier(String nameIdentifier) {
            this.nameIdentifier = nameIdentifier;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(nameIdentifier);
        }
    }
}
