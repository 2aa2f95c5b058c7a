/*
 * Pairs a remote URI with an untyped info object. Equality and hashing both use both fields, so a
 * participant set treats two entries as duplicates only when uri and info both match.
 */
package com.valvirex.module.call.data;

import java.util.Objects;

public class Participant {

    public final RemoteUri uri;
    public final Object info;

    public Participant(RemoteUri uri, Object info) {
        this.uri = uri;
        this.info = info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact getClass comparison means an instance of a subclass never equals a
        // Participant.
        if (o == null || getClass() != o.getClass()) return false;
        Participant that = (Participant) o;
        return Objects.equals(uri, that.uri) &&
                Objects.equals(info, that.info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, info);
    }
}
