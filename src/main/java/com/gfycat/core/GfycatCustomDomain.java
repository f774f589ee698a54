/*
 * Contract for supplying a domain string; implementers decide what it returns.
 */
package com.gfycat.core;

public interface GfycatCustomDomain {
    String getDomain();
}
