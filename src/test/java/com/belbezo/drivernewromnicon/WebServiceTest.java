package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertArrayEquals;

import android.util.Pair;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import server.DispatchServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends AppRun {

    static String[] post(String url) throws Exception {
        CompletableFuture<String[]> answer = new CompletableFuture<>();
        new MyWebService() {
            @Override
            protected void MyPostExecute(String[] result) {
                answer.complete(result);
            }
        }.execute(url, "tag", Collections.singletonList(new Pair<>("action", "register")), context());
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void answersErrorOnAFailedOrRefusedPost() throws Exception {
        assertArrayEquals(new String[]{"tag", "error"}, post("http://127.0.0.1:" + DispatchServer.PORT + "/missing"));
        server.stop();
        assertArrayEquals(new String[]{"tag", "error"}, post(context().getString(R.string.WEB_URL1)));
    }
}
