package com.gartabex.data;

import java.io.Serializable;

/** A product the user holds (subscription, sticker pack, ad removal...). */
public interface Entitlement extends Serializable {

    String getCode();

    String getSkuName();

    String getSkuId();

    String getExpirationDate();

    boolean isExpired();
}
