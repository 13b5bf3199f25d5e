package cz.solledor.nil;

import android.app.Application;
import android.content.Context;

/**
 * The application object; hands out the process-wide Context.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
