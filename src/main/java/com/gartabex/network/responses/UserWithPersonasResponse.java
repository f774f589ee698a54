/*
 * Reads the full user record. User holds account scalars plus a Credential, a primary Persona, and
 * arrays of personas, matchables, entitlements, balances, verifications and blocked-jid lists.
 * Other responses in this package reuse these nested types. Persona is extended unchanged by the
 * last-seen, by-jid, match-by-jid and match-contact responses. User is the body of
 * RefreshBalanceResponse, and BlockedJids is the element type of
 * ListContactMethodsBlockedResponse. Every getter returns its field directly, so arrays come back
 * uncopied.
 */
package com.gartabex.network.responses;

/** The signed-in user with personas, numbers, matchables, entitlements, balances, verifications and blocks. */
public class UserWithPersonasResponse extends Response<UserWithPersonasResponse.User> {

    public UserWithPersonasResponse() {
        super(UserWithPersonasResponse.User.class);
    }

    /**
     * Country, locale, date of birth, network and currency are all kept as raw strings, and
     * nothing here parses or checks them.
     */
    public static class User {
        private String id;
        private String country;
        private String locale;
        private String dateOfBirth;
        private String network;
        private String currency;
        private Credential credential;
        /**
         * Held apart from the personas array. Nothing in this class links it to an entry in that
         * array.
         */
        private Persona primaryPersona;
        private Persona[] personas;
        private Matchable[] matchables;
        private Entitlement[] entitlements;
        private Balance[] balances;
        private PersonaVerification[] verifications;
        private BlockedJids[] blockedJids;

        public String getId() {
            return id;
        }

        public String getCountry() {
            return country;
        }

        public String getLocale() {
            return locale;
        }

        public String getDateOfBirth() {
            return dateOfBirth;
        }

        public String getNetwork() {
            return network;
        }

        public String getCurrency() {
            return currency;
        }

        public Credential getCredential() {
            return credential;
        }

        public Persona getPrimaryPersona() {
            return primaryPersona;
        }

        /**
         * Returns the array itself, not a copy, so writing into it changes this User.
         */
        public Persona[] getPersonas() {
            return personas;
        }

        public Matchable[] getMatchables() {
            return matchables;
        }

        public Entitlement[] getEntitlements() {
            return entitlements;
        }

        public Balance[] getBalances() {
            return balances;
        }

        public PersonaVerification[] getVerifications() {
            return verifications;
        }

        public BlockedJids[] getBlockedJids() {
            return blockedJids;
        }
    }

    public static class Credential {
        private String username;

        public String getUsername() {
            return username;
        }
    }

    /**
     * This is the shared persona shape for GetLastSeenForAllContactsResponse,
     * GetPersonaByJidResponse, MatchByJidContactsResponse and MatchContactResponse. A field added
     * here appears in all of their Persona subclasses.
     */
    public static class Persona {
        private String id;
        private String jid;
        private String firstName;
        private String lastName;
        private String displayName;
        private String avatarUrl;
        private String sex;
        private String handle;
        /**
         * A raw string, and nothing here parses it into a time.
         */
        private String lastSeen;
        /**
         * Each Persona carries its own Tptn array, separate from those of the user's other
         * personas.
         */
        private Tptn[] tptns;
        private String selfRef;

        public String getId() {
            return id;
        }

        public String getJid() {
            return jid;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getSex() {
            return sex;
        }

        public String getHandle() {
            return handle;
        }

        public String getLastSeen() {
            return lastSeen;
        }

        public Tptn[] getTptns() {
            return tptns;
        }

        public String getSelfRef() {
            return selfRef;
        }

        /** The persona url without its "{?projection}" template. */
        public String getFormattedSelfRefString() {
            // String.replace removes every occurrence, not just a trailing one. For example,
            // "personas/42{?projection}" becomes "personas/42". A null selfRef returns null
            // instead of throwing.
            return selfRef == null ? null : selfRef.replace("{?projection}", "");
        }
    }

    /**
     * All eight fields are strings, including the created, modified and last-use dates, so sorting
     * by time needs parsing first.
     */
    public static class Tptn {
        private String id;
        private String createdDate;
        private String lastModifiedDate;
        private String phoneNumber;
        private String country;
        private String carrier;
        private String lastUse;
        private String status;

        public String getId() {
            return id;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getLastModifiedDate() {
            return lastModifiedDate;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getCountry() {
            return country;
        }

        public String getCarrier() {
            return carrier;
        }

        public String getLastUse() {
            return lastUse;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Unlike UserMatchableResponse.Matchable, this type has no links. Unlike
     * MatchContactResponse.MatchContact, it has a status but no matchable flag or persona.
     */
    public static class Matchable {
        private String value;
        private String type;
        private String status;

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Has the same code, skuId, skuName and expirationDate fields as
     * StickersResponse.StickerEntitlement. It is a separate type, however, with no enabled or
     * expired flags and no setters.
     */
    public static class Entitlement {
        private String code;
        private String skuName;
        private String skuId;
        private String createdDate;
        private String lastModifiedDate;
        private String expirationDate;

        public String getCode() {
            return code;
        }

        public String getSkuName() {
            return skuName;
        }

        public String getSkuId() {
            return skuId;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getLastModifiedDate() {
            return lastModifiedDate;
        }

        public String getExpirationDate() {
            return expirationDate;
        }
    }

    /**
     * Value is the only numeric field, a double that reads 0.0 unless set. The credit, currency
     * and balance types are strings and must be compared as such.
     */
    public static class Balance {
        private String creditType;
        private String currencyType;
        private String createdDate;
        private String lastModifiedDate;
        private double value;
        private String balanceType;

        public String getCreditType() {
            return creditType;
        }

        public String getCurrencyType() {
            return currencyType;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getLastModifiedDate() {
            return lastModifiedDate;
        }

        public double getValue() {
            return value;
        }

        public String getBalanceType() {
            return balanceType;
        }
    }

    public static class PersonaVerification {
        private String id;
        private String value;
        private String verificationType;
        /**
         * A boolean, so it reads false unless it is set.
         */
        private boolean verified;
        private String createdDate;
        private String lastModifiedDate;

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public String getVerificationType() {
            return verificationType;
        }

        public boolean isVerified() {
            return verified;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getLastModifiedDate() {
            return lastModifiedDate;
        }
    }

    /**
     * Pairs one jid with its blockList array of jids. It is also the element type of
     * ListContactMethodsBlockedResponse's array body.
     */
    public static class BlockedJids {
        private String jid;
        private String[] blockList;

        public String getJid() {
            return jid;
        }

        public String[] getBlockList() {
            return blockList;
        }
    }
}
