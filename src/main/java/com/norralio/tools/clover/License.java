package com.norralio.tools.clover;

import java.io.Serializable;

/**
 * A license that allows Clover to be used.
 */
public class License implements Serializable {

    // flag values (bitfield)
    public static final long UNLIMITED  = ~0;
    public static final long FLAG_32     = 1 << 5;
    public static final long FLAG_16     = 1 << 4;
    public static final long FLAG_8      = 1 << 3;
    public static final long FLAG_4      = 1 << 2;
    public static final long FLAG_2      = 1 << 1;
    public static final long FLAG_1     = 1;
    public static final long FLAG_48    = FLAG_32 + FLAG_16;
    public static final long FLAG_14 = FLAG_2+FLAG_4+FLAG_8;

    private static final long MILLIS_PER_DAY = 24*60*60*1000;

    private final String
            licenseeName,
            licenseeEmail,
            organization,
            edition,
            product,
            licenseKey,
            licenseType;
    private String hostPattern;
    private long expiryTime;
    private long maintenanceExpiryTime;
    private long flags;
    private boolean valid;


    public License(
            String licenseeName, String licenseeEmail,
            String organization,
            String edition,
            String product,
            String licenseType,
            String licenseKey) {
        this(licenseeName, licenseeEmail,
                organization,
                edition, product,
                 licenseType, licenseKey, "*", 0, 0, 0, false);
    }

    public License(
            String licenseeName,
            String licenseeEmail,
                   String organization,
                   String edition,
            String product,

            String licenseType,
            String licenseKey,

                   String hostPattern,
                   long expiryTime,
                   long maintenanceExpiryTime,
                   long flags,
                   boolean valid) {
        this.licenseeName = licenseeName;
        this.licenseeEmail = licenseeEmail;
        this.organization = organization;
        this.edition = edition;
        this.product = product;
        this.licenseType = licenseType;
        this.licenseKey = licenseKey;
        this.hostPattern = hostPattern;
        this.expiryTime = expiryTime;
        this.maintenanceExpiryTime = maintenanceExpiryTime;
        this.flags = flags;
        this.valid = valid;
    }

    public String getLicenseeName() {
        return licenseeName;
    }

    public String getLicenseeEmail() {
        return licenseeEmail;
    }

    public String getOrganization() {
        return organization;
    }

    public String getEdition() {
        return edition;
    }

    public String getProduct() {
        return product;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getMaintenanceExpiryTime() {
        return maintenanceExpiryTime;
    }

    public boolean isExpired(long instant) {
        if (hasExpiry()) {
            return instant > expiryTime;
        } else {
            return false;
        }
    }

    public boolean isMaintenanceExpired(long instant) {
        if (hasMaintenanceExpiry()) {
            return instant > maintenanceExpiryTime;
        } else {
            return false;
        }
    }

    public boolean hasExpiry() {
        return expiryTime != 0;
    }

    public boolean hasMaintenanceExpiry() {
        return maintenanceExpiryTime != 0;
    }

    public long daysUntilExpiry(long instant) {
        long retVal = toDays(expiryTime - instant);
        return retVal < 0 ? 0 : retVal;
    }

    private long toDays(long instant) {
        return instant / MILLIS_PER_DAY;
    }

    public boolean hasFlag(long value) {
        return (flags & value) != 0;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean matchesHost(String hostName) {
        return true;
    }

    public String getHostPattern() {
        return hostPattern;
    }
}
