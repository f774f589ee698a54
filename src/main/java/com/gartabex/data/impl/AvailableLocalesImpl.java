package com.gartabex.data.impl;

/** Response body: the locales in which numbers can be had, for the country the server resolved. */
public class AvailableLocalesImpl {

    public TptnLocale[] tptnLocales;
    public String responseCountry;

    /** One area (locale) of a country's numbering plan. */
    public static class TptnLocale {

        private String localeId;
        private String country;
        private String divisionLabel;
        private String subdivisionLabel;
        private boolean available;

        public String getLocaleId() {
            return localeId;
        }

        public String getCountry() {
            return country;
        }

        public String getDivisionLabel() {
            return divisionLabel;
        }

        public String getSubdivisionLabel() {
            return subdivisionLabel;
        }

        public boolean getAvailable() {
            return available;
        }
    }
}
