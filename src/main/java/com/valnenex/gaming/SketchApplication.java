/*
 * Installs a process-wide crash handler when the app starts, so an uncaught exception becomes a
 * stack-trace string, an alarm opens DebugActivity with it in a fresh task, and the process is
 * then killed.
 */
package com.valnenex.gaming;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class SketchApplication extends Application {
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    @Override
    public void onCreate() {
        // Keeps the handler that was installed before this one, so it can still be reached from
        // the new handler.
        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // On a crash, schedule DebugActivity with the stack trace and kill the process
        Thread.setDefaultUncaughtExceptionHandler (new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Intent intent = new Intent(getApplicationContext(), DebugActivity.class);
                // Starts DebugActivity as the root of a new task, clearing any activities left
                // from the crashed run.
                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("error",getStackTrace(throwable));
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 11111, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The trigger time counts from boot, so 1000 ms is already past and the alarm
                // fires as soon as it is set.
                mgr.set (AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, pendingIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(2);

                uncaughtExceptionHandler.uncaughtException (thread, throwable);
            }
        });
        super.onCreate();
    }

    private String getStackTrace(Throwable throwable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        Throwable cause = throwable;
        // Prints the trace of the throwable and then of each nested cause in turn, until getCause
        // returns null.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String stacktraceAsString = result.toString();
        printWriter.close();
        return stacktraceAsString;
    }
}
