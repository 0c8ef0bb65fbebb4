package com.norralio.tools.clover;

public class AddressParser {

    static class Address {
        String host;
        int port;
        String databaseLocation;
        boolean isNet;
    }
    private final static String INVALID_ADDRESS_MESSAGE =
        "Invalid net address. \n"+
        "Must be in form \"net://host:port/dblocation\"";

    public AddressParser() {
    }

    public static Address parse(String address) {
        Address a = new Address();
        String strippedAddr = address;
        int firstColonIdx = 6;

        // indexOf returns -1 when the character is missing, so the index becomes 0. The substring
        // below then throws, which leaves host null or port -1; a missing slash leaves the
        // database location null.
        int secondColonIdx = strippedAddr.indexOf(':', firstColonIdx) + 1;
        int forwardSlashIdx = strippedAddr.indexOf('/', secondColonIdx) + 1;

        if (address.startsWith("net://")) {
            a.isNet = true;
        } else {
            a.isNet = false;
        }
        try {
            a.host = strippedAddr.substring(firstColonIdx, secondColonIdx - 1);
        } catch (IndexOutOfBoundsException ex) {
            a.host = null; 
        }
        try {
            a.port = Integer.parseInt(strippedAddr.substring(secondColonIdx, forwardSlashIdx - 1));
        } catch(NumberFormatException ex) {
            a.port = -1;
        } catch(IndexOutOfBoundsException ex) {
            a.port = -1;
        }
        try {
            // A positive index means a slash was found.
            a.databaseLocation = (forwardSlashIdx > 0) ? strippedAddr.substring(forwardSlashIdx) : null;
        } catch (IndexOutOfBoundsException ex) {
            a.databaseLocation = null;
        }
        return a;
    }

    public static String getHost(String address) {
        Address a = parse(address);
        if (a.isNet) {
            if (a.host == null) {
                throw new IllegalArgumentException(INVALID_ADDRESS_MESSAGE);
            } else {
                return a.host;
            }
        } else {
            return null;
        }
    }
    public static int getPort(String address) {
        Address a = parse(address);
        if (a.isNet) {
            if (a.port < 0) {
                throw new IllegalArgumentException(INVALID_ADDRESS_MESSAGE);
            } else {
                return a.port;
            }
        } else {
            return -1;
        }
    }
    public static String getDatabaseLocation(String address) {
        Address a = parse(address);
        if (a.isNet) {
            // The location also requires a host, but a bad port does not make this throw.
            if (a.host == null || a.databaseLocation == null) {
                throw new IllegalArgumentException(INVALID_ADDRESS_MESSAGE);
            } else {
                return a.databaseLocation;
            }
        } else {
            // A non-net address is taken to be the location itself.
            return address;
        }
    }
}
