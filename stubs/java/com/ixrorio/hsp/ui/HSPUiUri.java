/* Stand-in for the platform SDK's UI address (not the real SDK): a screen name plus string parameters. */
package com.ixrorio.hsp.ui;

import java.util.HashMap;
import java.util.Map;

public class HSPUiUri {

    private final String mName;
    private final Map<String, String> mParams = new HashMap<String, String>();

    public HSPUiUri(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setParameter(String key, String value) {
        mParams.put(key, value);
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }

    @Override
    public String toString() {
        return "HSPUiUri(" + mName + ", " + mParams + ")";
    }
}
