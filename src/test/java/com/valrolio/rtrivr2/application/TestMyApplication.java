/*
 * Hooks MyApplication's lifecycle so that static state from one Robolectric test does not reach
 * the next. Before creation it uses reflection on the app's database classes, and after each test
 * on library singletons.
 */
package com.valrolio.rtrivr2.application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.LostRecordDatabase;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * MyApplication as the tests run it (robolectric.properties names it). Each test is a new process
 * for the app, but Robolectric keeps the classes loaded. Before the app is created, this forgets the
 * databases' singletons that the last test's process kept: not after that test, because a service's
 * timer thread left from it can still post to the main looper, and Robolectric runs that message
 * before it creates the next app, where it would find no database. After each test this forgets the
 * EventBus and LocalBroadcastManager instances with their subscribers and receivers, and the crash
 * handler that the app installed, so a thread left over from one test that throws does not report
 * through an application being torn down.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // Only these three classes are swept; another class holding a static instance would have
        // to be added to this array.
        for (Class<?> type : new Class<?>[] {ConnectedRecordDao.class, DeviceSettingsDatabase.class, LostRecordDatabase.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final fields, primitives and Strings are left alone, so constants survive and
                // only object references such as cached instances are nulled.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    ReflectionHelpers.setStaticField(type, field.getName(), null);
                }
            }
        }
        // super.onCreate runs only after the sweep, so anything it reaches through these classes
        // starts from empty statics.
        super.onCreate();
    }

    /**
     * Required by TestLifecycleApplication; nothing needs doing before the test or while the test
     * object is prepared.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // These private fields hold what EventBus.getDefault() and
        // LocalBroadcastManager.getInstance() return, so the next test's calls build new
        // instances.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // null restores the JVM's default behaviour, which prints an uncaught exception instead of
        // passing it to the app's handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
