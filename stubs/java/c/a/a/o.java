// Stand-in for the unidentified c.a.a parser (decompiler short names kept, the library is unknown): reads a SIP Call-ID of the form local@host.
package c.a.a;

public final class o {

    private o() {
    }

    /**
     * Null for a null or blank Call-ID; without an "@" the whole text is the local part.
     */
    public static q a(String callId) {
        if (callId == null || callId.trim().isEmpty()) {
            return null;
        }
        String text = callId.trim();
        int at = text.indexOf('@');
        String local = at >= 0 ? text.substring(0, at) : text;
        return new q(local.isEmpty() ? null : new p(local));
    }
}
