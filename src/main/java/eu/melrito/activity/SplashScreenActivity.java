/*
 * Chooses between HomeActivity and AuthActivity after a short splash. When a login is recorded in
 * Configuration, onResume starts a LoginTask with the stored credentials plus a timer thread that
 * waits up to _splashTime milliseconds. Both finish under a lock on the activity, and whichever
 * finishes second starts the next screen, using timeElapsed and loginStatus to learn what the
 * other has done. A status whose first element is 1 leads home; any other finished status leads to
 * the auth screen. Without a recorded login, the auth screen opens at once.
 */
package eu.melrito.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.Configuration;

import eu.melrito.dialog.ProgressDialog;
import eu.melrito.util.AppState;
import eu.melrito.util.LogIn;
import eu.shared.Util.ScreenUtil;

import seven.solution.R;

public class SplashScreenActivity extends FragmentActivity implements BaseDialog.OnButtonClickListener {

    /**
     * Cleared by a touch, which ends the splash wait early.
     */
    public boolean _active = true;
    /**
     * Minimum splash time in milliseconds, counted in steps of 100 ms.
     */
    public int _splashTime = 500;

    /**
     * Set by the timer thread when its wait ends; LoginTask reads it under the same lock.
     */
    public boolean timeElapsed = false;
    /**
     * A first element of -1 means the login has not finished; LoginTask replaces the array with
     * its result if it finishes first.
     */
    public int[] loginStatus = new int[]{-1, 0};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        setContentView(R.layout.activity_splashscreen);
        ScreenUtil.setKeepScreenOn(this, Configuration.getBoolean(this, "pref_keep_screen_on", false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // thread for displaying the SplashScreen
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // With no touch this loops five times (5 × 100 = 500 ms); after a touch the
                    // loop ends at the next check, and waited stops growing.
                    while (_active && (waited < _splashTime)) {
                        Thread.sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    // Locked with the login's completion, so exactly one of the two navigates.
                    synchronized (SplashScreenActivity.this) {
                        timeElapsed = true;
                        // A value of -1 means the login is still running, so nothing starts here
                        // and LoginTask navigates when it completes.
                        if (loginStatus[0] == 1) {
                            Intent inten = new Intent(SplashScreenActivity.this, HomeActivity.class);
                            inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AppState.startActivity(SplashScreenActivity.this, inten);
                        } else if (loginStatus[0] != -1) {
                            Intent intent = new Intent(SplashScreenActivity.this, AuthActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            AppState.startActivity(SplashScreenActivity.this, intent);
                        }
                    }
                }
            }
        };

        // A new timer thread is created on every resume, but it is started only when a login is
        // recorded.
        if (Configuration.getBoolean(SplashScreenActivity.this, "login.userislogged", false)) {
            String username = Configuration.getString(SplashScreenActivity.this, "login.usernick", "");
            String password = Configuration.getString(SplashScreenActivity.this, "login.userpass", "");

            // The login starts before the timer, so the two run side by side.
            signIn(username, password);
            splashTread.start();
        } else {
            Intent intent = new Intent(SplashScreenActivity.this, AuthActivity.class);
            // NO_HISTORY keeps the auth screen out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
            AppState.startActivity(SplashScreenActivity.this, intent);
        }
    }

    /**
     * Dialog callbacks from BaseDialog are ignored on this screen.
     */
    @Override
    public void dialogOnDateSetListener(int requestCode, DialogFragment dialog, int year, int month, int dayOfMonth) {

    }

    @Override
    public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int button) {

    }


    /**
     * Runs the stored-credential login off the main thread while a progress dialog is shown.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        public SplashScreenActivity activity = null;
        public String username = "";
        public String password = "";

        /**
         * Result of LogIn.login; it stays null if no activity was given.
         */
        public int[] status;

        public LoginTask(SplashScreenActivity activity, String username, String password) {
            super();
            this.activity = activity;
            this.username = username;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            // The tag "20" lets onPostExecute find the dialog again.
            ProgressDialog.newInstance(SplashScreenActivity.this).show(getSupportFragmentManager(), String.valueOf(20));
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            if (this.activity != null) {
                status = LogIn.create(SplashScreenActivity.this).login(username, password);
            }
            // Always returns true; the outcome travels in status instead.
            return true;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(20));
            // dismissAllowingStateLoss avoids an exception if the activity's state was already
            // saved.
            if (progress != null) progress.dismissAllowingStateLoss();
            notifyActivityTaskCompleted();
        }

        /**
         * Runs on the main thread from onPostExecute. If the timer is done it navigates now, going
         * home only when status[0] is 1; otherwise it leaves status in loginStatus for the timer
         * thread.
         */
        public final void notifyActivityTaskCompleted() {
            synchronized (SplashScreenActivity.this) {
                if (activity != null && status[0] == 1 && timeElapsed) {
                    Intent inten = new Intent(activity, HomeActivity.class);
                    inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AppState.startActivity(SplashScreenActivity.this, inten);
                } else if (timeElapsed) {
                    Intent intent = new Intent(SplashScreenActivity.this, AuthActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    AppState.startActivity(SplashScreenActivity.this, intent);
                } else {
                    loginStatus = status;
                }
            }
        }
    }

    public final void signIn(String username, String password) {
        LoginTask task = new LoginTask(this, username, password);
        // From API 11 on, the task goes to the thread pool executor, so it does not wait behind
        // other AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch-down ends the splash wait; returning true consumes every touch event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }

}
