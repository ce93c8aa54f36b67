// Stand-in for Millennial Media's SDK exception (com.millennialmedia.MMException).
package com.millennialmedia;

public class MMException extends Exception {

    public MMException(String message) {
        super(message);
    }
}
