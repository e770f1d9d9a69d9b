package com.flurry.android.impl.core.session;

import android.util.Log;

import com.flurry.android.impl.core.log.Flog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains all information for a single session, and instances of session data
 */
public class FlurrySession
{
    private final String TAG = FlurrySession.class.getSimpleName();
    
    
    /**
     * Guarded by its own monitor. Registration affects only sessions constructed afterwards.
     */
    private static final List<Class<?>> registrationList;

    static {
        registrationList = new ArrayList<Class<?>>();
    }

    public static void register(final Class<?> cls)
    {
        if (cls != null) {
            synchronized (registrationList) {
                // Duplicates are kept in the list. The constructor's map then holds one instance
                // per class, and the later registration overwrites the earlier one.
                registrationList.add(cls);
            }
        }
    }

    public static void unregister(final Class<?> cls)
    {
        if (cls != null) {
            synchronized (registrationList) {
                // This removes only the first occurrence of a class registered twice.
                registrationList.remove(cls);
            }
        }
    }


    // Map of all the session data
    private final Map<Class<?>, Object> moduleDataMap;


    public FlurrySession()
    {
        // LinkedHashMap keeps module data in registration order for getModuleDataList.
        moduleDataMap = new LinkedHashMap<Class<?>, Object>();

        // Build a list of all the modules before we add them to the map
        List<Class<?>> clsList;
        synchronized (registrationList) {
            // The snapshot lets newInstance run without holding the registration lock.
            clsList = new ArrayList<Class<?>>(registrationList);
        }

        // Loop through each module and add to the map
        for (Class<?> cls : clsList) {
            try {
                // This requires an accessible no-arg constructor. A failing class is logged and
                // skipped, so getModuleData returns null for it.
                Object moduleObj = cls.newInstance();
                synchronized (moduleDataMap) {
                    moduleDataMap.put(cls, moduleObj);
                }
            }
            catch (Exception e) {
                Flog.p(Log.WARN, TAG, "Module data " + cls + " is not available:", e);
            }
        }
    }

    
    /**
     * Get the module data instance
     */
    public Object getModuleData(Class<?> moduleClass)
    {
        if (moduleClass == null) {
            return null;
        }
        
        synchronized (moduleDataMap) {
            return moduleDataMap.get(moduleClass);
        }
    }
    
    /**
     * Returns a list of all modules
     */
    private List<Object> getModuleDataList()
    {
        List<Object> moduleList = new ArrayList<Object>();
        synchronized (moduleDataMap) {
            moduleList.addAll(moduleDataMap.values());
        }
        
        return moduleList;
    }
}
