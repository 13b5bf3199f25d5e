package cz.solledor.nil;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import eu.melrito.util.LogThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The application object; hands out the process-wide Context and reports a crash to the server
 * (androidError, through LogThread) before the previous handler ends the process.
 */
public class App extends Application {

    /**
     * How long a crashing thread waits for the report to be sent.
     */
    private static final int REPORT_WAIT = 5000;

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));

                List<NameValuePair> pairs = new ArrayList<>();
                pairs.add(new BasicNameValuePair("error", trace.toString()));
                pairs.add(new BasicNameValuePair("device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE));
                LogThread log = new LogThread(pairs);
                log.start();
                try {
                    log.join(REPORT_WAIT);
                } catch (InterruptedException ignored) {
                    // hand on at once
                }

                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public static Context getContext() {
        return instance;
    }
}
