package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class DependencyInjector {

    /**
     * Map of instances that have already been constructed but are only weakly referenced.
     */
    protected final Map<Type, QualifiedList<WeakReference<Object>>> pseudoSingletonCache = Collections.synchronizedMap(new HashMap<Type, QualifiedList<WeakReference<Object>>>());

    /**
     * Map of classes with same annotations that have already been constructed with a
     * strong reference.
     */
    protected final Map<Type, QualifiedList<Object>> singletonCache = Collections.synchronizedMap(new HashMap<Type, QualifiedList<Object>>());

    /**
     * Weak hash map used to mutex objects for instantiation.
     */
    private WeakHashMap<Type, WeakReference<Type>> mutexMap = new WeakHashMap<Type, WeakReference<Type>>();

    /**
     * List of DependencyInjectionModules to consult when constructing dependencies. This list is
     * in FILOS (first in, last out) order. Lookups start at the front, allowing for registrations
     * to take priority over prior registrations
     */
    private final List<ModuleDefinition> modules;


    /**
     * Optional. When it is null, every listener callback is skipped.
     */
    InjectionListener listener;

    public DependencyInjector(List<ModuleDefinition> modules){
        this.modules = modules;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> requestedClass, Annotation... qualifierAnnotations) {
        // An empty qualifier array is turned into null so it matches entries stored without
        // qualifiers. QualifiedList treats null and an empty array as different keys.
        if (qualifierAnnotations != null && qualifierAnnotations.length == 0) {
            qualifierAnnotations = null;
        }
        if (listener != null) {
            listener.onGetInstance(requestedClass, qualifierAnnotations);
        }
        // Each top-level request starts a fresh dependency chain. The requested class serves as
        // the calling class, the generic type and the raw type.
        return (T) getInstanceOf(new HashSet<Class<?>>(0), requestedClass, requestedClass, requestedClass, qualifierAnnotations);
    }

    void injectObject(HashSet<Class<?>> dependencyChain, Object caller){

        // The chain holds the classes being injected on this call path. Meeting the same class
        // again would otherwise recurse without end.
        if (dependencyChain.contains(caller.getClass())) {
            throw new IllegalStateException("Circular dependency found injecting " + caller + ". Dependency chain: " + dependencyChain);
        }

        final long start = System.currentTimeMillis();

        if (listener != null) {
            listener.onStartInjection(caller, dependencyChain);
        }

        dependencyChain.add(caller.getClass());
        injectRecursive(dependencyChain, caller, caller.getClass());
        // The class is removed after injection so later siblings of the same type are not reported
        // as cycles.
        dependencyChain.remove(caller.getClass());

        if (listener != null) {
            listener.onFinishInjection(caller, dependencyChain, System.currentTimeMillis() - start);
        }

    }

    /**
     * Recurses to the superclass first, so inherited members are set before subclass members. The
     * walk stops at the first excluded package, so no class above it is injected.
     */
    private void injectRecursive(HashSet<Class<?>> dependencyChain, Object caller, Class<?> forClass) {
        // enter recursion
        if (forClass != null) {
            final String packageName = forClass.getPackage().getName();
            if (shouldPerformInjection(packageName)) {
                injectRecursive(dependencyChain, caller, forClass.getSuperclass());

                // Inject the members
                final Field[] fields = forClass.getDeclaredFields();
                for (Field field : fields) {
                    if (DependencyInjectionFlags.sSkipStaticAndFinal) {
                        int modifiers = field.getModifiers();
                        // While this flag is on, static and final fields are never injected.
                        if ((modifiers & Modifier.STATIC) > 0 || (modifiers & Modifier.FINAL) > 0) {
                            continue;
                        }
                    }
                    if (field.isAnnotationPresent(Inject.class)) {
                        field.setAccessible(true);
                        try {
                            handleField(dependencyChain, caller, field);
                        } catch (final IllegalStateException e) {
                            throw new RuntimeException(String.format("Unable to set field '%s' on '%s'", field.getName(), caller.getClass()), e);
                        } catch (final IllegalArgumentException e) {
                            throw new RuntimeException(String.format("Unable to set field '%s' on '%s'", field.getName(), caller.getClass()), e);
                        } catch (final IllegalAccessException e) {
                            throw new RuntimeException(String.format("Unable to set field '%s' on '%s'", field.getName(), caller.getClass()), e);
                        }
                    }
                }

                //handle custom methods
                if (!DependencyInjectionFlags.sSkipMethodInjection) {
                    final Method[] methods = forClass.getDeclaredMethods();
                    for (final Method method : methods) {
                        if (DependencyInjectionFlags.sSkipStaticAndFinal) {
                            int modifiers = method.getModifiers();
                            // Abstract methods are skipped too, but only while the flag is on.
                            if ((modifiers & Modifier.STATIC) > 0 || (modifiers & Modifier.FINAL) > 0 || (modifiers & Modifier.ABSTRACT) > 0) {
                                continue;
                            }
                        }
                        if (method.isAnnotationPresent(Inject.class)) {
                            method.setAccessible(true);
                            try {
                                handleMethod(dependencyChain, caller, method);
                            } catch (final IllegalArgumentException e) {
                                throw new RuntimeException(String.format("Unable to invoke method '%s' on '%s'", method.getName(), caller.getClass()), e);
                            } catch (final IllegalAccessException e) {
                                throw new RuntimeException(String.format("Unable to invoke method '%s' on '%s'", method.getName(), caller.getClass()), e);
                            } catch (final InvocationTargetException e) {
                                throw new RuntimeException(String.format("Unable to invoke method '%s' on '%s'", method.getName(), caller.getClass()), e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When application prefixes are set, they are the only test, and the built-in exclusions below
     * no longer apply. Matching is by plain string prefix.
     */
    private boolean shouldPerformInjection(String packageName) {
        if (DependencyInjectionFlags.sApplicationPackagePrefixes != null) {
            for (String packagePrefix : DependencyInjectionFlags.sApplicationPackagePrefixes) {
                if (packageName.startsWith(packagePrefix)) {
                    return true;
                }
            }
            return false;
        }
        if (packageName.startsWith("android.")) {
            return false;
        }
        if (packageName.startsWith("java.")) {
            return false;
        }
        if (packageName.startsWith("com.google.")) {
            return false;
        }
        return true;
    }

    private void handleField(HashSet<Class<?>> dependencyChain, Object caller, Field field) throws IllegalStateException,
            IllegalArgumentException, IllegalAccessException {
        Annotation[] qualifiers = null;
        if (!DependencyInjectionFlags.sSkipQualifiers) {
            qualifiers = ReflectionUtil.getQualifiers(ReflectionUtil.getAnnotations(field));
        }
        // The generic type lets Provider<T> and generically typed module methods match. The raw
        // type drives the Injector and Provider checks and construction.
        Object instance = getInstanceOf(dependencyChain, caller.getClass(), field.getGenericType(), field.getType(), qualifiers);
        field.set(caller, instance);
    }


    private Object handleMethod(HashSet<Class<?>> dependencyChain, Object caller, Method method) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Class<?>[] parameterTypes = method.getParameterTypes();
        Type[] genericParameterTypes = method.getGenericParameterTypes();
        Annotation[][] parameterAnnotations = ReflectionUtil.getParameterAnnotations(method);
        Object[] parameters = getInstancesOf(dependencyChain, caller.getClass(), genericParameterTypes, parameterTypes, parameterAnnotations);
        return method.invoke(caller, parameters);
    }

    Object getInstanceOf(HashSet<Class<?>> dependencyChain, Class<?> callingClass, Type type, Class<?> reflectionType, Annotation[] qualifierAnnotations) {
        // Locks per type, so two threads asking for the same type don't both construct it, while
        // different types resolve concurrently. Java monitors are reentrant, so nested requests
        // for the same type on one thread don't block.
        synchronized (getMutexForType(type)) {
            Object instance;
            // If the field being injected is typed as an Injector, we're
            // asking for this implementation to be used
            if (reflectionType == Injector.class) {
                // A new injector is made each time, bound to this injector and the current
                // dependency chain.
                instance = new SquidInjector(this, dependencyChain);
            } else if (reflectionType == Provider.class) {
                // Providers are never cached; a new one is built for every request.
                instance = getProvider(type, qualifierAnnotations);
            } else { // Handle type requests for things other than Injectors

                // Cached instances win over modules. Once a type is cached, a module added later
                // is not consulted for it until the cached entry goes away.
                instance = getWithExisting(type, qualifierAnnotations);
                if (instance != null) {
                    if (listener != null) {
                        listener.onExistingInstanceInjected(callingClass, instance);
                    }
                    return instance;
                }

                // Check to see if there's a module that defines it. If so, we
                // need to check the module
                List<ModuleDefinition> modulesCopy = new ArrayList<ModuleDefinition>(modules);
                for (ModuleDefinition module : modulesCopy) {
                    if (module.providesType(type, qualifierAnnotations)) {
                        instance = getFromModule(dependencyChain, module, type, qualifierAnnotations);
                        if (listener != null) {
                            listener.onNewInstanceInjected(callingClass, instance, module.getModule());
                        }
                        return instance;
                    }
                }

                // If no module define it, we need to create it.
                instance = instantiate(dependencyChain, reflectionType, qualifierAnnotations);
                if (listener != null) {
                    listener.onNewInstanceInjected(callingClass, instance, null);
                }
            }
            return instance;
        }
    }

    /**
     * Singleton is checked first, so a class or method carrying both Singleton and Prototype goes
     * to the strong cache.
     */
    private void cacheInstance(Object methodOrClass, Type type, Annotation[] qualifierAnnotations, Object instance) {
        boolean isSingleton;
        boolean isPrototype;
        if (methodOrClass instanceof Class) {
            isSingleton = ((Class<?>) methodOrClass).isAnnotationPresent(Singleton.class);
            isPrototype = ((Class<?>) methodOrClass).isAnnotationPresent(Prototype.class);
        } else if (methodOrClass instanceof Method) {
            isSingleton = ((Method) methodOrClass).isAnnotationPresent(Singleton.class);
            isPrototype = ((Method) methodOrClass).isAnnotationPresent(Prototype.class);
        } else {
            isSingleton = false;
            isPrototype = false;
        }

        /*
         * Singletons go to the strong cache, prototypes are never cached and
         * everything else is cached as a pseudo-singleton
         */
        if (isSingleton) {
            addToSingletonCache(type, qualifierAnnotations, instance);
        } else if (isPrototype) {
            // noop
        } else {
            // This entry is held weakly. The instance is reused only while something else still
            // references it; after that a new one is built.
            addToPseudoSingletonCache(type, qualifierAnnotations, instance);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> SquidProvider<T> getProvider(Type providerType, Annotation[] qualifierAnnotations) {
        // gets the actual class inside the provider, e.g. MyObj in a Provider<MyObj>
        final ParameterizedType ptype = (ParameterizedType) providerType;
        // Requires a parameterized Provider<T>. A raw Provider is not a ParameterizedType, and the
        // cast throws.
        final Type actualType = ptype.getActualTypeArguments()[0];
        Class<T> actualClass;
        try {
            actualClass = (Class<T>) ReflectionUtil.getClassFor(actualType);
        } catch (final IllegalArgumentException e) {
            throw new RuntimeException("Unable to get provider for " + actualType, e);
        }
        final SquidProvider<T> provider = new SquidProvider<T>(actualType, actualClass, qualifierAnnotations, this);
        return provider;
    }

    /**
     * Returns an already cached instance of the type, without creating a new
     * instance. This call will not search existing dependency
     * injection {@link AbstractModule} instances
     *
     * @param type
     *            The type of object to look up
     * @param qualifierAnnotations The annotations qualifying the requested instance
     * @return Returns the cached instance or <code>null</code> if none is cached.
     */
    private Object getWithExisting(Type type, Annotation[] qualifierAnnotations) {
        final Map<Type, QualifiedList<WeakReference<Object>>> pool = pseudoSingletonCache;
        Object instance;
        // The weak cache is checked before the strong one. A cleared reference falls through to
        // the singleton cache.
        if (pool.containsKey(type)) {
            final WeakReference<Object> ref = pool.get(type).get(qualifierAnnotations);
            if (ref != null && ref.get() != null) {
                return ref.get();
            }
        }
        if (singletonCache.containsKey(type)) {
            instance = singletonCache.get(type).get(qualifierAnnotations);
            if (instance != null) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Gets an instance from the specified module
     */
    private Object getFromModule(HashSet<Class<?>> dependencyChain, ModuleDefinition module, Type type, Annotation[] qualifierAnnotations) {
        final Method method = module.getMethodForType(type, qualifierAnnotations);
        Object instance;
        try {
            instance = handleMethod(dependencyChain, module.getModule(), method);
            // The instance is cached before its own injection. A dependency that asks for this
            // type during that injection receives this same, not yet fully injected, instance.
            cacheInstance(method, type, qualifierAnnotations, instance);
            // Module results are member-injected only when the provider method itself carries
            // @Inject.
            if (method.isAnnotationPresent(Inject.class)) {
                injectObject(dependencyChain, instance);
            }
            return instance;
        } catch (final Exception e) {
            // Every failure is wrapped, including cycle errors from nested injection, with the
            // module's class name added.
            throw new RuntimeException("Error injecting " + type + " from module " + module.getName(), e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object[] getInstancesOf(HashSet<Class<?>> dependencyChain, Class<?> callingClass, Type[] genericParameterTypes, Class<?>[] parameterTypes,
                                    Annotation[][] parameterAnnotations) {
        final Object[] parameters = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            Annotation[] qualifiers = null;
            if (!DependencyInjectionFlags.sSkipQualifiers) {
                qualifiers = ReflectionUtil.getQualifiers(parameterAnnotations[i]);
            }
            parameters[i] = getInstanceOf(dependencyChain, callingClass, genericParameterTypes[i], parameterTypes[i], qualifiers);
        }
        return parameters;
    }

    private Object instantiate(HashSet<Class<?>> dependencyChain, Class<?> type, Annotation[] qualifierAnnotations) {
        // getConstructors returns public constructors only.
        final Constructor<?>[] constructors = type.getConstructors();

        Object instance;
        // For classes without public constructors, fall back to Class.newInstance()
        if (constructors.length == 0) {
            try {
                instance = type.newInstance();
                cacheInstance(type, type, qualifierAnnotations, instance);
                injectObject(dependencyChain, instance);
                return instance;
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating " + type.getSimpleName(), e);
            }
        }

        // For classes that have a constructor, look for one that is either
        // tagged with @Inject or has no parameters
        Constructor<?> constructor = null;
        // An @Inject constructor is taken at once. Otherwise the public no-argument constructor is
        // used. A constructor with parameters and no @Inject is never chosen.
        for (final Constructor<?> c : constructors) {
            if (c.isAnnotationPresent(Inject.class)) {
                constructor = c;
                break;
            }
            if (c.getParameterTypes().length == 0) {
                constructor = c;
            }
        }
        if (constructor == null) {
            throw new RuntimeException("Couldn't find suitable constructor for " + type);
        }
        Object[] parameters = getInstancesOf(dependencyChain, type, constructor.getGenericParameterTypes(), constructor.getParameterTypes(),
                constructor.getParameterAnnotations());
        // Arguments are resolved before the timer starts, so the reported duration covers only the
        // constructor call.
        final long start = System.currentTimeMillis();
        try {
            instance = constructor.newInstance(parameters);
            // Caching before injectObject lets dependencies that need this type get this instance
            // instead of constructing another.
            cacheInstance(type, type, qualifierAnnotations, instance);
            if (listener != null) {
                listener.onObjectCreated(instance, System.currentTimeMillis() - start);
            }
            injectObject(dependencyChain, instance);
            return instance;
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating " + type.getSimpleName(), e);
        }
    }

    /**
     * Adds an object to the pseudo-singleton cache
     *
     * @param cls The class of the object
     * @param qualifierAnnotations The annotations qualifying this instance
     * @param instance
     *            The object to add to the cache
     */
    private void addToPseudoSingletonCache(Type cls, Annotation[] qualifierAnnotations, Object instance) {
        if (!pseudoSingletonCache.containsKey(cls)) {
            pseudoSingletonCache.put(cls, new QualifiedList<WeakReference<Object>>());
        }
        // An existing entry for equal qualifiers is replaced, so the newest instance is returned
        // next.
        pseudoSingletonCache.get(cls).put(qualifierAnnotations, new WeakReference<Object>(instance));
    }

    /**
     * Adds an object to the singleton cache
     *
     * @param cls The class to add the object under
     * @param qualifierAnnotations The annotations qualifying this instance
     * @param instance
     *            The object to cache
     */
    private void addToSingletonCache(Type cls, Annotation[] qualifierAnnotations, Object instance) {
        if (!singletonCache.containsKey(cls)) {
            singletonCache.put(cls, new QualifiedList<Object>());
        }
        // An existing entry for equal qualifiers is overwritten, so only one strong instance is
        // kept per qualifier set.
        singletonCache.get(cls).put(qualifierAnnotations, instance);
    }

    /**
     * Returns the mutex object, if it exists, for a type.
     * If it doesn't exist, one is created and returned.
     *
     * @param type The type for which to retrieve the mutex
     * @return Returns the mutex object for this type
     */
    private synchronized Type getMutexForType(Type type) {
        WeakReference<Type> ref = mutexMap.get(type);
        Type mutex = ref == null ? null : ref.get();
        if (mutex == null) {
            mutex = type;
            mutexMap.put(mutex, new WeakReference<Type>(mutex));
        }
        return mutex;
    }

}
