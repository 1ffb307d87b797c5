/*
 * Collects fixed device and app values through a Builder and copies them once into a map that
 * keeps insertion order. toQueryParameterMap merges them with a per-request time and advertising
 * id. Each Builder setter maps to one short query key, for example channel to "chn". Calling a
 * setter again replaces the earlier value but keeps its position in the order.
 */
package com.xd.intl.common.net.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device and app values every SDK request carries as query parameters. Built once; the
 * timestamp and the advertising id are read per request.
 */
public class ArgumentsLoader {
    private final ArgumentsMethod argumentsMethod;
    private final Map<String, String> fixed;

    private ArgumentsLoader(Builder builder) {
        this.argumentsMethod = builder.argumentsMethod;
        // Copied, so Builder calls made after build do not change a loader that is already built.
        this.fixed = new LinkedHashMap<>(builder.values);
    }

    /**
     * The common parameters for a request made at timestamp (milliseconds; sent in seconds).
     * Empty values are left out.
     */
    public Map<String, String> toQueryParameterMap(long timestamp) {
        Map<String, String> map = new LinkedHashMap<>();
        // The time comes first and is sent in whole seconds, so 12345678 ms becomes "12345".
        map.put("time", String.valueOf(timestamp / 1000L));
        for (Map.Entry<String, String> entry : fixed.entrySet()) {
            // Null or empty fixed values are skipped, so a setter given "" or null sends no key at
            // all.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // argumentsMethod is optional, and without it no "adId" is sent. Its getTimestamp is not
        // used here, because the caller passes the time in.
        if (argumentsMethod != null) {
            // Read on every call, so an advertising id that becomes known after build is still
            // picked up.
            String adsId = argumentsMethod.getGoogleAdsId();
            if (adsId != null && !adsId.isEmpty()) {
                map.put("adId", adsId);
            }
        }
        return map;
    }

    public interface ArgumentsMethod {
        long getTimestamp();

        String getGoogleAdsId();
    }

    public static class Builder {
        private ArgumentsMethod argumentsMethod;
        private final Map<String, String> values = new LinkedHashMap<>();

        public Builder argumentsMethod(ArgumentsMethod argumentsMethod) {
            this.argumentsMethod = argumentsMethod;
            return this;
        }

        /**
         * Private, so every key goes through one of the named setters below and the set of keys is
         * fixed by this class.
         */
        private Builder put(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder channel(String channel) {
            return put("chn", channel);
        }

        public Builder appVersionNum(int versionCode) {
            // The version code is stored as decimal text, so 42 becomes "42". Since it is never
            // empty, it is always sent once this setter is called.
            return put("appVerCode", String.valueOf(versionCode));
        }

        public Builder appVersionName(String versionName) {
            return put("appVer", versionName);
        }

        public Builder location(String location) {
            return put("loc", location);
        }

        public Builder did(String did) {
            return put("did", did);
        }

        public Builder setOrigDid(String origDid) {
            return put("origDid", origDid);
        }

        public Builder androidId(String androidId) {
            return put("androidId", androidId);
        }

        public Builder resolution(String resolution) {
            return put("res", resolution);
        }

        public Builder cpu(String cpu) {
            return put("cpu", cpu);
        }

        public Builder memory(String memory) {
            return put("mem", memory);
        }

        public Builder platform(String platform) {
            return put("pt", platform);
        }

        public Builder osVersion(String osVersion) {
            return put("osVer", osVersion);
        }

        public Builder brand(String brand) {
            return put("brand", brand);
        }

        public Builder model(String model) {
            return put("model", model);
        }

        public Builder packageName(String packageName) {
            return put("pkgName", packageName);
        }

        public Builder packageSignature(String signature) {
            return put("pkgSign", signature);
        }

        public Builder setMnn(String carrier) {
            return put("mnn", carrier);
        }

        public Builder setMccNc(String mccMnc) {
            return put("mccNc", mccMnc);
        }

        public ArgumentsLoader build() {
            return new ArgumentsLoader(this);
        }
    }
}
