// Stand-in for Braintree's response listener.
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {
    void onResponse(T t);
}
