package com.flurry.android.impl.core.reference;

import java.lang.ref.WeakReference;

/**
 * A weak reference that equals another one holding an equal referent, so references can serve as
 * keys and list entries. The hash code is taken from the referent at construction and kept, so it
 * does not change when the referent is collected.
 */
public class EquatableWeakReference<T> extends WeakReference<T> {
    private final int fHashCode;

    public EquatableWeakReference(T referent) {
        super(referent);
        // A null referent hashes to 0.
        fHashCode = (referent != null) ? referent.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EquatableWeakReference)) {
            return false;
        }
        // A cleared reference equals only itself.
        T referent = get();
        return referent != null && referent.equals(((EquatableWeakReference<?>) o).get());
    }

    @Override
    public int hashCode() {
        // Fixed at construction, so a reference used as a hash key stays in its bucket after the
        // referent is collected; it is then found only by identity.
        return fHashCode;
    }
}
