package com.evsafen.android.utils;

/**
 * Builds a hash code from the appended values in order, the way equals compares them, so equal
 * objects get equal hash codes.
 */
public class HashCodeBuilder {
    private int hashCode = 17;

    public HashCodeBuilder append(Object value) {
        hashCode = 31 * hashCode + (value == null ? 0 : value.hashCode());
        return this;
    }

    public HashCodeBuilder append(boolean value) {
        hashCode = 31 * hashCode + (value ? 1 : 0);
        return this;
    }

    public HashCodeBuilder append(int value) {
        hashCode = 31 * hashCode + value;
        return this;
    }

    public HashCodeBuilder append(long value) {
        hashCode = 31 * hashCode + (int) (value ^ (value >>> 32));
        return this;
    }

    public HashCodeBuilder append(double value) {
        return append(Double.doubleToLongBits(value));
    }

    public int getHashCode() {
        return hashCode;
    }
}
