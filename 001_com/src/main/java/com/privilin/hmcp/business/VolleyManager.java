/*
 * A Volley queue built from the application context carries every post, and each request is tagged
 * so a single call can cancel them all. A PostRequest sends the JSON body, parses the reply on
 * Volley's network thread into the class asked for, and hands it to the listener. Failures go to
 * the same listener with a mapped code and the error's text.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.privilin.hmcp.beans.BaseResult;
import com.privilin.hmcp.beans.PostJson;
import com.privilin.hmcp.listeners.OnVolleyListener;
import com.privilin.hmcp.utils.LogUtils;

import java.nio.charset.StandardCharsets;

/**
 * Posts a PostJson as JSON to the URL last set and parses the answer into the class asked for.
 * Errors: -1000 the answer could not be parsed, -1002 no network or connection, -1003 timeout,
 * -1004 any other failure. setIsStop(true) cancels the requests still pending.
 */
public class VolleyManager implements IVolley {

    /**
     * The tag set on every request; cancelAll with it drops requests still queued or in flight,
     * and their listeners then get no callback.
     */
    private static final String TAG = "VolleyManager";
    /**
     * A per-request timeout of 10 s; since retries are set to zero, a slow server gives a
     * TimeoutError, and so code -1003, after a single try.
     */
    private static final int TIMEOUT_MS = 10000;
    private final RequestQueue mQueue;
    /**
     * Read when each request is built, so setURL must come before postRequest; a later change
     * affects only later posts.
     */
    private String mUrl;

    public VolleyManager(Context context) {
        // Using the application context keeps the queue from holding on to an Activity.
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    @Override
    public void setURL(String url) {
        mUrl = url;
    }

    @Override
    public void setIsStop(boolean isStop) {
        // false does nothing: cancelling is one-way for the requests present, and later posts
        // still go through.
        if (isStop) {
            mQueue.cancelAll(TAG);
        }
    }

    @Override
    public void postRequest(PostJson postJson, Class<? extends BaseResult> resultClass, final OnVolleyListener listener) {
        // A null request is logged and dropped without calling the listener.
        if (postJson == null) {
            LogUtils.e(TAG, "postRequest: no request to send");
            return;
        }
        PostRequest request = new PostRequest(mUrl, JSON.toJSONString(postJson), resultClass, listener);
        request.setTag(TAG);
        // Zero retries means one try only; the backoff multiplier would matter only on a retry.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    @Override
    public void clear() {
        // Cancels first, then stops the queue's dispatchers; requests added after stop are not
        // processed unless the queue is started again.
        mQueue.cancelAll(TAG);
        mQueue.stop();
    }

    private static class PostRequest extends Request<BaseResult> {
        private final String mBody;
        private final Class<? extends BaseResult> mResultClass;
        private final OnVolleyListener mListener;

        PostRequest(String url, String body, Class<? extends BaseResult> resultClass, final OnVolleyListener listener) {
            // The error listener goes to Volley's base class; with the queue from
            // Volley.newRequestQueue it runs on the main thread and maps the error through
            // errorCode.
            super(Method.POST, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The message is the error's toString, for example
                    // "com.android.volley.TimeoutError".
                    listener.onError(errorCode(error), String.valueOf(error));
                }
            });
            mBody = body;
            mResultClass = resultClass;
            mListener = listener;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // The UTF-8 bytes of the JSON built in postRequest, matching the charset named in
            // getBodyContentType.
            return mBody.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected Response<BaseResult> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = new String(response.data, StandardCharsets.UTF_8);
                return Response.success((BaseResult) JSON.parseObject(text, mResultClass),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(BaseResult result) {
            mListener.onSuccess(result);
        }

        /**
         * The checks run in order. Since NoConnectionError is a kind of NetworkError, a plain
         * NetworkError falls through to -1004, and so does a 500 reply, which Volley reports as
         * ServerError.
         */
        private static int errorCode(VolleyError error) {
            if (error instanceof ParseError) {
                return -1000;
            } else if (error instanceof NoConnectionError) {
                return -1002;
            } else if (error instanceof TimeoutError) {
                return -1003;
            }
            return -1004;
        }
    }
}
