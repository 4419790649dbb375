package com.elrovel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Makes every test a fresh app process: installs the manifest's content providers before
 * Application.onCreate, as a device does, and resets the library statics that Robolectric keeps
 * from one test to the next (one class loader per SDK).
 */
public class ElrovelTestRunner extends RobolectricTestRunner {

    public ElrovelTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        resetProcessStatics(sandbox.getRobolectricClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void resetProcessStatics(ClassLoader cl) throws Exception {
        Class<?> dispatcher = cl.loadClass("android.arch.lifecycle.LifecycleDispatcher");
        ((AtomicBoolean) staticField(dispatcher, "sInitialized")).set(false);

        Class<?> plo = cl.loadClass("android.arch.lifecycle.ProcessLifecycleOwner");
        Object owner = staticField(plo, "sInstance");
        Class<?> registryClass = cl.loadClass("android.arch.lifecycle.LifecycleRegistry");
        Object registry = registryClass.getConstructor(cl.loadClass("android.arch.lifecycle.LifecycleOwner"))
                .newInstance(owner);
        setField(owner, "mRegistry", registry);
        setField(owner, "mStartedCounter", 0);
        setField(owner, "mResumedCounter", 0);
        setField(owner, "mPauseSent", true);
        setField(owner, "mStopSent", true);

        Class<?> fileProvider = cl.loadClass("android.support.v4.content.FileProvider");
        ((Map<?, ?>) staticField(fileProvider, "sCache")).clear();

        // each app gets its own database, in its own files
        cl.loadClass("com.j256.ormlite.android.apptools.OpenHelperManager").getMethod("setHelper",
                cl.loadClass("com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper")).invoke(null, (Object) null);
    }

    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
