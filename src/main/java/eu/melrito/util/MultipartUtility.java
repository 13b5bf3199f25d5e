/*
 * Sends files to a server as a multipart/form-data POST. The constructor opens the connection and
 * its output stream, each addFilePart writes one part, and finish writes the closing boundary and
 * reads the reply. Calls must go in that order: constructor, any number of addFilePart calls, then
 * finish. Part headers go through the PrintWriter while file bytes go straight to the raw stream
 * beneath it, so the writer is flushed before each switch to keep the bytes in order.
 */
package eu.melrito.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data POST in the user's session (the PHPSESSID cookie). Parts are streamed
 * straight into the connection; finish completes the body and reads the answer.
 */
public class MultipartUtility {
    /**
     * Multipart bodies separate header lines, blank lines and boundaries with CR LF.
     */
    public static final String LINE_FEED = "\r\n";

    public final Context context;
    public final String boundary;
    public final String charset;
    public final HttpURLConnection httpConn;
    public final OutputStream outputStream;
    public final PrintWriter writer;

    public MultipartUtility(Context context, String requestURL, String sessionId, String charset) throws IOException {
        this.context = context;
        this.charset = charset;
        // The current time in milliseconds between === markers, so a time of 123 ms gives
        // ===123===.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        // Output must be enabled before getOutputStream is called, or that call fails.
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("Cookie", "PHPSESSID=" + sessionId);
        // Getting the output stream starts the request, so every request property must already be
        // set above this line.
        outputStream = httpConn.getOutputStream();
        // With autoflush on, PrintWriter flushes only on println, printf and format, not on
        // append, so the explicit flush calls below are still needed.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds the content behind the uri as a file part.
     */
    public void addFilePart(String fieldName, Uri fileUri) throws IOException {
        String fileName = getFileName(fileUri);
        // The content type is chosen in order: the provider's type, then a guess from the file
        // name's extension, then application/octet-stream.
        String contentType = context.getContentResolver().getType(fileUri);
        if (contentType == null) {
            contentType = java.net.URLConnection.guessContentTypeFromName(fileName);
        }
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Flushes the headers before raw bytes go to the same stream, or the file data could land
        // ahead of its headers.
        writer.flush();

        InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
        if (inputStream == null) {
            throw new IOException("Cannot open " + fileUri);
        }
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in 4096-byte chunks, so a 10000-byte file is written as 4096, 4096 and 1808
            // bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // The content stream is closed even when a write fails; the connection stays open for
            // later parts or finish.
            inputStream.close();
        }

        // A CR LF ends the part's data before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the response body as lines.
     *
     * @throws IOException when the server does not answer 200
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();

        // The closing delimiter is the boundary with a trailing "--".
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the output stream, which ends the request body before the
        // response is read.
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails, 201 and 204 included; the finally block still
                // disconnects.
                throw new IOException("Server returned non-OK status: " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            // readLine drops the line terminators, so each list entry is one line of the body
            // without CR or LF.
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
        } finally {
            // Runs after both success and failure, so the connection is released on every path out
            // of the try.
            httpConn.disconnect();
        }
        return response;
    }

    /**
     * Display name of the content, or the last path segment when the provider has none.
     */
    public final String getFileName(Uri uri) {
        String name = null;
        // Asks the provider only for its display name column; a null cursor or an empty result
        // leaves name null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (name == null) {
            // Used when the provider gives no display name.
            name = uri.getLastPathSegment();
        }
        return name;
    }
}
