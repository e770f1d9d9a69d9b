package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an experiment.
 * 
 */
public class Experiment implements Comparable<Experiment> {

    public String name;
    private Map<String, Variant> mVariantsData = new HashMap<String, Variant>(); // Map of variant name to variant object
    State state = State.INACTIVE;
    private String mAssignedVariantName;// a random assigned variant
    private String mOverriddenVariantName;// an overridden variant name

    public Experiment() {
        // no-op
    }

    /**
     * Copy constructor shares the variant map instead of copying it, so changes to the map show in
     * both instances.
     */
    public Experiment(final Experiment exp) {
        name = exp.name;
        state = exp.state;
        // The map is shared, not copied.
        mVariantsData = exp.mVariantsData;
        mAssignedVariantName = exp.mAssignedVariantName;
        mOverriddenVariantName = exp.mOverriddenVariantName;
    }

    /**
     * Get the experiment name
     * @return name of experiment
     */
    public String getName() {
        return name;
    }

    /**
     * Get the experiment state
     * @return INACTIVE, FROZEN, DISQUALIFIED
     */
    public State getState() {
        return state;
    }

    /**
     * Set the experiment state
     * @param s state of experiment
     */
    public void setState(final State s) {
        state = s;
    }

    /**
     * Get the name of the selected variant
     * @return name of selected variant
     */
    public String getActiveVariantName() {
        final Variant active = getActiveVariant();
        return active != null ? active.name : null;
    }

    /**
     * Get the selected Variant object (a variant is the same as a treatment/bucket)
     * @return the Variant
     */
    public Variant getActiveVariant() {
        // An override takes priority over the assigned variant; "___none___" forces no variant
        // even when one is assigned.
        Variant active = null;
        if (getOverriddenVariantName() != null) {
            // "___none___" marks an override to no variant
            if (!getOverriddenVariantName().equals("___none___")) {
                active = mVariantsData.get(getOverriddenVariantName());
            }
        } else if (getAssignedVariantName() != null) {
            active = mVariantsData.get(getAssignedVariantName());
        }
        return active;
    }

    /**
     * hashCode is not overridden, so equal experiments can still hash differently in hash-based
     * collections.
     */
    @Override
    public boolean equals(final Object o) {
        boolean isEqual = false;
        if (o != null) {
            if (o == this) {
                isEqual = true;
            } else if (getClass() == o.getClass()) {
                isEqual = compareTo((Experiment) o) == 0;
            }
        }
        return isEqual;
    }

    @Override
    public int compareTo(final Experiment another) {
        final String lhs = this.getActiveVariantName();
        final String rhs = another.getActiveVariantName();

        return nullSafeStringComparator(lhs, rhs);
    }

    /**
     * Orders null before any non-null string; two nulls compare equal.
     */
    private static int nullSafeStringComparator(final String one, final String two) {
        int result;
        if ((one == null) ^ (two == null)) {
            result = (one == null) ? -1 : 1;
        } else if (one == null && two == null) {
            result = 0;
        } else {
            result = one.compareTo(two);
        }
        return result;
    }

    @Override
    public String toString() {
        return "{"
                + "name=" + name
                + ", variants=" + mVariantsData.toString()
                + ", state=" + state.name()
                + ", assigned=" + mAssignedVariantName
                + ", overridden=" + mOverriddenVariantName
                + "}";
    }

    /**
     * Get all Variants (buckets) for an experiment
     * @return Map<String, Variant> containing the names of variants mapped to Variant objects
     */
    public Map<String, Variant> getVariants() {
        return mVariantsData;
    }

    /**
     * Set the list of all variants for an experiment
     * @param variantList Map<String, Variant> containing the name of variants mapped to Variant objects
     */
    public void setVariantList(final Map<String, Variant> variantList) {
        mVariantsData = variantList;
    }

    /**
     * Get the name of the assigned variant
     * @return name of variant
     */
    public String getAssignedVariantName() {
        return mAssignedVariantName;
    }

    /**
     * Set the name of the assigned variant
     * @param assignedVariantName name of variant
     */
    public void setAssignedVariantName(final String assignedVariantName) {
        this.mAssignedVariantName = assignedVariantName;
    }

    /**
     * Get the name of the overridden Variant
     * @return name of variant
     */
    public String getOverriddenVariantName() {
        return mOverriddenVariantName;
    }

    /**
     * Set the name of the overridden variant
     * @param overriddenVariantName name of variant
     */
    public void setOverriddenVariantName(final String overriddenVariantName) {
        this.mOverriddenVariantName = overriddenVariantName;
    }

    /**
     * Experiment states are:
     * INACTIVE - an inactive experiment
     * FROZEN  - an experiment that has been already accessed
     * DISQUALIFIED - an experiment that was already accessed with a default value
     */
    public static enum State {
        INACTIVE, FROZEN, DISQUALIFIED
    }
}
