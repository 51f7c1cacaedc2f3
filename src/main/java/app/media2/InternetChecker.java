/*
 * Checks internet access off the main thread by requesting a URL expected to answer 204 with an
 * empty body, and reports the outcome to a listener on the main thread. Construction starts the
 * task at once. A timer thread disconnects after three seconds and posts a failure, while
 * onPostExecute posts the request's own result; reportOnce lets the first through and drops the
 * other.
 */
package app.media2;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.html.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternetChecker extends AsyncTask<Void, Void, Boolean> {
    public interface ResultListener {
        void onConnectivityResult(boolean success);
    }

    private boolean finished;
    private final ResultListener listener;

    private final String checkUrl;

    public InternetChecker(ResultListener listener) {
        this(listener, null);
    }

    /**
     * A check address of the app definition's takes the place of the public one.
     */
    public InternetChecker(ResultListener listener, String checkUrl) {
        this.listener = listener;
        this.checkUrl = checkUrl;
        // Starting here means each instance checks exactly once, and since AsyncTask needs execute
        // on the main thread, instances must be built there.
        execute();
    }

    private String getCheckUrl() {
        if (StringUtils.isNotEmpty(checkUrl)) {
            return checkUrl;
        }
        String url;

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            url = "https:";
        }
        else {
            url = "http:";
        }

        url = url + "//connectivitycheck.gstatic.com/generate_204";

        return url;
    }

    private void reportOnce(boolean success) {
        // Both callers run on the main thread, the timer through a main-looper Handler and
        // onPostExecute through AsyncTask, so this flag needs no locking.
        if (!finished) {
            Log.i("InternetCheck", "Result: " + StringUtils.booleanToString(success));
            listener.onConnectivityResult(success);
            finished = true;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            finished = false;

            String check_url = getCheckUrl();
            URL url = new URL(check_url);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("User-Agent", "Android");
            connection.setRequestProperty("Connection", "close");
            // This limit covers only connecting; the timer thread bounds the whole exchange,
            // reading included.
            connection.setConnectTimeout(3000);

            Thread thread = new Thread(new TimeoutRunnable(connection));
            thread.start();

            Log.i("InternetCheck", "Connecting to check internet access...");
            connection.connect();

            int response_code = connection.getResponseCode();
            int response_length = connection.getContentLength();
            Log.i("InternetCheck", "Finished connecting. Response Code: " + response_code);

            // Stops the timer once a response came in time; on the exception path the timer still
            // posts false later, and reportOnce drops that duplicate.
            thread.interrupt();

            // Any other status, or a 204 with a body or unknown length (-1), counts as no access.
            return (response_code == 204 && response_length == 0);
        }
        catch (IOException e) {
            Log.e("InternetCheck", "Error checking internet connection", e);
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        reportOnce(success);
    }

    public class TimeoutRunnable implements Runnable {
        HttpURLConnection connection;

        TimeoutRunnable(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(3000);

                connection.disconnect();
                Log.i("InternetCheck", "Timed out");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        reportOnce(false);
                    }
                });
            }
            catch (InterruptedException e) {
            }
        }
    };
}
