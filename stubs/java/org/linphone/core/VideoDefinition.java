// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** A named video size. */
public class VideoDefinition {
    /**
     * Unlike liblinphone, no getWidth or getHeight here.
     */
    private final String name;
    final int width;
    final int height;

    VideoDefinition(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }
}
