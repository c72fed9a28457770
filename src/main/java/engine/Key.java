package engine;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle to an engine configuration object held in Go. Every getter and setter crosses into
 * native code.
 */
public final class Key implements Seq.Proxy {
    /**
     * Go-side reference number that identifies the backing object for the lifetime of this
     * wrapper.
     */
    private final int refnum;

    public Key() {
        // Creates a new Go object, then registers this wrapper so the Go reference is tracked with
        // it.
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public final native String getDevice();

    public final native String getInterface();

    public final native String getLogLevel();

    public final native long getMTU();

    public final native long getMark();

    public final native String getProxy();

    public final native String getRestAPI();

    public final native boolean getTCPModerateReceiveBuffer();

    public final native String getTCPReceiveBufferSize();

    public final native String getTCPSendBufferSize();

    public final native String getTUNPostUp();

    public final native String getTUNPreUp();

    public final native void setDevice(String value);

    public final native void setInterface(String value);

    public final native void setLogLevel(String value);

    public final native void setMTU(long value);

    public final native void setMark(long value);

    public final native void setProxy(String value);

    public final native void setRestAPI(String value);

    public final native void setTCPModerateReceiveBuffer(boolean value);

    public final native void setTCPReceiveBufferSize(String value);

    public final native void setTCPSendBufferSize(String value);

    public final native void setTUNPostUp(String value);

    public final native void setTUNPreUp(String value);

    /**
     * Wraps an existing Go object by its reference number instead of creating one.
     */
    public Key(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(this.refnum, this);
    }

    @Override
    public final int incRefnum() {
        // Takes an extra Go reference before the number is handed across, so the object stays
        // alive on the Go side.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    @Override
    public boolean equals(Object other) {
        // Compares field values read through native getters, not refnum. Two wrappers of different
        // Go objects with equal fields are equal.
        if (other != null && other instanceof Key) {
            Key key = (Key) other;
            if (this.getMTU() != key.getMTU()) {
                return false;
            } else if (this.getMark() != key.getMark()) {
                return false;
            } else {
                String value = this.getProxy();
                String otherValue = key.getProxy();
                // Two nulls count as equal, but null and non-null do not. Each string field below
                // follows the same rule.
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

                    return true;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, or equal keys could land in different hash
        // buckets.
        return Arrays.hashCode(new Object[]{this.getMTU(), this.getMark(), this.getProxy(), this.getRestAPI(), this.getDevice(), this.getLogLevel(), this.getInterface(), this.getTCPModerateReceiveBuffer(), this.getTCPSendBufferSize(), this.getTCPReceiveBufferSize(), this.getTUNPreUp(), this.getTUNPostUp()});
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Every field is read through a native call, in the same order that equals uses.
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
        builder.append("}");
        return builder.toString();
    }

    static {
        // Calling into Engine first runs its static initialization before any native method of Key
        // is used.
        Engine.touch();
    }
}
