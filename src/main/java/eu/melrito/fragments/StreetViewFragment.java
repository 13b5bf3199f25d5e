/*
 * Shows a street-level view in a WebView by filling a bundled HTML template with the place's
 * description, latitude, longitude and heading. onCreate takes the StreetView from the activity
 * intent, onCreateView sets up the WebView with JavaScript and DOM storage, and onResume calls
 * load, so the page is rebuilt on each resume.
 */
package eu.melrito.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cz.solledor.nil.BaseFragment;

import eu.melrito.model.StreetView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import seven.solution.R;

public class StreetViewFragment extends BaseFragment{

    public WebView webView;
    public StreetView streetView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it streetView, is kept when the activity is re-created.
        setRetainInstance(true);

        Bundle extra = getActivity().getIntent().getExtras();

        if(extra != null) {
            streetView = extra.getParcelable("streetview");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.fragment_streetview, container, false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setPadding(0, 0, 0, 0);

        return webView;
    }

    @Override
    public void onResume() {
        load();
        super.onResume();
    }

    public void load() {
        // Without a StreetView in the intent, the WebView stays empty.
        if (streetView != null) {
            webView.getHeight();
            // Each value is HTML-escaped before it replaces its placeholder, so a description with
            // markup characters shows as text.
            String html = readHtml().replace("%title", htmlText(streetView.getDescription())).replace("%lat", htmlText(streetView.getLat())).replace("%lng", htmlText(streetView.getLng())).replace("%heading", htmlText(streetView.getHeading()));
            // Handed over as it is: loadData would read the page as URL-encoded text, where a
            // number or percent sign cuts or garbles it.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    private static String htmlText(String text) {
        // A missing value leaves the placeholder replaced with nothing.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    public final String readHtml(){

        // Reads the raw template byte by byte; toString decodes the bytes with the platform
        // default charset.
        InputStream in = getResources().openRawResource(R.raw.streetview);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int i = in.read();
            while (i != -1) {
                out.write(i);
                i = in.read();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }
}
