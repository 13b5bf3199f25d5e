package cz.solledor.nil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.dialog.TryAgainDialog;

import java.util.List;

import okhttp3.Response;

import org.apache.http.NameValuePair;

import seven.solution.R;

/**
 * Base of the app's list fragments, with the request and dialog protocol of BaseFragment. The
 * view is the layout chosen with setLayoutId (framework_fragment_list by default); its ListView
 * has the app id R.id.list and is the fragment's list.
 */
public class BaseListFragment extends ListFragment implements BaseDialog.OnButtonClickListener,
        TryAgainDialog.OnTryAgainListener, RequestTask.Host {

    public static final int PROGRESS_DIALOG = BaseFragment.PROGRESS_DIALOG;

    protected ListView listView;
    /**
     * The adapter last given to setListAdapter, null until then.
     */
    protected ListAdapter listAdapter;

    private int layoutId = R.layout.framework_fragment_list;

    /**
     * Layout onCreateView inflates; call it in onCreate.
     */
    public void setLayoutId(int layoutResId) {
        this.layoutId = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // ListFragment would look for android.R.id.list here; this list has the app's own id.
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        super.setListAdapter(adapter);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /*
     * requests
     */

    public void executeRequestAsyncJsonArray(String url, List<? extends NameValuePair> params, int requestId) {
        executeRequestAsyncJsonArray(url, params, requestId, true);
    }

    public void executeRequestAsyncJsonArray(String url, List<? extends NameValuePair> params, int requestId, boolean showProgressDialog) {
        startRequest(url, params, requestId, showProgressDialog, this);
    }

    /**
     * The answer is delivered only while caller is still added to its activity.
     */
    public void executeRequestAsyncJsonArray(String url, List<? extends NameValuePair> params, int requestId, boolean showProgressDialog, Fragment caller) {
        startRequest(url, params, requestId, showProgressDialog, caller);
    }

    public final void startRequest(String url, List<? extends NameValuePair> params, int requestId,
                                   boolean showProgressDialog, Fragment caller) {
        RequestTask.send(url, params, false, requestId, showProgressDialog, this, caller::isAdded);
    }

    /**
     * Receives the parsed body of an executeRequestAsync… call.
     */
    public void onDownloadDataListener(Object result, Response response, int requestId) {
    }

    /**
     * A request failed. Return true when the failure is handled; false shows the retry dialog.
     */
    public boolean onFail(int requestId) {
        return false;
    }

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

    public void myDismissDialog(String tag) {
        BaseFragment.dismissDialogs(getFragmentManager(), tag);
    }

    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment dialog, int button) {
    }

    @Override
    public void dialogOnDateSetListener(int dialogId, DialogFragment dialog, int year, int month, int dayOfMonth) {
    }
}
