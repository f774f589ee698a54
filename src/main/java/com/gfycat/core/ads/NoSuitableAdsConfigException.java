package com.gfycat.core.ads;

/**
 * Signals that no suitable ads configuration was found.
 */
public class NoSuitableAdsConfigException extends Throwable {

}
