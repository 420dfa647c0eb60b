package com.lanvotro.lib.mockingbird;

/**
 * Empty interface to mark Lanvotro's custom proxy classes.
 */
public interface LanvotroProxyMarker {

}
