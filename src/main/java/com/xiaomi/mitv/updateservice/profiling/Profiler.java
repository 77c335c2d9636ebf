/*
 * Measures time since class load or the last reset, and since the previous step, and reports it
 * through Tracking. logStep sends a PROFILING event, which only the debug logger prints.
 * logStatWithLevel sends a STAT event prefixed "prof_", which StatisticsTracker uploads. Each call
 * moves the step mark, so step times are measured from the previous call of either method.
 */
package com.xiaomi.mitv.updateservice.profiling;

import android.os.SystemClock;

import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;

import java.util.Map;

public class Profiler {

    private static long startTime;
    private static long stepTime;

    static
    {
        startTime = SystemClock.elapsedRealtime();
        stepTime = startTime;
    }

    public static void logStep(String step)
    {
        long now = SystemClock.elapsedRealtime();
        long totalTime = now - startTime;
        long stepLength = now - stepTime;
        String threadName = Thread.currentThread().getName();
        String message = "" + totalTime + " | " + stepLength + "ms | " + threadName + " | " + step;
        Tracking.log(TrackType.PROFILING, message);
        stepTime = now;
    }

    public static void reset()
    {
        stepTime = startTime = SystemClock.elapsedRealtime();
    }

    public static void logStat(String step, Map<String, String> params)
    {
        logStatWithLevel(step, params, 0);
    }

    public static void logStatWithLevel(String step, Map<String, String> params, int level)
    {
        long now = SystemClock.elapsedRealtime();
        long totalTime = now - startTime;
        long stepLength = now - stepTime;
        if (params == null)
            params = Tracking.newParams();
        // Integer division rounds down to whole 100 ms, e.g. 1234 becomes 1200.
        params.put("allTime", (totalTime/100*100) +"");
        params.put("stepTime", (stepLength/100*100) + "");
        params.put("thread", Thread.currentThread().getName());
       // level becomes the event priority: 0 matches logWithParams and 1 matches logImmediately.
       Tracking.dispatch(TrackType.STAT, "prof_" + step, params, level);
        stepTime = now;
    }

}
