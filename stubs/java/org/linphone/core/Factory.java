// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** Entry point: creates the core and the value objects it takes. */
public class Factory {

    private static Factory instance;

    private volatile LogCollectionState logCollectionState = LogCollectionState.Disabled;
    private volatile boolean debugMode;
    private volatile String debugTag;

    private final VideoDefinition[] videoDefinitions = {
            new VideoDefinition("1080p", 1920, 1080),
            new VideoDefinition("720p", 1280, 720),
            new VideoDefinition("vga", 640, 480),
            new VideoDefinition("cif", 352, 288),
            new VideoDefinition("qvga", 320, 240),
            new VideoDefinition("qcif", 176, 144)};

    private Factory() {
    }

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    /**
     * Only records the state, which nothing reads. liblinphone, once collection is enabled, writes
     * its logs to files that can be uploaded; this stub collects nothing.
     */
    public void enableLogCollection(LogCollectionState state) {
        logCollectionState = state;
    }

    /**
     * Only stores the flag and tag, which nothing reads. liblinphone then sends its debug logs to
     * the platform log under that tag; this stub logs nothing.
     */
    public void setDebugMode(boolean enable, String tag) {
        debugMode = enable;
        debugTag = tag;
    }

    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        return new Core(configPath, factoryConfigPath, context);
    }

    public VideoDefinition[] getSupportedVideoDefinitions() {
        return videoDefinitions.clone();
    }

    /** The known definition of that name, or an empty (0x0) one. */
    public VideoDefinition createVideoDefinitionFromName(String name) {
        for (VideoDefinition definition : videoDefinitions) {
            if (definition.getName().equalsIgnoreCase(name)) {
                return new VideoDefinition(definition.getName(), definition.width, definition.height);
            }
        }
        return new VideoDefinition(name, 0, 0);
    }

    public VideoActivationPolicy createVideoActivationPolicy() {
        return new VideoActivationPolicy();
    }

    /** Parses a SIP address; null when the text is none. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }
}
