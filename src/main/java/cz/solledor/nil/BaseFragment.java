package cz.solledor.nil;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.exception.ServerErrorException;

import java.io.IOException;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * Base of the app's fragments: server requests, their progress and retry dialogs, and the dialog
 * listener.
 * <p>
 * executeRequestAsync… posts in the background and hands the parsed body to
 * onDownloadDataListener on the UI thread. A failed request goes to onFail; unless that returns
 * true a retry dialog is shown, whose "try again" calls onTryAgain with the request id.
 */
public class BaseFragment extends Fragment implements BaseDialog.OnButtonClickListener,
        TryAgainDialog.OnTryAgainListener, RequestTask.Host {

    /**
     * Tag of the progress dialog, the same one subclasses show and dismiss with myDismissDialog(1).
     */
    public static final int PROGRESS_DIALOG = 1;

    /**
     * True when the fragment was created without saved state; false once its state has been
     * saved, also for a retained instance.
     */
    protected boolean _onCreate;
    /**
     * True when the fragment's state has been saved, i.e. it runs on after a recreation.
     */
    protected boolean _onSaved;
    /**
     * True once a request's data has been delivered.
     */
    protected boolean dataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _onCreate = savedInstanceState == null;
        _onSaved = savedInstanceState != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _onCreate = false;
        _onSaved = true;
    }

    /*
     * requests
     */

    /**
     * Synchronous POST for background threads; the body as a JSONArray, null when it is empty.
     */
    public JSONArray executeRequest(String url, List<NameValuePair> params) throws IOException, JSONException, ServerErrorException {
        return RequestTask.post(url, params);
    }

    public void executeRequestAsyncJsonArray(String url, List<? extends NameValuePair> params, int requestId) {
        executeRequestAsyncJsonArray(url, params, requestId, true);
    }

    public void executeRequestAsyncJsonArray(String url, List<? extends NameValuePair> params, int requestId, boolean showProgressDialog) {
        startRequest(url, params, requestId, showProgressDialog, false, this);
    }

    /**
     * The answer is delivered only while caller is still added to its activity.
     */
    public void executeRequestAsyncJsonArray(String url, List<? extends NameValuePair> params, int requestId, boolean showProgressDialog, Fragment caller) {
        startRequest(url, params, requestId, showProgressDialog, false, caller);
    }

    /**
     * Like executeRequestAsyncJsonArray, without a progress dialog; the result is a JSONObject.
     */
    public void executeRequestAsyncJsonObject(String url, List<NameValuePair> params, int requestId) {
        startRequest(url, params, requestId, false, true, this);
    }

    public final void startRequest(String url, List<? extends NameValuePair> params, int requestId,
                                   boolean showProgressDialog, boolean jsonObject, Fragment caller) {
        RequestTask.send(url, params, jsonObject, requestId, showProgressDialog, this, caller::isAdded);
    }

    /**
     * Receives the parsed body of an executeRequestAsync… call. Overrides call super first.
     */
    public void onDownloadDataListener(Object result, Response response, int requestId) {
        dataLoaded = true;
    }

    /**
     * A request failed. Return true when the failure is handled; false shows the retry dialog.
     */
    public boolean onFail(int requestId) {
        return false;
    }

    /**
     * The user asked to send the failed request again.
     */
    @Override
    public void onTryAgain(int requestId) {
    }

    /*
     * dialogs
     */

    public final void showProgressDialog() {
        RequestTask.showProgressDialog(getFragmentManager(), this);
    }

    public final void showTryAgainDialog(int requestId) {
        RequestTask.showTryAgainDialog(getFragmentManager(), requestId, this);
    }

    public void myDismissDialog(int tag) {
        myDismissDialog(String.valueOf(tag));
    }

    /**
     * Dismisses every dialog shown under tag, if any.
     */
    public void myDismissDialog(String tag) {
        dismissDialogs(getFragmentManager(), tag);
    }

    static void dismissDialogs(FragmentManager fm, String tag) {
        if (fm == null) {
            return;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && tag.equals(f.getTag())) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment dialog, int button) {
    }

    @Override
    public void dialogOnDateSetListener(int dialogId, DialogFragment dialog, int year, int month, int dayOfMonth) {
    }
}
