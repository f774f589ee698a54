/*
 * Holds an account: user id, country, locale, date of birth, the persona list with the index of
 * the current one, and lists of matchables, verifications, entitlements and balances. The four
 * growing lists are copy-on-write, so the summing and filtering loops read a snapshot while other
 * threads add. Entitlements are filtered through each one's isExpired. parseDate is the shared
 * date reader that EntitlementImpl also calls.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Balance;
import com.gartabex.data.Entitlement;
import com.gartabex.data.Matchable;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.Verification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserImpl implements User {

    /**
     * Order matters. DateFormat.parse need not consume the whole text, so trying "yyyy-MM-dd"
     * first would read a date-time's date part and drop its time. A date-only value fails the
     * first pattern and is read by the second.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final String userId;
    private final String country;
    private final List<PersonaImpl> personas;
    private final int currentPersonaIndex;
    private final String locale;
    private final Date dateOfBirth;
    private String network;
    private String currency;
    /**
     * Copy-on-write lets getBalanceForType, getValidEntitlements and addBalance iterate while
     * other threads add. The getters below return these live lists, not copies.
     */
    private final List<Matchable> matchables = new CopyOnWriteArrayList<Matchable>();
    private final List<Verification> verifications = new CopyOnWriteArrayList<Verification>();
    private final List<Entitlement> entitlements = new CopyOnWriteArrayList<Entitlement>();
    private final List<Balance> balances = new CopyOnWriteArrayList<Balance>();
    /**
     * A plain list, replaced wholesale by setBlockedContactMethods rather than changed in place.
     */
    private List<String> blockedContactMethods = new ArrayList<String>();

    public UserImpl(String userId, String country, List<PersonaImpl> personas, int currentPersonaIndex, String locale,
                    String dateOfBirth) {
        this.userId = userId;
        this.country = country;
        this.personas = personas;
        this.currentPersonaIndex = currentPersonaIndex;
        this.locale = locale;
        this.dateOfBirth = parseDate(dateOfBirth);
    }

    /** Reads a server date (ISO-8601 date or date-time, UTC); null when absent or unreadable. */
    static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            // A new formatter is built for each attempt, because SimpleDateFormat keeps parse
            // state and this static method can be called from several threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            // Reading in UTC makes the result independent of the device's time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dateFormat.parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public Persona getCurrentPersona() {
        // Null when no list was given or the index is past the end; a persona list of size 2 with
        // index 2 gives null.
        return personas == null || personas.size() <= currentPersonaIndex ? null : personas.get(currentPersonaIndex);
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    @Override
    public String getCurrencyType() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public double getBalance() {
        // The headline balance is the CREDIT total only.
        return getBalanceForType(Balance.BalanceType.CREDIT);
    }

    @Override
    public double getBalanceForType(Balance.BalanceType balanceType) {
        // Sums every held balance of the type and gives 0 when none match.
        double total = 0;
        for (Balance balance : balances) {
            if (balance.getBalanceType() == balanceType) {
                total += balance.getValue();
            }
        }
        return total;
    }

    /** A new balance replaces the held one of the same type. */
    public synchronized void addBalance(Balance balance) {
        // Removing inside this loop is allowed because the copy-on-write iterator walks a
        // snapshot. Holding CREDIT 5 and adding CREDIT 3 leaves only the 3, so getBalance returns
        // 3. The synchronized lock keeps two concurrent adds of one type from both remaining.
        for (Balance held : balances) {
            if (held.getBalanceType() == balance.getBalanceType()) {
                balances.remove(held);
            }
        }
        balances.add(balance);
    }

    @Override
    public List<Matchable> getMatchables() {
        return matchables;
    }

    public void addMatchable(Matchable matchable) {
        matchables.add(matchable);
    }

    @Override
    public List<Verification> getVerifications() {
        return verifications;
    }

    public void addVerification(Verification verification) {
        verifications.add(verification);
    }

    @Override
    public List<Entitlement> getEntitlements() {
        return entitlements;
    }

    public void addEntitlement(Entitlement entitlement) {
        entitlements.add(entitlement);
    }

    @Override
    public List<Entitlement> getValidEntitlements() {
        // A new list on each call, filtered by expiry as of now, so repeated calls can shrink as
        // time passes.
        List<Entitlement> valid = new ArrayList<Entitlement>();
        for (Entitlement entitlement : entitlements) {
            if (!entitlement.isExpired()) {
                valid.add(entitlement);
            }
        }
        return valid;
    }

    @Override
    public boolean hasProduct(String sku) {
        for (Entitlement entitlement : getValidEntitlements()) {
            // A SKU matches on either the SKU id or the code of an unexpired entitlement; a null
            // sku never matches.
            if (sku != null && (sku.equals(entitlement.getSkuId()) || sku.equals(entitlement.getCode()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getBlockedContactMethods() {
        // The live list is returned, so changes by the caller show up here until the setter
        // replaces it.
        return blockedContactMethods;
    }

    public void setBlockedContactMethods(List<String> blockedContactMethods) {
        // Copying keeps later changes to the caller's list out; a null argument throws from the
        // ArrayList constructor.
        this.blockedContactMethods = new ArrayList<String>(blockedContactMethods);
    }
}
