/*
 * Pairs a value of any type with a TimeInstant in two final references, either of which may be
 * null. equals and hashCode both look at the time and then the value, so two pairs are equal only
 * when both parts are equal, and equal pairs get the same hash.
 */
package com.ralrevio.common.datatypes;

public class Timed<T> {

    private final TimeInstant time;
    private final T value;

    public Timed(TimeInstant time, T value) {
        this.time = time;
        this.value = value;
    }

    public TimeInstant getTime() {
        return time;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Timed [time=" + time + ", value=" + value + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null time or value adds 0 to the hash, which matches equals treating two nulls as
        // equal.
        result = prime * result + ((this.time == null) ? 0 : this.time.hashCode());
        result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            Timed<?> other = (Timed<?>) obj;
            if (this.time == null) {
                if (other.time != null) {
                    return false;
                }
            } else if (!this.time.equals(other.time)) {
                return false;
            }
            if (this.value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!this.value.equals(other.value)) {
                return false;
            }
        }
        return true;
    }

}
