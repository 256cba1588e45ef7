package com.syletia.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PNRequestTest {
    private static JSONObject json(Object value) {
        return JSON.parseObject(JSON.toJSONString(value));
    }

    @Test
    void serialisesByGetterNamesWithDefaults() {
        JSONObject plain = json(new PNRequest().setAppId("app").setMessage("hi"));
        assertEquals(Set.of("appId", "message", "targetPlateform", "productOnly", "extras"), plain.keySet());
        assertEquals("ALL", plain.getString("targetPlateform"));
        assertEquals(true, plain.getBoolean("productOnly"));

        JSONObject full = json(new PNRequest().setReceiver(PNRequest.tag("t")).addExtra("k", "1")
                .addExtras(Map.of("k", "2", "j", "3")));
        assertEquals(Map.of("k", "2", "j", "3"), full.getJSONObject("extras"));
        assertEquals(json(Map.of("type", "TAG", "values", List.of("t"))), full.getJSONObject("receiver"));
    }

    @Test
    void audienceFactoriesGiveTypeAndValuesInOrder() {
        List<String> values = List.of("b", "a", "b");
        Map<PNRequest.Receiver, String> types = Map.of(
                PNRequest.tag("b", "a", "b"), "TAG", PNRequest.tag(values), "TAG",
                PNRequest.tag_and("b", "a", "b"), "TAG_AND", PNRequest.tag_and(values), "TAG_AND",
                PNRequest.alias("b", "a", "b"), "ALIAS", PNRequest.alias(values), "ALIAS");
        types.forEach((receiver, type) -> assertEquals(
                "{\"type\":\"" + type + "\",\"values\":[\"b\",\"a\",\"b\"]}", JSON.toJSONString(receiver)));
        assertEquals("{\"type\":\"ALL\",\"values\":[]}", JSON.toJSONString(PNRequest.all()));
    }
}
