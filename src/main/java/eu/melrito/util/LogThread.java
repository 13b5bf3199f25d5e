/*
 * Posts error-report pairs to the error endpoint on its own thread and records whether the server
 * accepted them.
 */
package eu.melrito.util;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import org.apache.http.NameValuePair;

public class LogThread extends Thread {
    public List<NameValuePair> nameValuePairs;
    /**
     * Set only when the reply status is 202; network errors leave it false. Read it after join()
     * so the worker thread's write is visible.
     */
    public boolean success = false;

    public LogThread(List<NameValuePair> nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    @Override
    public void run() {
        try {
            String urlToPost = RequestData.prepareUrl("/cnt/mobile/androidError", "https://");
            Response response = RequestData.getInstance().post(urlToPost, nameValuePairs);
            if (response.code() == 202) {
                success = true;
            }
        } catch (IOException e) {
            /* Networks errors – Nothing to do */
        }
    }

    public boolean getSuccess() {
        return success;
    }

}
