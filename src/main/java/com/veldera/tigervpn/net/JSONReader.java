/*
 * Runs one HTTP request per instance on an AsyncTask and reports the outcome to an
 * OnCompleteListener as a JSONObject plus a success flag. Each constructor stores the URL,
 * optional parameters and optional JSON body, then immediately starts one of four executor tasks,
 * chosen by the method code and by which constructor was used. The task builds the request and
 * runs it synchronously on the client from OkHttpClientSingleton. onResult then packs the status
 * and raw body into an intermediate object. On the main thread the outer onPostExecute parses that
 * body and makes one listener call.
 */
package com.veldera.tigervpn.net;

import android.os.AsyncTask;
import android.util.Pair;

import com.veldera.tigervpn.utils.Constants;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.OnCompleteListener;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class JSONReader {

    /**
     * Content type for the JSON body in ExecutorPOSTJSON and for the empty body that
     * ExecutorPOSTPAR sends.
     */
    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Method codes for the constructors that take one; any other value matches no switch case, so
     * no task starts and the listener is never called.
     */
    static final int GET = 0;
    static final int POST = 1;

    /**
     * Not final because demo mode may rewrite it after the first assignment; the executors read it
     * on the background thread.
     */
    private String url;

    /**
     * JSON payload for ExecutorPOSTJSON; it is null in constructors without one, and a POST then
     * sends an empty body.
     */
    private final JSONObject request;
    private final OnCompleteListener onCompleteListener;
    /**
     * Name/value pairs, null when not given; the executor decides whether they go into the query
     * string or a form body.
     */
    private final ArrayList<Pair<String, String>> parameters;

    /**
     * Construction time in milliseconds, used only to log execution time in onResult.
     */
    private final long startTime;

    /**
     * The request starts from inside the constructor, so callers only need to create the object.
     * GET puts the parameters in the query string and POST sends them as a form body. Every field
     * is assigned before the switch because the background task reads them.
     */
    JSONReader(int method, String url, ArrayList<Pair<String, String>> parameters, OnCompleteListener onCompleteListener) {
        this.url = url;
        // In demo mode the production base URL is swapped for the development one by plain string
        // replace; URLs not containing that prefix pass through unchanged.
        if (Constants.isDemo) {
            this.url = this.url.replace("https://www.service.example/", "http://dev.service.example/");
        }
        this.parameters = parameters;
        this.request = null;
        this.onCompleteListener = onCompleteListener;
        this.startTime = System.currentTimeMillis();
        switch (method) {
            case GET:
                new ExecutorGET().execute();
                break;
            case POST:
                new ExecutorPOST().execute();
                break;
        }
    }

    /**
     * Same as above without parameters: GET hits the bare URL and POST sends an empty form body.
     */
    JSONReader(int method, String url, OnCompleteListener onCompleteListener) {
        this.url = url;
        if (Constants.isDemo) {
            this.url = this.url.replace("https://www.service.example/", "http://dev.service.example/");
        }
        this.onCompleteListener = onCompleteListener;
        this.parameters = null;
        this.request = null;
        this.startTime = System.currentTimeMillis();
        switch (method) {
            case GET:
                new ExecutorGET().execute();
                break;
            case POST:
                new ExecutorPOST().execute();
                break;
        }
    }

    /**
     * Always a POST, with the parameters in the query string rather than the body, through
     * ExecutorPOSTPAR; there is no method argument.
     */
    JSONReader(String url, ArrayList<Pair<String, String>> parameters, OnCompleteListener onCompleteListener) {
        this.url = url;
        if (Constants.isDemo) {
            this.url = this.url.replace("https://www.service.example/", "http://dev.service.example/");
        }
        this.parameters = parameters;
        this.request = null;
        this.onCompleteListener = onCompleteListener;
        this.startTime = System.currentTimeMillis();
        new ExecutorPOSTPAR().execute();
    }

    /**
     * POST sends the JSON object as the body. GET goes through ExecutorGET, which reads only
     * parameters, so with parameters null it requests the bare URL and the JSON object is not
     * sent.
     */
    JSONReader(int method, String url, JSONObject request, OnCompleteListener onCompleteListener) {
        this.url = url;
        if (Constants.isDemo) {
            this.url = this.url.replace("https://www.service.example/", "http://dev.service.example/");
        }
        this.request = request;
        this.parameters = null;
        this.onCompleteListener = onCompleteListener;
        this.startTime = System.currentTimeMillis();
        switch (method) {
            case GET:
                new ExecutorGET().execute();
                break;
            case POST:
                new ExecutorPOSTJSON().execute();
                break;
        }
    }

    /**
     * GET sends only the parameters, as a query string; POST sends only the JSON object as the
     * body, because ExecutorPOSTJSON does not read parameters.
     */
    JSONReader(int method, String url, ArrayList<Pair<String, String>> parameters, JSONObject request, OnCompleteListener onCompleteListener) {
        this.url = url;
        if (Constants.isDemo) {
            this.url = this.url.replace("https://www.service.example/", "http://dev.service.example/");
        }
        this.request = request;
        this.onCompleteListener = onCompleteListener;
        this.parameters = parameters;
        this.startTime = System.currentTimeMillis();
        switch (method) {
            case GET:
                new ExecutorGET().execute();
                break;
            case POST:
                new ExecutorPOSTJSON().execute();
                break;
        }
    }

    /**
     * Packs the response into an intermediate object of the form {status, body} for onPostExecute.
     * Any successful (2xx) response is recorded as 200, so a 204 becomes status 200. Reading the
     * body can throw an IOException, which is not caught here and reaches the catch in
     * doInBackground.
     */
    private JSONObject onResult(Response response) throws Exception {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            Log.d(appendToLog() + "execution time:" + (System.currentTimeMillis() - startTime));
            if (response.isSuccessful()) {
                jsonObject.put("status", 200);
                jsonObject.put("body", response.body().string());
            } else {
                Log.d(appendToLog() + "error code: " + response.code());
                jsonObject.put("status", response.code());
                // The body defaults to an empty string so the key is present even when the error
                // response has no body.
                jsonObject.put("body", "");
                if (response.body() != null) {
                    String error = response.body().string();
                    jsonObject.put("body", error);
                    Log.d(appendToLog() + "error body: " + error);
                }
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
            // A null return makes onPostExecute report failure with an empty object.
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Tag of the form "[hex] " built from this instance's hash code, so log lines from one request
     * can be matched across the background and main threads.
     */
    private String appendToLog() {
        return "[" + Integer.toHexString(JSONReader.this.hashCode()) + "] ";
    }

    /**
     * Runs on the main thread through each executor's onPostExecute and makes exactly one listener
     * call per result. Success is reported only when status is 200 and the body parses as a JSON
     * object. A non-200 status with a parsable body passes that body with false, and every other
     * case passes a new empty object with false.
     */
    private void onPostExecute(JSONObject result) {
        if (result != null) {
            Log.d(appendToLog() + "response:" + result);
            try {
                // An empty object from a caught exception in doInBackground has no status key, so
                // optInt returns -1 and the request counts as failed.
                if (result.optInt("status", -1) == -1) {
                    Log.d("error");
                    onCompleteListener.onComplete(new JSONObject(), false);
                } else {
                    if (result.getInt("status") == HttpURLConnection.HTTP_OK) {
                        String body = result.getString("body");
                        JSONObject bodyJson = null;
                        try {
                            // A body that is not a JSON object, such as the array "[1,2]" or an
                            // empty string, throws here and leaves bodyJson null.
                            bodyJson = new JSONObject(body);
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                        if (bodyJson == null) {
                            onCompleteListener.onComplete(new JSONObject(), false);
                        } else {
                            onCompleteListener.onComplete(bodyJson, true);
                        }
                    } else {
                        String body = result.getString("body");
                        JSONObject bodyJson = null;
                        try {
                            // Error bodies are parsed too, so error details the server sends reach
                            // the listener together with the flag false.
                            bodyJson = new JSONObject(body);
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                        if (bodyJson == null) {
                            onCompleteListener.onComplete(new JSONObject(), false);
                        } else {
                            onCompleteListener.onComplete(bodyJson, false);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.printStackTrace(e);
                onCompleteListener.onComplete(new JSONObject(), false);
            }
        } else {
            onCompleteListener.onComplete(new JSONObject(), false);
        }
    }

    /**
     * Builds a query string from the parameters and sends a GET.
     */
    private class ExecutorGET extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                String paramsUrl = "";
                // Keys and values go into the URL form-encoded and in list order; e.g. [(a,1),(b,2)]
                // gives "?a=1&b=2" and [(q,"a&b c")] gives "?q=a%26b+c".
                if (parameters != null && parameters.size() != 0) {
                    StringBuilder paramsBuilder = new StringBuilder();
                    // The logged copy is not encoded; [(a,1),(b,2)] logs as "{ a=1, b=2,}".
                    paramsBuilder.append("{");
                    for (int i = 0; i < parameters.size(); i++) {
                        Pair<String, String> nvp = parameters.get(i);
                        if (i == 0) {
                            paramsUrl = paramsUrl + "?" + URLEncoder.encode(nvp.first, "UTF-8") + "=" + URLEncoder.encode(nvp.second, "UTF-8");
                        } else {
                            paramsUrl = paramsUrl + "&" + URLEncoder.encode(nvp.first, "UTF-8") + "=" + URLEncoder.encode(nvp.second, "UTF-8");
                        }
                        paramsBuilder.append(" ").append(nvp.first).append("=").append(nvp.second).append(",");
                    }
                    paramsBuilder.append("}");
                    Log.d(appendToLog() + "parameters: " + paramsBuilder);
                }
                Log.d(appendToLog() + "request started on: " + url + paramsUrl);
                // paramsUrl is appended as it is, so with no parameters the URL is used unchanged.
                Request.Builder requestBuilder = new Request.Builder().url(url + paramsUrl);
                Request request = requestBuilder.get().build();
                // execute() blocks until the response arrives, which is why it runs inside
                // doInBackground and not on the main thread.
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                jsonObject = onResult(response);
            } catch (Exception e) {
                Log.printStackTrace(e);
                // Any failure, such as a network IOException, becomes an empty object, which
                // onPostExecute reports as a failure.
                jsonObject = new JSONObject();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            JSONReader.this.onPostExecute(result);
        }
    }

    /**
     * Sends the parameters as a form-encoded POST body; FormBody does the encoding, unlike the
     * query-string executors.
     */
    private class ExecutorPOST extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                Log.d(appendToLog() + "request started on: " + JSONReader.this.url);
                FormBody.Builder builder = new FormBody.Builder();
                if (parameters != null && parameters.size() != 0) {
                    StringBuilder paramsBuilder = new StringBuilder();
                    paramsBuilder.append("{");
                    for (Pair<String, String> nvp : parameters) {
                        builder.add(nvp.first, nvp.second);
                        paramsBuilder.append(" ").append(nvp.first).append("=").append(nvp.second).append(",");
                    }
                    paramsBuilder.append("}");
                    Log.d(appendToLog() + "params: " + paramsBuilder);
                }
                // With no parameters the form body is empty but the request is still a POST.
                RequestBody body = builder.build();
                Request.Builder requestBuilder = new Request.Builder().url(JSONReader.this.url);
                Request request = requestBuilder.post(body).build();
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                jsonObject = onResult(response);
            } catch (Exception e) {
                Log.printStackTrace(e);
                jsonObject = new JSONObject();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            JSONReader.this.onPostExecute(result);
        }
    }

    /**
     * POSTs with the parameters in the query string, built the same way as in ExecutorGET.
     */
    private class ExecutorPOSTPAR extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                String paramsUrl = "";
                if (parameters != null && parameters.size() != 0) {
                    StringBuilder paramsBuilder = new StringBuilder();
                    paramsBuilder.append("{");
                    for (int i = 0; i < parameters.size(); i++) {
                        Pair<String, String> nvp = parameters.get(i);
                        if (i == 0) {
                            paramsUrl = paramsUrl + "?" + URLEncoder.encode(nvp.first, "UTF-8") + "=" + URLEncoder.encode(nvp.second, "UTF-8");
                        } else {
                            paramsUrl = paramsUrl + "&" + URLEncoder.encode(nvp.first, "UTF-8") + "=" + URLEncoder.encode(nvp.second, "UTF-8");
                        }
                        paramsBuilder.append(" ").append(nvp.first).append("=").append(nvp.second).append(",");
                    }
                    paramsBuilder.append("}");
                    Log.d(appendToLog() + "parameters: " + paramsBuilder);
                }
                Log.d(appendToLog() + "request started on: " + JSONReader.this.url + paramsUrl);
                Request.Builder requestBuilder = new Request.Builder().url(JSONReader.this.url + paramsUrl);
                // OkHttp requires a body for POST, so an empty body with the JSON content type is
                // sent.
                RequestBody body = RequestBody.create(JSON, "");
                Request request = requestBuilder.post(body).build();
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                jsonObject = onResult(response);
            } catch (Exception e) {
                Log.printStackTrace(e);
                jsonObject = new JSONObject();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            JSONReader.this.onPostExecute(result);
        }
    }

    /**
     * Sends the string form of the JSON object as the POST body.
     */
    private class ExecutorPOSTJSON extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                Log.d(appendToLog() + "request started on: " + JSONReader.this.url);
                RequestBody body;
                if (JSONReader.this.request != null) {
                    Log.d("request params: " + JSONReader.this.request.toString());
                    body = RequestBody.create(JSON, JSONReader.this.request.toString());
                } else {
                    // Without a JSON object an empty body is still needed, because a POST in
                    // OkHttp must have one.
                    body = RequestBody.create(JSON, "");
                }
                Request.Builder requestBuilder = new Request.Builder().url(JSONReader.this.url);
                Request request = requestBuilder.post(body).build();
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                jsonObject = onResult(response);
            } catch (Exception e) {
                Log.printStackTrace(e);
                // Same fallback as the other executors: the empty object reaches the listener as a
                // failure.
                jsonObject = new JSONObject();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            JSONReader.this.onPostExecute(result);
        }
    }
}
