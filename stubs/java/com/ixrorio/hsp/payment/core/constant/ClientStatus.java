/* Stand-in for the platform SDK's payment client status (not the real SDK): the purchase steps, stored by value. */
package com.ixrorio.hsp.payment.core.constant;

public enum ClientStatus {
    CL200_PREPARE_PURCHASE("CL200"),
    CL300_REQUEST_PURCHASE("CL300"),
    CL400_PREPAY_PURCHASE("CL400"),
    CL410_FINISH_PURCHASE("CL410"),
    CL500_ADD_ITEM("CL500"),
    RTRY_RETRY_TARGET("RTRY");

    private final String mValue;

    ClientStatus(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /** The status stored under this value, or null. */
    public static ClientStatus getClientStatus(String value) {
        for (ClientStatus s : values()) {
            if (s.mValue.equals(value)) {
                return s;
            }
        }
        return null;
    }
}
