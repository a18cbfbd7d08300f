package com.dravatix.library.networkmanager;

import com.dravatix.library.DEFINE;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Talks to the app's API server: XML requests are POSTed, files are fetched with GET.
 */
public class RequestSender {

    private static final RequestConfig CONFIG = RequestConfig.custom()
            .setConnectTimeout(DEFINE.REQUEST_TIMEOUT)
            .setConnectionRequestTimeout(DEFINE.REQUEST_TIMEOUT)
            .setSocketTimeout(DEFINE.REQUEST_TIMEOUT)
            .build();

    /**
     * One client for the app, shared by every sender, with room for the screens' parallel cover
     * and content fetches. Plain http only: the server urls are http, and the Android class path
     * carries an older org.apache.http.conn.ssl that HttpClient's own TLS factory cannot start with.
     */
    private static final CloseableHttpClient client;

    static {
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        connections.setDefaultMaxPerRoute(16);
        connections.setMaxTotal(32);
        client = HttpClients.custom().setConnectionManager(connections).setDefaultRequestConfig(CONFIG).build();
    }

    /** POSTs the request to DEF_REQUEST_URL; the answer's body, or null when it failed. */
    public InputStream sendRequest(String xml) {
        return post(DEFINE.DEF_REQUEST_URL, xml);
    }

    /** POSTs the request to DEF_LOGIN_REQUEST_URL; the answer's body, or null when it failed. */
    public InputStream sendLoginRequest(String xml) {
        return post(DEFINE.DEF_LOGIN_REQUEST_URL, xml);
    }

    /** GETs a file; the caller reads the entity's content. */
    public HttpResponse sendRequestForDataReceive(String url) throws IOException {
        HttpResponse response = client.execute(new HttpGet(url));
        if (response.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
        }
        return response;
    }

    private InputStream post(String url, String xml) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(xml, ContentType.create("text/xml", "UTF-8")));
        try (CloseableHttpResponse response = client.execute(post)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } catch (IOException e) {
            return null;
        }
    }
}
