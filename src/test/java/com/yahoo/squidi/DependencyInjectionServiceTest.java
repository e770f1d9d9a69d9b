/*
 * Checks that a module registered with DependencyInjectionService drives the instances it hands
 * out. A @Singleton binding yields the same Engine each time, a @Prototype binding yields a new
 * Part on each request, and the @ForApplication qualifier selects the String binding. The @Inject
 * fields of Car are filled from these bindings, including a Provider that builds a new Part on
 * each get().
 */
package com.yahoo.squidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DependencyInjectionServiceTest {

    public static class Engine {
    }

    public static class Part {
    }

    public static class Car {
        @Inject Engine engine;
        @Inject Provider<Part> parts;
        /**
         * The qualifier ties this field to provideOwner rather than to any other String binding.
         */
        @Inject @ForApplication String owner;
    }

    public static class CarModule implements AbstractModule {
        @Provides @Singleton
        public Engine provideEngine() {
            return new Engine();
        }

        @Provides @Prototype
        public Part providePart() {
            return new Part();
        }

        @Provides @ForApplication
        public String provideOwner() {
            return "application";
        }
    }

    @Test
    public void moduleProvidesSingletonsPrototypesAndInjectedMembers() {
        CarModule module = new CarModule();
        // Registration is static state, so the finally block removes the module to keep these
        // bindings out of other tests.
        DependencyInjectionService.addModule(module);
        try {
            Engine engine = DependencyInjectionService.getInstance(Engine.class);
            assertSame(engine, DependencyInjectionService.getInstance(Engine.class));
            assertNotSame(DependencyInjectionService.getInstance(Part.class),
                    DependencyInjectionService.getInstance(Part.class));

            Car car = DependencyInjectionService.getInstance(Car.class);
            assertSame(engine, car.engine);
            assertEquals("application", car.owner);
            Part part = car.parts.get();
            assertNotNull(part);
            // The Provider goes through the prototype binding on each get(), so two calls give
            // different parts.
            assertNotSame(part, car.parts.get());
        } finally {
            DependencyInjectionService.removeModule(module);
        }
    }
}
