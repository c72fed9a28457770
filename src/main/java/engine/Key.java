/*
 * Each Key owns one integer reference number from Seq. The no-argument constructor gets a new
 * number from Seq.newObject, while Key(int) wraps an existing one, and both register the wrapper
 * with Seq.trackGoRef. Every property is read and written by a field-name string, so a getter and
 * its setter must use exactly the same name. equals, hashCode and toString each read all twelve
 * properties through the getters. Each of these calls therefore crosses the binding once per
 * property, and its result can change after any setter runs.
 */
package engine;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle to an engine configuration object held in Go. Every getter and setter goes through the
 * binding (go.Seq).
 */
public final class Key implements Seq.Proxy {
    /**
     * Set once in a constructor and passed to every Seq call. It is never compared in equals.
     */
    private final int refnum;

    public Key() {
        this.refnum = __New();
        // Registers this wrapper with Seq under its reference number.
        Seq.trackGoRef(this.refnum, this);
    }

    /**
     * Seq.newObject supplies the reference number that the constructor stores.
     */
    private static int __New() { return Seq.newObject(); }

    public final String getDevice() { return Seq.getString(this.refnum, "Device"); }

    public final String getInterface() { return Seq.getString(this.refnum, "Interface"); }

    public final String getLogLevel() { return Seq.getString(this.refnum, "LogLevel"); }

    /**
     * MTU and Mark are longs, so the int MTU the service passes widens without loss.
     */
    public final long getMTU() { return Seq.getLong(this.refnum, "MTU"); }

    public final long getMark() { return Seq.getLong(this.refnum, "Mark"); }

    public final String getProxy() { return Seq.getString(this.refnum, "Proxy"); }

    public final String getRestAPI() { return Seq.getString(this.refnum, "RestAPI"); }

    public final boolean getTCPModerateReceiveBuffer() { return Seq.getBool(this.refnum, "TCPModerateReceiveBuffer"); }

    /**
     * Both buffer sizes are strings, not numbers, and are read and written as given.
     */
    public final String getTCPReceiveBufferSize() { return Seq.getString(this.refnum, "TCPReceiveBufferSize"); }

    public final String getTCPSendBufferSize() { return Seq.getString(this.refnum, "TCPSendBufferSize"); }

    public final String getTUNPostUp() { return Seq.getString(this.refnum, "TUNPostUp"); }

    public final String getTUNPreUp() { return Seq.getString(this.refnum, "TUNPreUp"); }

    /**
     * Setters write straight through with no checks; null and empty strings reach Seq.set
     * unchanged.
     */
    public final void setDevice(String value) { Seq.set(this.refnum, "Device", value); }

    public final void setInterface(String value) { Seq.set(this.refnum, "Interface", value); }

    public final void setLogLevel(String value) { Seq.set(this.refnum, "LogLevel", value); }

    public final void setMTU(long value) { Seq.set(this.refnum, "MTU", value); }

    public final void setMark(long value) { Seq.set(this.refnum, "Mark", value); }

    public final void setProxy(String value) { Seq.set(this.refnum, "Proxy", value); }

    public final void setRestAPI(String value) { Seq.set(this.refnum, "RestAPI", value); }

    public final void setTCPModerateReceiveBuffer(boolean value) { Seq.set(this.refnum, "TCPModerateReceiveBuffer", value); }

    public final void setTCPReceiveBufferSize(String value) { Seq.set(this.refnum, "TCPReceiveBufferSize", value); }

    public final void setTCPSendBufferSize(String value) { Seq.set(this.refnum, "TCPSendBufferSize", value); }

    public final void setTUNPostUp(String value) { Seq.set(this.refnum, "TUNPostUp", value); }

    public final void setTUNPreUp(String value) { Seq.set(this.refnum, "TUNPreUp", value); }

    /**
     * Wraps an existing reference number instead of getting a new one from Seq.newObject, and
     * registers it the same way.
     */
    public Key(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(this.refnum, this);
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    @Override
    public boolean equals(Object other) {
        // Compares field values read through the getters, not refnum. Two wrappers of different
        // Go objects with equal fields are equal.
        if (other != null && other instanceof Key) {
            Key key = (Key) other;
            // MTU and Mark are checked first, then the string and boolean properties. The first
            // mismatch returns false without reading the rest.
            if (this.getMTU() != key.getMTU()) {
                return false;
            } else if (this.getMark() != key.getMark()) {
                return false;
            } else {
                String value = this.getProxy();
                String otherValue = key.getProxy();
                // A null property matches only null; otherwise String.equals decides, so an empty
                // string and null differ.
                if (value == null) {
                    if (otherValue != null) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }

                value = this.getRestAPI();
                otherValue = key.getRestAPI();
                if (value == null) {
                    if (otherValue != null) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }

                value = this.getDevice();
                otherValue = key.getDevice();
                if (value == null) {
                    if (otherValue != null) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }

                value = this.getLogLevel();
                otherValue = key.getLogLevel();
                if (value == null) {
                    if (otherValue != null) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }

                value = this.getInterface();
                otherValue = key.getInterface();
                if (value == null) {
                    if (otherValue != null) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }

                // The boolean is compared directly, with no null case.
                if (this.getTCPModerateReceiveBuffer() != key.getTCPModerateReceiveBuffer()) {
                    return false;
                } else {
                    value = this.getTCPSendBufferSize();
                    otherValue = key.getTCPSendBufferSize();
                    if (value == null) {
                        if (otherValue != null) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }

                    value = this.getTCPReceiveBufferSize();
                    otherValue = key.getTCPReceiveBufferSize();
                    if (value == null) {
                        if (otherValue != null) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }

                    value = this.getTUNPreUp();
                    otherValue = key.getTUNPreUp();
                    if (value == null) {
                        if (otherValue != null) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }

                    value = this.getTUNPostUp();
                    otherValue = key.getTUNPostUp();
                    if (value == null) {
                        if (otherValue != null) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }

                    // All twelve properties matched.
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve values that equals compares, so equal keys give equal hashes.
        // MTU, Mark and the boolean are boxed into the array.
        return Arrays.hashCode(new Object[]{this.getMTU(), this.getMark(), this.getProxy(), this.getRestAPI(), this.getDevice(), this.getLogLevel(), this.getInterface(), this.getTCPModerateReceiveBuffer(), this.getTCPSendBufferSize(), this.getTCPReceiveBufferSize(), this.getTUNPreUp(), this.getTUNPostUp()});
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Every field is read through its getter, in the same order that equals uses.
        builder.append("Key").append("{");
        builder.append("MTU:").append(this.getMTU()).append(",");
        builder.append("Mark:").append(this.getMark()).append(",");
        builder.append("Proxy:").append(this.getProxy()).append(",");
        builder.append("RestAPI:").append(this.getRestAPI()).append(",");
        builder.append("Device:").append(this.getDevice()).append(",");
        builder.append("LogLevel:").append(this.getLogLevel()).append(",");
        builder.append("Interface:").append(this.getInterface()).append(",");
        builder.append("TCPModerateReceiveBuffer:").append(this.getTCPModerateReceiveBuffer()).append(",");
        builder.append("TCPSendBufferSize:").append(this.getTCPSendBufferSize()).append(",");
        builder.append("TCPReceiveBufferSize:").append(this.getTCPReceiveBufferSize()).append(",");
        builder.append("TUNPreUp:").append(this.getTUNPreUp()).append(",");
        builder.append("TUNPostUp:").append(this.getTUNPostUp()).append(",");
        // The last property also gets a trailing comma, so the text always ends in ",}".
        builder.append("}");
        return builder.toString();
    }

    static {
        // Calling into Engine first runs its static initialization before any binding call of Key
        // is used.
        Engine.touch();
    }
}
