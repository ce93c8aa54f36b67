/*
 * Holds the data array of context rows; getData returns null when the JSON has no data key.
 */
package com.ba.mobile.android.primo.api.geo.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class GeoContextList {
        @Expose
        private List<GeoContext> data;

        /**
         * 
         * @return
         *     The data
         */
        public List<GeoContext> getData() {
            return data;
        }
}
