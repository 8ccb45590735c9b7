/* Stand-in for the platform SDK's UI factory (not the real SDK): makes the address of a named screen. */
package com.ixrorio.hsp.ui;

public class HSPUiFactory {

    public static HSPUiUri getUiUri(String name) {
        return new HSPUiUri(name);
    }
}
