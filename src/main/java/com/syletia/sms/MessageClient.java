/*
 * Sends SMS and push notifications to a message server, either directly over HTTP or by publishing
 * JSON to a RabbitMQ queue. Server URLs and the broker host come from system properties with
 * built-in defaults. sendSms builds a query string by hand and POSTs it with HttpURLConnection.
 * pushMessage serializes a PNRequest with fastjson and posts it as one form field. The two MQ
 * variants build the same kind of JSON and pass it to mqSent, which opens a new broker connection
 * for each message, publishes once and closes it.
 */
package com.syletia.sms;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MessageClient {
    /**
     * These are read once, when the class loads, so setting the properties later has no effect.
     * The SMS URL ends in "?" because sendSms appends its parameters straight after it.
     */
    private static String SMS_SERVER_URL = System.getProperty("sms.server.url", "http://pn.msgplatform.example:8080/message-server/sendSms.action?");
    private static String PUSH_SERVER_URL = System.getProperty("push.server.url", "http://pn.msgplatform.example:8080/message-server/pushMessage.action");
    private static String MQ_SERVER_URL = System.getProperty("mq.server.url", "mq.msgplatform.example");
    //队列名称
    private static String SMS_QUEUE_NAME = "local.消息平台_短信发送";
    private static String MESSAGE_PUSH_QUEUE_NAME = "local.消息平台_消息推送";
    //路由key
    private static String MESSAGE_PUSH_ROUTING_KEY = "";
    private static String SMS_ROUTING_KEY = "";
    //服务器账号信息
    private static String USER_NAME = "exchange";
    private static String PASS_WORD = "PASSWORD_PLACEHOLDER";

    /**
     * For receivers ["a","b"] the query gets &message.receiver[0]=a&message.receiver[1]=b. Only
     * the first line of the response body is returned, or null if the body is empty.
     */
    public static String sendSms(String message, List<String> receivers, String systemCode) throws IOException {
        StringBuffer sb = new StringBuffer(SMS_SERVER_URL);
        // Content is URL-encoded twice, so a space becomes "+" and then "%2B", and the server must
        // decode it twice.
        sb.append("message.content=" + URLEncoder.encode(URLEncoder.encode(message,"UTF-8"),"UTF-8"));
        sb.append("&message.sign="+ URLEncoder.encode(URLEncoder.encode("","UTF-8"),"UTF-8"));
        // Receivers are sent as message.receiver[0], message.receiver[1], and so on, each encoded
        // once. An empty list sends no receiver parameter, and a null list throws.
        for (int i = 0; i < receivers.size(); i++) {
            sb.append("&message.receiver[" + i + "]=" + URLEncoder.encode(receivers.get(i), "UTF-8"));
        }
        sb.append("&message.appInfo.appCode=" + URLEncoder.encode(systemCode, "UTF-8"));

        // All parameters travel in the URL query even though the method is POST, and no request
        // body is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
        connection.setRequestMethod("POST");
        // HttpURLConnection throws IOException from getInputStream on an error status, so callers
        // see failures as exceptions, not as a returned string.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            return in.readLine();
        }
    }

    /**
     * The JSON shape is {content, receiver, appInfo:{appCode}}. Broker errors are thrown.
     */
    public static void sendSmsByMq(String message, List<String> receivers, String systemCode) throws IOException {
        // The receiver list becomes a JSON array, and a null systemCode is sent as appCode with no
        // value.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("content", message);
        map.put("receiver", receivers);
        Map<String, String> appInfo = new HashMap<String, String>();
        appInfo.put("appCode", systemCode);
        map.put("appInfo", appInfo);
        String messageJson = JSON.toJSONString(map);
        if (messageJson != null) {
            mqSent(SMS_QUEUE_NAME,messageJson);
        }
    }


    public static String pushMessage(PNRequest push) throws IOException {
        // A new client is made for each call and closed in finally with the response, so no
        // connections are reused between calls.
        CloseableHttpClient client = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        HttpPost post = new HttpPost(PUSH_SERVER_URL);
        List<NameValuePair> nvps = new ArrayList<>();
        // fastjson serializes through the getters, so the JSON keys follow getter names, such as
        // targetPlateform and productOnly.
        String jsonString = JSON.toJSONString(push);
        nvps.add(new BasicNameValuePair("pushString", jsonString));
        post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        try {
            response = client.execute(post);
            // The whole response body is returned as a string.
            return EntityUtils.toString(response.getEntity());
        } finally {
            if (response != null) {
                response.close();
            }
            client.close();
        }
    }

    /**
     * Builds the same JSON as pushMessage, but queues it instead of posting it.
     */
    public static void pushMessageByMq(PNRequest request) throws IOException {
        String messageJson = JSON.toJSONString(request);
        if (messageJson != null) {
            mqSent(MESSAGE_PUSH_QUEUE_NAME,messageJson);
        }

    }

    /**
     * Each call opens and closes its own connection and channel, so this is costly in a loop but
     * shares no broker state between calls.
     */
    private static void mqSent(String queueName,String message) throws IOException {

        /**
         * step 1: ConnectionFactory
         */
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(MQ_SERVER_URL);
        factory.setUsername(USER_NAME);
        factory.setPassword(PASS_WORD);
        Connection connection = null;
        Channel channel = null;
        try {
            /**step 2 : Create connection and channel*/
            connection = factory.newConnection();
            channel = connection.createChannel();
            // The queue is declared durable, non-exclusive and not auto-deleted. Declaring it
            // again with the same arguments has no effect, but a queue that already exists with
            // other arguments makes the broker reject the declare.
            channel.queueDeclare(queueName, true, false, false, null);
            // The default exchange "" routes by queue name. The null properties mean no persistent
            // delivery mode is set.
            channel.basicPublish("", queueName, null, message.getBytes("UTF-8"));
        } finally {
            try {
                // The channel is closed before its connection, which owns it.
                if (channel != null) {
                    channel.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Sends one sample message by HTTP, prints the reply, then sends it again through the queue.
     */
    public static void main(String[] args) throws IOException {
        String message = "尊敬的王明，您本次申请的示例电子商务平台“账号资料修改”已通过审核。欢迎您继续使用本平台。";
        List<String> tels = new ArrayList<>();
        tels.add("13800000000");
        String systemCode = "YOUR_APP_CODE";
        System.out.println(sendSms(message, tels, systemCode));
        sendSmsByMq(message, tels, systemCode);
    }
}
