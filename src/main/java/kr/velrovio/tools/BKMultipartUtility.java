/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection. The constructor configures
 * the connection. addFormField and addFilePart each append one boundary-delimited part directly to
 * the request stream, and finish writes the closing delimiter, checks the status and returns the
 * body line by line. Calls must go in this order: constructor, header fields, parts, then finish
 * once.
 */
package kr.velrovio.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a multipart/form-data POST. Header fields must be added before the first form field or
 * file part, because the body is streamed as it is built.
 */
public class BKMultipartUtility {
    static final String CRLF = "\r\n";
    final String boundary;
    final String charset;
    HttpURLConnection httpConn;
    OutputStream outputStream = null;

    public BKMultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is a fixed prefix plus the millisecond clock. The same string opens every
        // part, and with "--" appended it closes the body.
        boundary = "----BKBoundary" + System.currentTimeMillis();
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    /**
     * Opens the request stream lazily on the first write. HttpURLConnection connects at that
     * point, and setting a request property afterwards throws IllegalStateException.
     */
    OutputStream getOutput() throws IOException {
        if (outputStream == null) {
            outputStream = httpConn.getOutputStream();
        }
        return (outputStream);
    }

    void write(String text) throws IOException {
        // Text is encoded in the caller's charset. An unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        getOutput().write(text.getBytes(charset));
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part is a delimiter line, then headers, then a blank line, then the value ending in
        // CRLF. The next delimiter line follows directly.
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF
                + value + CRLF);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The content type is guessed from the file name's extension. A name the platform's table
        // does not know falls back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + ((contentType != null) ? contentType : "application/octet-stream") + CRLF
                + "Content-Transfer-Encoding: binary" + CRLF + CRLF);
        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in 4 KB chunks, so a large file is never held in memory whole. The finally
            // block closes the file even if a network write fails.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                getOutput().write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        // This CRLF ends the raw file data before the next delimiter line.
        write(CRLF);
    }

    /**
     * Ends the body and returns the reply's lines. A reply status other than 200 throws.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
        write("--" + boundary + "--" + CRLF);
        // Closing the stream completes the request body before getResponseCode waits for the
        // reply.
        outputStream.close();
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        // The reply is decoded with the same charset as the request, and readLine drops the line
        // terminators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return (response);
    }
}
