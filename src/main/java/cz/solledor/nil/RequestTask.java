package cz.solledor.nil;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.exception.ServerErrorException;

import eu.melrito.dialog.ProgressDialog;

import eu.melrito.util.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;
import libs.org.json.JSONObject;

import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * One POST through RequestData for the base classes: sent on a background thread, its parsed
 * body reported on the UI thread. Anything but HTTP 200 with a JSON body is a failure.
 */
class RequestTask extends AsyncTask<Void, Void, Void> {

    interface Listener {
        /**
         * result is a JSONArray (or a JSONObject when asked for one), null for an empty body.
         */
        void onRequestDone(Object result, Response response);

        void onRequestFailed();
    }

    /**
     * A base class (activity or fragment) that requests report to.
     */
    interface Host {
        void showProgressDialog();

        void myDismissDialog(int tag);

        void onDownloadDataListener(Object result, Response response, int requestId);

        boolean onFail(int requestId);

        void showTryAgainDialog(int requestId);
    }

    /**
     * Whether the host is still there to take the answer (java.util.function needs API 24).
     */
    interface Alive {
        boolean isAlive();
    }

    final String url;
    final List<NameValuePair> params;
    final boolean jsonObject;
    final Listener listener;

    Object result;
    Response response;
    Exception error;

    RequestTask(String url, List<? extends NameValuePair> params, boolean jsonObject, Listener listener) {
        this.url = url;
        this.params = copy(params);
        this.jsonObject = jsonObject;
        this.listener = listener;
    }

    /**
     * Runs the task on the thread pool, so a slow request does not hold up the others.
     */
    void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            response = RequestData.getInstance().post(url, params);
            result = parse(response, jsonObject);
        } catch (IOException | JSONException | ServerErrorException e) {
            e.printStackTrace();
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (error == null) {
            listener.onRequestDone(result, response);
        } else {
            listener.onRequestFailed();
        }
    }

    /**
     * Sends a request for a base class. The progress dialog, when asked for, shows until the
     * answer; the answer goes to onDownloadDataListener, a failure to onFail and, unless that
     * handles it, to the retry dialog. Nothing is delivered once alive says the host is gone.
     */
    static void send(String url, List<? extends NameValuePair> params, boolean jsonObject, final int requestId,
                     final boolean showProgressDialog, final Host host, final Alive alive) {
        if (showProgressDialog) {
            host.showProgressDialog();
        }
        new RequestTask(url, params, jsonObject, new Listener() {
            @Override
            public void onRequestDone(Object result, Response response) {
                if (!alive.isAlive()) {
                    return;
                }
                if (showProgressDialog) {
                    host.myDismissDialog(BaseFragment.PROGRESS_DIALOG);
                }
                host.onDownloadDataListener(result, response, requestId);
            }

            @Override
            public void onRequestFailed() {
                if (!alive.isAlive()) {
                    return;
                }
                if (showProgressDialog) {
                    host.myDismissDialog(BaseFragment.PROGRESS_DIALOG);
                }
                if (!host.onFail(requestId)) {
                    host.showTryAgainDialog(requestId);
                }
            }
        }).start();
    }

    /**
     * Shows the progress dialog for owner, unless one is shown already.
     */
    static void showProgressDialog(FragmentManager fm, BaseDialog.OnButtonClickListener owner) {
        String tag = String.valueOf(BaseFragment.PROGRESS_DIALOG);
        if (fm != null && !fm.isStateSaved() && fm.findFragmentByTag(tag) == null) {
            ProgressDialog.newInstance(owner).show(fm, tag);
        }
    }

    /**
     * Shows the retry dialog of that request for owner, unless it is shown already.
     */
    static void showTryAgainDialog(FragmentManager fm, int requestId, BaseDialog.OnButtonClickListener owner) {
        String tag = TryAgainDialog.getTag(requestId);
        if (fm != null && !fm.isStateSaved() && fm.findFragmentByTag(tag) == null) {
            TryAgainDialog.newInstance(requestId, owner).show(fm, tag);
        }
    }

    /**
     * Synchronous POST returning the body as a JSONArray, or null for an empty body.
     */
    static JSONArray post(String url, List<? extends NameValuePair> params) throws IOException, JSONException, ServerErrorException {
        return (JSONArray) parse(RequestData.getInstance().post(url, copy(params)), false);
    }

    /**
     * RequestData adds its common parameters to the list it is given, so it gets a copy and the
     * caller's list can be sent again unchanged.
     */
    static List<NameValuePair> copy(List<? extends NameValuePair> params) {
        List<NameValuePair> list = new ArrayList<>();
        if (params != null) {
            list.addAll(params);
        }
        return list;
    }

    static Object parse(Response response, boolean jsonObject) throws IOException, JSONException, ServerErrorException {
        try {
            if (response.code() != 200) {
                throw new ServerErrorException("HTTP " + response.code());
            }
            String body = response.body().string().trim();
            if (body.isEmpty()) {
                return null;
            }
            return jsonObject ? new JSONObject(body) : new JSONArray(body);
        } finally {
            response.close();
        }
    }
}
