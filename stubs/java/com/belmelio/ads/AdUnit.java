// Stand-in for the belmelio ads SDK's ad unit (an id of the ad server's placement set).
package com.belmelio.ads;

public class AdUnit {

    private final String id;

    public AdUnit(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdUnit && id.equals(((AdUnit) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
