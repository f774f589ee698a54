/*
 * Reads sticker entitlements. StickersEntitlement wraps an array of StickerEntitlement, each
 * holding a StickerAsset whose StickerInformation describes the pack's brand, vendor, images,
 * promo slot and sticker URLs. Every nested class is marked Serializable. Unlike most bodies in
 * this package, the wrapper array and each entitlement's enabled flag can be changed after parsing
 * through setters.
 */
package com.gartabex.network.responses;

import java.io.Serializable;
import java.util.List;

/** {"stickerEntitlements": [StickerEntitlement]} */
public class StickersResponse extends Response<StickersResponse.StickersEntitlement> {

    public StickersResponse() {
        super(StickersResponse.StickersEntitlement.class);
    }

    /**
     * The setter lets callers swap in a different entitlement array on an already parsed body.
     */
    public static class StickersEntitlement implements Serializable {
        private StickerEntitlement[] stickerEntitlements;

        public StickerEntitlement[] getStickerEntitlements() {
            return stickerEntitlements;
        }

        /**
         * Stores the given array as is, with no copy, and accepts null.
         */
        public void setStickerEntitlements(StickerEntitlement[] stickerEntitlements) {
            this.stickerEntitlements = stickerEntitlements;
        }
    }

    public static class StickerEntitlement implements Serializable {
        private String id;
        private String code;
        private String skuId;
        private String skuName;
        /**
         * Enabled is the only entitlement field with a setter (setEnabled below), so a pack can be
         * toggled locally without a new reply.
         */
        private boolean enabled;
        /**
         * Expired is a separate boolean next to expirationDate. Nothing here derives either value
         * from the other.
         */
        private boolean expired;
        /**
         * The date is kept as a raw string, and nothing in this class parses it.
         */
        private String expirationDate;
        private StickerAsset stickerAsset;

        public String getId() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public String getSkuId() {
            return skuId;
        }

        public String getSkuName() {
            return skuName;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isExpired() {
            return expired;
        }

        public String getExpirationDate() {
            return expirationDate;
        }

        public StickerAsset getStickerAsset() {
            return stickerAsset;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class StickerAsset implements Serializable {
        private StickerInformation stickerInformation;

        public StickerInformation getStickerInformation() {
            return stickerInformation;
        }
    }

    public static class StickerInformation implements Serializable {
        private String packId;
        private String brandId;
        private String brandName;
        private String vendor;
        private String storeImage;
        private String tabImage;
        /**
         * An int, so it reads 0 unless it is set.
         */
        private int promoSlot;
        /**
         * A List rather than an array, unlike the other collections in this file.
         */
        private List<String> stickerUrls;

        public String getPackId() {
            return packId;
        }

        public String getBrandId() {
            return brandId;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getVendor() {
            return vendor;
        }

        public String getStoreImage() {
            return storeImage;
        }

        public String getTabImage() {
            return tabImage;
        }

        public int getPromoSlot() {
            return promoSlot;
        }

        public List<String> getStickerUrls() {
            return stickerUrls;
        }
    }
}
