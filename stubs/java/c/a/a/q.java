// Stand-in for the unidentified c.a.a parser's result: a parsed SIP Call-ID.
package c.a.a;

public final class q {

    private final p localPart;

    q(p localPart) {
        this.localPart = localPart;
    }

    /**
     * The part before the "@", or null when it is empty.
     */
    public p c() {
        return localPart;
    }
}
