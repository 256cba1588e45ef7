package com.syletia.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs against the broker and the stand-in message server that stubs/start.sh starts. */
class MessageClientTest {
    private static final String SMS_QUEUE = "local.消息平台_短信发送";
    private static final String PUSH_QUEUE = "local.消息平台_消息推送";

    interface Job {
        void run() throws Exception;
    }

    /** Drains the queue, runs the job and returns the one message it left there. */
    private static Object publishedBy(String queue, Job job) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();
            channel.queueDeclare(queue, true, false, false, null);
            channel.queuePurge(queue);
            job.run();
            GetResponse message = channel.basicGet(queue, true);
            assertNull(channel.basicGet(queue, true));
            return JSON.parse(new String(message.getBody(), StandardCharsets.UTF_8));
        } finally {
            connection.close();
        }
    }

    private static PNRequest push() {
        return new PNRequest().setAppId("app").setMessage("消息 & more")
                .setReceiver(PNRequest.alias("u1", "u2")).addExtra("k", "v");
    }

    @Test
    void sendSmsReturnsTheServersAnswer() throws Exception {
        assertEquals("OK SMS to 13800000001,13800000002 from APP sign []: a b&c=你好",
                MessageClient.sendSms("a b&c=你好", List.of("13800000001", "13800000002"), "APP"));
    }

    @Test
    void pushMessageSendsTheRequestAsJson() throws Exception {
        assertEquals("OK PUSH " + JSON.toJSONString(push()) + "\n", MessageClient.pushMessage(push()));
    }

    @Test
    void sendSmsByMqQueuesTheSms() throws Exception {
        Object sms = publishedBy(SMS_QUEUE, () -> MessageClient.sendSmsByMq("你好", List.of("1", "2"), "APP"));
        assertEquals(JSON.toJSON(Map.of("content", "你好", "receiver", List.of("1", "2"),
                "appInfo", Map.of("appCode", "APP"))), sms);
    }

    @Test
    void sendSmsByMqThrowsWhenTheBrokerIsUnreachable() throws Exception {
        Field host = MessageClient.class.getDeclaredField("MQ_SERVER_URL");
        host.setAccessible(true);
        Object broker = host.get(null);
        host.set(null, "mq.unreachable.invalid");
        try {
            assertThrows(IOException.class, () -> MessageClient.sendSmsByMq("你好", List.of("1"), "APP"));
        } finally {
            host.set(null, broker);
        }
    }

    @Test
    void pushMessageByMqQueuesTheRequest() throws Exception {
        assertEquals(JSON.parse(JSON.toJSONString(push())), publishedBy(PUSH_QUEUE, () -> MessageClient.pushMessageByMq(push())));
    }

    @Test
    void mainSendsTheSampleSmsBothWays() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        Map<?, ?> sms;
        try {
            sms = (Map<?, ?>) publishedBy(SMS_QUEUE, () -> MessageClient.main(new String[0]));
        } finally {
            System.setOut(out);
        }
        String content = (String) sms.get("content");
        assertTrue(content.startsWith("尊敬的王明"));
        assertEquals(List.of("13800000000"), sms.get("receiver"));
        assertEquals("OK SMS to 13800000000 from YOUR_APP_CODE sign []: " + content,
                printed.toString(StandardCharsets.UTF_8).trim());
    }
}
