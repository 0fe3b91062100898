// Stand-in for the app's servers: what the stand-in remembers (users, tokens, codes, claimed
// coupons, uploaded records, portraits, activations, orders), in memory and optionally in a file.
package com.elrotro.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Public fields so fastjson can write and read the whole state when a file is given
 * (system property {@code standin.state}). All access goes through the server's lock.
 */
public class StandInState {
    public long nextUid = 100001;
    public long nextOrder = 1;
    /** uid -> user */
    public Map<String, User> users = new LinkedHashMap<String, User>();
    /** token -> uid; one live token per user, a new login replaces the old one */
    public Map<String, String> tokens = new LinkedHashMap<String, String>();
    /** token -> when it was issued (ms); with standin.sessionSeconds a session ends that long after */
    public Map<String, Long> tokenIssued = new LinkedHashMap<String, Long>();
    /** phone -> last code sent */
    public Map<String, String> codes = new LinkedHashMap<String, String>();
    /** uid -> coupon ids claimed */
    public Map<String, List<String>> coupons = new LinkedHashMap<String, List<String>>();
    /** uid -> u_cls_id -> latest class progress record */
    public Map<String, Map<String, Map<String, String>>> progressCls = new LinkedHashMap<String, Map<String, Map<String, String>>>();
    /** uid -> u_cls_id + "/" + u_ch_id -> latest chapter progress record */
    public Map<String, Map<String, Map<String, String>>> progressCh = new LinkedHashMap<String, Map<String, Map<String, String>>>();
    /** uid -> kind ("cls", "ch", "errs", "cls_coin") -> uploaded study log and coin records */
    public Map<String, Map<String, List<Map<String, String>>>> uploads = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();
    /** reported user actions: uid, actionId, time */
    public List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
    /** device key -> activation record */
    public Map<String, Map<String, String>> activations = new LinkedHashMap<String, Map<String, String>>();
    /** reported shares: uid, orderId and the extra fields */
    public List<Map<String, String>> shares = new ArrayList<Map<String, String>>();
    /** orderId -> order */
    public Map<String, Order> orders = new LinkedHashMap<String, Order>();
    /** uid -> class ids bought through orders the payment side confirmed */
    public Map<String, List<String>> purchases = new LinkedHashMap<String, List<String>>();
    /** portrait file name -> image bytes */
    public Map<String, byte[]> portraits = new LinkedHashMap<String, byte[]>();

    public static class User {
        public String uid;
        public int id;
        public String phone;
        /** salted SHA-256 of the password; null for third-party accounts */
        public String passwordHash;
        public String salt;
        public String alias;
        public int sex;
        public long birthday;
        public String headThumb;
        public long createTime;
        public long updateTime;
        public String thirdPath;
        public String openId;
        public int parentPasswordStatus;
    }

    public static class Order {
        public String orderId;
        public String uid;
        public String kernelId;
        public String channel;
        public String couponId;
        public int amount;
        public long createTime;
        public boolean paid;
    }

    static StandInState load(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return new StandInState();
        }
        String text = new String(StandInData.readFile(file), Charset.forName("UTF-8"));
        StandInState state = JSON.parseObject(text, StandInState.class);
        return state == null ? new StandInState() : state;
    }

    void save(File file) {
        if (file == null) {
            return;
        }
        try {
            File tmp = new File(file.getPath() + ".tmp");
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(JSON.toJSONString(this, SerializerFeature.PrettyFormat).getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (IOException e) {
            System.err.println("[StandInServer] could not save state: " + e);
        }
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    User userByOpenId(String thirdPath, String openId) {
        for (User u : users.values()) {
            if (openId != null && openId.equals(u.openId) && thirdPath != null && thirdPath.equals(u.thirdPath)) {
                return u;
            }
        }
        return null;
    }

    /** The token that is live for uid, or null. */
    String tokenOf(String uid) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(uid)) {
                return e.getKey();
            }
        }
        return null;
    }

    List<Map<String, String>> uploads(String uid, String kind) {
        Map<String, List<Map<String, String>>> byKind = uploads.get(uid);
        if (byKind == null) {
            byKind = new LinkedHashMap<String, List<Map<String, String>>>();
            uploads.put(uid, byKind);
        }
        List<Map<String, String>> list = byKind.get(kind);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            byKind.put(kind, list);
        }
        return list;
    }

    List<String> listOf(Map<String, List<String>> map, String uid) {
        List<String> list = map.get(uid);
        if (list == null) {
            list = new ArrayList<String>();
            map.put(uid, list);
        }
        return list;
    }
}
