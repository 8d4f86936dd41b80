/*
 * Robolectric tests that crash a background thread and check the expected handling: an alarm that
 * reopens DebugActivity with the stack trace, the process killed, and exit status 2. The crash
 * helper installs a SecurityManager so System.exit throws instead of ending the test JVM, then
 * reads the next alarm from the shadow AlarmManager. The second test starts DebugActivity with
 * that alarm's intent and compares the text it shows. tearDown resets the JVM-wide state after
 * each test.
 */
package com.valnenex.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private Integer exitStatus;

    @After
    public void tearDown() {
        // Both settings are global to the JVM; leaving the exit-blocking manager or the crash
        // handler in place would affect later tests.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Throws on a new thread, with System.exit stopped, and returns the alarm the handler set. */
    private ShadowAlarmManager.ScheduledAlarm crash() throws InterruptedException {
        // checkPermission does nothing, so only exit is intercepted: the status is recorded and
        // the throw keeps the JVM running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        // The message and the cause are both checked for in the "error" extra, so the trace must
        // include the cause chain.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom", new ArithmeticException("root cause"));
        });
        thread.start();
        // join waits until the thread's uncaught-exception handling has finished, so the alarm
        // exists before it is read.
        thread.join();
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void uncaughtExceptionSchedulesDebugActivityAndEndsTheProcess() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SketchApplication);
        ShadowAlarmManager.ScheduledAlarm alarm = crash();

        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(1000, alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        String error = intent.getStringExtra("error");
        assertTrue(error, error.contains("IllegalStateException: boom"));
        assertTrue(error, error.contains("ArithmeticException: root cause"));
        // Both steps are expected: killing this pid and System.exit(2), which is seen only through
        // checkExit.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(Integer.valueOf(2), exitStatus);
    }

    @Test
    public void debugActivityShowsTheError() throws Exception {
        Intent intent = shadowOf(crash().operation).getSavedIntent();
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();

        // The content view holds what setContentView was given, so its first child is the
        // ScrollView and that view's first child is the TextView.
        ViewGroup scrollView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView errorView = (TextView) scrollView.getChildAt(0);
        assertEquals(intent.getStringExtra("error"), errorView.getText().toString());
    }
}
