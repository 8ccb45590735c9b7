/*
 * Holds the app's custom permission name as a constant for use in code.
 */
package jp.quatenex.SJLGPPP;

public final class Manifest {
    public static final class permission {
        public static final String NNI_MESSAGE="jp.quatenex.SJLGPPP.permission.NNI_MESSAGE";
    }
}
