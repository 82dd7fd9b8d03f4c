/*
 * When PERFORMANCE logging is enabled and the call happens on the main looper thread, logs a
 * warning naming a method taken from the current stack trace, followed by a few further frames.
 */
package au.com.nordario.digital.virgindestinations.utils.performance;

import android.os.Looper;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {

    private static int STACK_DEPTH = 4;
    private static int STACK_BEGIN_INDEX = 3;

    public static void catchMeIfYouCan() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                int stackIndex = STACK_BEGIN_INDEX;
                // With begin index 3 and depth 4 the end index is 7: frame 3 is named in the
                // warning and frames 4 to 6 are each logged on their own line.
                int stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();

                StackTraceElement e = stes[stackIndex++];
                String methodName = e.getMethodName();
                String className = e.getClassName();

                DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);

                while (stackIndex < stackEndIndex)
                    DpsLog.w(DpsLogCategory.PERFORMANCE, stes[stackIndex++].toString());
            }
        }
    }
}
