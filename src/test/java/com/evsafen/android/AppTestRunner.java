package com.evsafen.android;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs a test on the app as Android starts it: besides what Robolectric does, the content providers
 * of the manifest are installed before Application.onCreate, as the framework does (the initializers
 * of WorkManager and of the process lifecycle are providers).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Assumes Robolectric hands an AndroidSandbox here; another sandbox type fails the cast
        // before any test runs.
        TestEnvironment environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The setter is found by name on the runtime class, so if Robolectric no longer has it,
        // getMethod throws NoSuchMethodException and every test fails.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // The flag must be set before super.beforeTest, which builds the Application; setting it
        // afterwards would leave the providers out.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
