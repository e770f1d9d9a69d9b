package com.yahoo.android.yconfig.internal;

import com.yahoo.mobile.client.share.logging.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds experiments by name plus an index from each property to the experiment whose variants
 * define it.
 */
public class Experiments {

    /**
     * list of all experiments
     */
    private final Map<String, Experiment> mDatas = new HashMap<String, Experiment>();
    
    private final Map<PropertyKey, Experiment> propertyToExperimentMap = new HashMap<PropertyKey, Experiment>();
    
    public synchronized void load(Collection<Experiment> experiments) {
        clear();
        if (experiments != null) {
            addAll(experiments);
        }
    }
    
    /**
     * If two experiments define the same property, the one added last owns it in the index.
     * Returns the replaced experiment, if any.
     */
    public synchronized Experiment add(Experiment exp) {
        for(Variant variant : exp.getVariants().values()) {
            for(PropertyKey property : variant.keySet()) {
                propertyToExperimentMap.put(property, exp);
            }
        }
        
        // Replacing an experiment by name does not remove its old property entries from the index.
        return mDatas.put(exp.name, exp);
    }
    
    public synchronized void addAll(Collection<? extends Experiment> list) {
        if (list != null) {
            final Iterator<? extends Experiment> iterator = list.iterator();
            while (iterator.hasNext()) {
                Experiment exp = iterator.next();
                add(exp);
            }
        }
    }
    
    public synchronized void clear() {
        mDatas.clear();
        propertyToExperimentMap.clear();
    }
    
    /**
     * Gets the experiment associated with a property if any.
     * @param property The property to look up
     * @return The experiment associated with this property.  
     * Returns null if no experiment is associated with this property.
     */
    public Experiment getForProperty(PropertyKey property) {
        return propertyToExperimentMap.get(property);
    }

    /**
     * Records new data into YConfig. This will freeze any experiment that has already been accessed,
     * and disqualify any defaulted experiment.
     * 
     * @param newData list of experiments
     * @param meta the experiment metadata about which properties have been accessed
     */
    public synchronized void apply(Collection<? extends Experiment> newData, final ConfigMeta meta) {
        // rule: if a property is accessed before a fetch, freeze the experiment,
        // else if default use default value and disqualify the experiment (not captured in mReadProperties from before)
        
        if (meta.isDebug()) {
            Log.d("YCONFIG", "merge original data:" + mDatas.values().toString());
            Log.d("YCONFIG", "new data:" + newData.toString());
            Log.d("YCONFIG", "defaulted properties:" + meta.getDefaultedProperties().toString());
            Log.d("YCONFIG", "read properties:" + meta.getReadProperties().toString());
        }

        // Experiments that are new and already touched are dropped, because there is no current
        // entry to update.
        for (final Experiment exp : newData) {
            Experiment.State newState = checkNewState(exp, meta);
            if (newState == null) {
                add(exp);
            } else {
                final Experiment current = mDatas.get(exp.name);
                if (current != null) {
                    current.setState(newState);
                }
            }
        }
    }
    
    // inserts copies of the experiments, keeping override and state of already known ones
    public synchronized void merge(Collection<? extends Experiment> newData) {
        // Each experiment is copied first, so the override and state restored below apply only to
        // the stored copy.
        for (Experiment exp : newData) {
            Experiment newExp = new Experiment(exp);
            Experiment old = add(newExp);
            if (old != null) {
                newExp.setOverriddenVariantName(old.getOverriddenVariantName());
                newExp.setState(old.state);
            }
        }
    }
    
    /**
     * A defaulted property is checked before a read one, so if a property is both, the experiment
     * is DISQUALIFIED, not FROZEN. Returns null if no property was touched.
     */
    private static Experiment.State checkNewState(Experiment exp, final ConfigMeta meta) {
        final Set<PropertyKey> defaultedProperties = meta.getDefaultedProperties();
        final Set<PropertyKey> readProperties = meta.getReadProperties();
        
        for (Variant variant : exp.getVariants().values()) {
            for (PropertyKey property : variant.keySet()) {
                if (defaultedProperties.contains(property)) {
                    if (meta.isDebug()) {
                        Log.d("YCONFIG", "disqualified:" + exp.getName());
                    }
                    return Experiment.State.DISQUALIFIED;
                } else if (readProperties.contains(property)) {
                    if (meta.isDebug()) {
                        Log.d("YCONFIG", "already read:" + exp.getName());
                    }
                    return Experiment.State.FROZEN;
                }
            }
        }
        return null;
    }
    
    /**
     * Get all the experiments and their data.
     * 
     * @return map of experiments and their data
     */
    public synchronized Map<String, Experiment> getData() {
        // The view is read-only but live, so it tracks later changes and is not a snapshot.
        return Collections.unmodifiableMap(mDatas);
    }
    
    /**
     * Get the number of experiments
     * @return size of experiments list
     */
    public synchronized int size() {
        return mDatas.size();
    }
}
