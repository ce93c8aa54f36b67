/*
 * Describes a named container with a url, title, status and three permission values. The copy
 * constructor builds a new instance from an existing one, with status forced by a flag and
 * requiresUpdate cleared. Afterwards status and requiresUpdate can still be changed through their
 * setters.
 */
package com.ba.mobile.android.primo.api.account2;

public class ContainerConfig {

    private String description;
    private String name;
    private String url;
    private String title;
    /**
     * A boxed Integer, so it can be null when never set, while the copy constructor always stores
     * 0 or 1.
     */
    private Integer status;
    private boolean requiresUpdate;
    private Integer permitsUserProperties;
    private Integer permitsFbEvents;
    private Integer permitsUserEvents;

    /**
     * The other fields are copied from c as references. A null c throws NullPointerException at
     * the first read.
     */
    public ContainerConfig(ContainerConfig c, boolean active) {
        description = c.description;
        name = c.name;
        url = c.url;
        title = c.title;
        // active true stores 1 (granted), false stores 0, whatever status the source had.
        if (active) status = 1; else status = 0;
        // Always cleared on copy, whatever c.requiresUpdate holds.
        requiresUpdate = false;
        permitsUserProperties = c.permitsUserProperties;
        permitsFbEvents = c.permitsFbEvents;
        permitsUserEvents = c.permitsUserEvents;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Integer getStatus() { return status; }

    public void setStatus(Integer status) { this.status = status; }

    public boolean isRequiresUpdate() { return requiresUpdate; }

    public void setRequiresUpdate(boolean requiresUpdate) { this.requiresUpdate = requiresUpdate; }

    public Integer getPermitsUserProperties() { return permitsUserProperties; }

    public Integer getPermitsFbEvents() { return permitsFbEvents; }

    public Integer getPermitsUserEvents() { return permitsUserEvents; }

    public String getTitle() { return title;}
}
