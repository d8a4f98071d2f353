/*
 * A single constant shared by code that builds HTTP data sources.
 */
package net;

public final class NetConfig {

    /**
     * Handed to DefaultHttpDataSource.Factory.setAllowCrossProtocolRedirects: video hosts redirect
     * between http and https.
     */
    public static final boolean HTTP_SETTING = true;
}
