/*
 * Top-level object Gson builds from a lookup reply; its response key holds the GeoContextList.
 */
package com.ba.mobile.android.primo.api.geo.model;

import com.google.gson.annotations.Expose;

public class GeoResponse {

        @Expose
        private GeoContextList response;

        /**
         * 
         * @return
         *     The response
         */
        public GeoContextList getResponse() {
            return response;
        }

}
