package com.zalnomex.core;

public interface ZalnomexCustomDomain {
    /**
     * The returned string is used as given; no format is enforced here.
     */
    String getDomain();
}
