package com.gartabex.data.impl;

/** Response body: the number allocated in the requested locale. */
public class GetTptnByLocaleImpl {

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
