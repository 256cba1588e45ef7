/*
 * Describes one push notification: the app, the audience, the message, alert text, the target
 * platform and string extras. Setters return this so calls can be chained. The static factories
 * build a Receiver with an audience type and its target values. Defaults are platform ALL,
 * productOnly true and an empty, mutable extras map.
 */
package com.syletia.sms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PNRequest {
    public enum AudienceType {
        ALL, TAG, TAG_AND, ALIAS
    }

    public enum TargetPlatform {
        ALL, IOS, ANDROID
    }

    private String appId;

    private Receiver receiver;

    private String message;

    /**
     * The field, getter and setter share this spelling, and the JSON key comes from the getter.
     */
    private TargetPlatform plateform = TargetPlatform.ALL;

    private boolean productOnly = true;

    private String alert;

    /**
     * addExtra replaces the value of an existing key. getExtras returns this map itself, so
     * changes made through it show up in the request.
     */
    private Map<String, String> extras = new HashMap<>();

    public PNRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public PNRequest setReceiver(Receiver audience) {
        this.receiver = audience;
        return this;
    }

    public PNRequest setMessage(String message) {
        this.message = message;
        return this;
    }

    public PNRequest setTargetPlateform(TargetPlatform plateform) {
        this.plateform = plateform;
        return this;
    }

    public PNRequest setProductOnly(boolean product) {
        this.productOnly = product;
        return this;
    }

    public PNRequest addExtra(String key, String value) {
        extras.put(key, value);
        return this;
    }

    /**
     * Copies every entry in, overwriting equal keys, and a null map throws NullPointerException.
     */
    public PNRequest addExtras(Map<String, String> extras) {
        this.extras.putAll(extras);
        return this;
    }

    public String getAlert() {
        return alert;
    }

    public PNRequest setAlert(String alert) {
        this.alert = alert;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    public TargetPlatform getTargetPlateform() {
        return plateform;
    }

    public boolean getProductOnly() {
        return productOnly;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * An ALL receiver carries an empty values list.
     */
    public static final Receiver all() {
        return new Receiver(AudienceType.ALL);
    }

    /**
     * Called with no arguments, this gives a TAG receiver with no values. The elements are copied,
     * so later changes to the array do not reach the receiver.
     */
    public static final Receiver tag(String... vals) {
        return new Receiver(AudienceType.TAG).addAll(Arrays.asList(vals));
    }

    public static final Receiver tag(Collection<String> vals) {
        return new Receiver(AudienceType.TAG).addList(vals);
    }

    public static final Receiver tag_and(String... vals) {
        return new Receiver(AudienceType.TAG_AND).addAll(Arrays.asList(vals));
    }

    public static final Receiver tag_and(Collection<String> vals) {
        return new Receiver(AudienceType.TAG_AND).addList(vals);
    }

    public static final Receiver alias(String... vals) {
        return new Receiver(AudienceType.ALIAS).addAll(Arrays.asList(vals));
    }

    public static final Receiver alias(Collection<String> vals) {
        return new Receiver(AudienceType.ALIAS).addList(vals);
    }

    public static class Receiver {
        private AudienceType type;

        private List<String> values;

        /**
         * The constructor and adders are package-private, so code outside this package gets
         * receivers only from the factories, though setType can still change the type later.
         */
        Receiver(AudienceType type) {
            this.type = type;
            this.values = new ArrayList<>();
        }

        Receiver add(String val) {
            values.add(val);
            return this;
        }

        /**
         * Does the same as addList, which only widens the parameter to any Collection.
         */
        Receiver addAll(List<String> vals) {
            values.addAll(vals);
            return this;
        }

        Receiver addList(Collection<String> vals) {
            values.addAll(vals);
            return this;
        }

        public void setType(AudienceType type) {
            this.type = type;
        }

        public AudienceType getType() {
            return type;
        }

        /**
         * This returns the live list, not a copy.
         */
        public List<String> getValues() {
            return values;
        }
    }
}
