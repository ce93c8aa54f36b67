/*
 * Read-only view of the push payload: no setters or constructor set the fields, so they are filled
 * only by reflection when the JSON is parsed. Callers reach the account and number as
 * getData().getB().getUserId() or getCallerNumber().
 */
package com.ba.mobile.android.primo.api.model;

/**
 * A voicemail push as the server sends it: data.h is the kind ("voice_mail"), data.b names the
 * voicemail account the message is for and the number that called.
 */
public class ResponseEnvelope {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The names h and b are the payload's own keys, so renaming these fields would leave them
         * null after parsing.
         */
        private String h;
        private Body b;

        public String getH() {
            return h;
        }

        public Body getB() {
            return b;
        }
    }

    public static class Body {
        private String userId;
        private String callerNumber;

        public String getUserId() {
            return userId;
        }

        public String getCallerNumber() {
            return callerNumber;
        }
    }
}
