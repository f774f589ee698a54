/*
 * Reads trending GIFs. GifData holds an array of GifImage, each with an id and an Images object.
 * Images offers two renditions, an original still and a fixed-width downsampled one, and each
 * rendition carries a URL and a height.
 */
package com.gartabex.network.responses;

public class TrendingGifsResponse extends Response<TrendingGifsResponse.GifData> {

    public TrendingGifsResponse() {
        super(TrendingGifsResponse.GifData.class);
    }

    public static class GifData {
        private GifImage[] gifImages;

        public GifImage[] getGifImages() {
            return gifImages;
        }
    }

    public static class GifImage {
        private String id;
        /**
         * Shares its name with GifData's array, but holds one Images object, not an array.
         */
        private Images gifImages;

        public String getId() {
            return id;
        }

        public Images getGifImages() {
            return gifImages;
        }
    }

    public static class Images {
        private Rendition originalStill;
        private Rendition fixedWidthDownsampled;

        public Rendition getOriginalStill() {
            return originalStill;
        }

        public Rendition getFixedWidthDownsampled() {
            return fixedWidthDownsampled;
        }
    }

    public static class Rendition {
        private String url;
        /**
         * Height is a String, so parse it before using it as a number.
         */
        private String height;

        public String getUrl() {
            return url;
        }

        public String getHeight() {
            return height;
        }
    }
}
