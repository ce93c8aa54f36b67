// Stand-in for the unidentified c.a.a parser's token: one part of a parsed SIP Call-ID.
package c.a.a;

public final class p {

    private final String value;

    p(String value) {
        this.value = value;
    }

    public String c() {
        return value;
    }
}
