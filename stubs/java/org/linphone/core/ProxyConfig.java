// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** Where and as whom the core registers. The in-process gateway answers: Progress, then Ok. */
public class ProxyConfig {
    private final Core core;
    private volatile Address identityAddress;
    private volatile int expires = 3600;
    private volatile String serverAddr;
    private volatile String route;
    private volatile AVPFMode avpfMode = AVPFMode.Default;
    private volatile RegistrationState state = RegistrationState.None;

    ProxyConfig(Core core) {
        this.core = core;
    }

    void changeState(RegistrationState newState, String message) {
        state = newState;
        String user = identityAddress == null ? null : identityAddress.getUsername();
        if (newState == RegistrationState.Ok) {
            SipGateway.bind(user, core);
        } else if (newState != RegistrationState.Progress) {
            SipGateway.unbind(user, core);
        }
        core.notifyRegistration(this, newState, message);
    }

    RegistrationState getState() {
        return state;
    }

    boolean isComplete() {
        return identityAddress != null && serverAddr != null;
    }

    Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address address) {
        this.identityAddress = address == null ? null : address.copy();
    }

    /**
     * The value is only stored and printed by toString. liblinphone refreshes the registration
     * before this many seconds run out; this stub never re-registers or expires a registration.
     */
    public void setExpires(int seconds) {
        this.expires = seconds;
    }

    public int setServerAddr(String address) {
        if (Address.parse(address) == null) {
            return -1;
        }
        this.serverAddr = address;
        return 0;
    }

    public int setRoute(String route) {
        if (route != null && Address.parse(route) == null) {
            return -1;
        }
        this.route = route;
        return 0;
    }

    public void setAvpfMode(AVPFMode mode) {
        this.avpfMode = mode;
    }

    public String getDomain() {
        Address identity = identityAddress;
        return identity == null ? null : identity.getDomain();
    }

    @Override
    public String toString() {
        return "ProxyConfig[" + identityAddress + " via " + serverAddr + " route " + route + ", expires "
                + expires + ", avpf " + avpfMode + ", " + state + "]";
    }
}
