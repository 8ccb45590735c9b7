/* Stand-in for the platform SDK's payment client status codes (not the real SDK): how a purchase step ended. */
package com.ixrorio.hsp.payment.core.constant;

public enum ClientStatusCode {
    SUCCESS,
    USER_CANCELED,
    LIBRARY_EXCEPTION,
    RESPONSE_FAIL,
    NO_RESPONSE,
    DISAGREEMENT
}
