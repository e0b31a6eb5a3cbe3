/*
 * STAND-IN HOST plumbing: the app replaces the ActivityThread's Instrumentation with its own
 * (PluginInstrumentation), which the framework never initialised. Robolectric, the host here,
 * finishes the Instrumentation it finds at the end of a run, which needs the ActivityThread (with
 * its profiler) that Instrumentation.init would have given it. Runs and tests hand it over before that.
 */
package standin;

import android.app.Instrumentation;

import com.torrono.tv.lib.plugin.hook.instrumentation.PluginInstrumentation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class HostInstrumentation {

    public static void restore() {
        Object activityThread = RuntimeEnvironment.getActivityThread();
        Object instrumentation = ReflectionHelpers.getField(activityThread, "mInstrumentation");
        if (instrumentation instanceof PluginInstrumentation) {
            ReflectionHelpers.setField(Instrumentation.class, instrumentation, "mThread", activityThread);
            if (ReflectionHelpers.getField(activityThread, "mProfiler") == null) {
                ReflectionHelpers.setField(activityThread, "mProfiler", ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(activityThread.getClass().getClassLoader(), "android.app.ActivityThread$Profiler")));
            }
        }
    }
}
