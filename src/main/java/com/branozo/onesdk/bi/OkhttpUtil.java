/*
 * Holds one shared OkHttpClient limited to HTTP/1.1 with 5-second timeouts; init must run before
 * get or post, which enqueue requests asynchronously. post sends a JSON body with a Candy-Client
 * header built from channel, version, device and locale values. OkHttpCallBack routes 2xx
 * responses to onSuccess with the trimmed body and everything else to onFailure, so subclasses
 * handle transport and HTTP errors in one place.
 */
package com.branozo.onesdk.bi;

import android.os.Build;
import android.util.Log;

import com.branozo.onesdk.Platform;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpUtil {

    private final static String TAG = "OkhttpUtil";
    private static OkHttpClient mOkHttpClient;

    /**
     * 初始化
     */
    public static void init() {
        // The null check makes repeated init calls reuse the first client.
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient().newBuilder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000, TimeUnit.MILLISECONDS)
                    .build();
        }
    }


    public static abstract class OkHttpCallBack implements Callback {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String callResponse = "onResponse:" + call.toString() + "\r\n"
                    + "//response:" + response.toString() + "\r\n"
                    + "response.headers:" + response.headers() + "\r\n"
                    + "response.message:" + response.message();
            Log.d(TAG, callResponse);

            // string() reads and closes the body, so it is read once here and passed on.
            String body = response.body().string().trim();
            Log.d(TAG, "//body::" + body);

            // isSuccessful means a 200–299 code; otherwise the body text becomes the IOException
            // message.
            if (response.isSuccessful()) {
                //成功返回结果
                onSuccess(call, body);
            } else {
                onFailure(call, new IOException(body));
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            final String errLog = "onFailure:" + call.toString() + "//" + e.toString();
            Log.d(TAG, errLog);
        }


        /**
         * @param body 请求返回的字符串
         */
        public abstract void onSuccess(Call call, String body);
    }


    public static void get(String url, OkHttpCallBack callback) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // enqueue returns at once; the callback runs later on an OkHttp worker thread.
            mOkHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            // Exceptions while building the request, such as an invalid URL, are only printed, and
            // the callback is never called.
            e.printStackTrace();
        }
    }

    public static void post(String url, String requestBody, OkHttpCallBack callBack) {
        try {
            MediaType JSON = MediaType.parse("application/json;charset=utf-8");
            Log.d(TAG, "requestBody:" + requestBody);
            RequestBody body = RequestBody.create(JSON, String.valueOf(requestBody));
            Request.Builder builder = new Request.Builder();
            builder.header("Content-Type", "application/json");
            builder.header("Accept", "application/json");

            Integer platform = Platform.GetChannel(); // 渠道
            String gameVersion = Platform.getVersionName(); // 游戏版本号
            String systemVersion = Platform.getOSVersion();
            String countryCode = Platform.getCountry();
            String mcc = Platform.getMCC();
            String mnc = Platform.getMNC();
            // The codes are concatenated, e.g. "310" and "260" give "310260".
            String network = mcc + mnc;
            String language = Platform.getLanguage();
            // With channel 60 this yields game(chocolate#C60#<version>#abroad); a null channel
            // prints as "null".
            String candyClient = String.format("ver(1.0);game(chocolate#C%s#%s#%s);device(%s#%s#%s#%s);system(%s#%s#%s)",
                    platform, gameVersion, "abroad", "Android", Build.MODEL, "stock", systemVersion,
                    countryCode, network, language);
            Log.d(TAG, "candy-client:" + candyClient);
            builder.header("Candy-Client", candyClient);

            Request request = builder.post(body).url(url).build();
            mOkHttpClient.newCall(request).enqueue(callBack);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
