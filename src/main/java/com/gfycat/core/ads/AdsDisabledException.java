package com.gfycat.core.ads;

/**
 * Signals that ads are disabled.
 */
public class AdsDisabledException extends Throwable {

}
