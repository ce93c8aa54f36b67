// Stand-in for the Factual Java driver's read response: the raw JSON of one answer.
package com.factual.driver;

public class ReadResponse {

    private final String json;

    public ReadResponse(String json) {
        this.json = json;
    }

    /**
     * Only the raw JSON here; the driver's response also parses rows and counts.
     */
    public String getJson() {
        return json;
    }
}
