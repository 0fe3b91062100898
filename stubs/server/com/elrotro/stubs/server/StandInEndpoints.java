// Stand-in for the app's servers: the actions (*.do), each answer computed from the request and
// the stand-in's state. Result codes: 1 ok, 0 refused (with a description), -1 session expired.
package com.elrotro.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInEndpoints {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Fields NetClient, ApiClient and HttpHelper add to every request. */
    private static final Set<String> COMMON = new HashSet<String>(Arrays.asList(
            "deviceType", "app_pkg_name", "app_channel", "client_version", "mac", "deviceImei", "Location",
            "location", "accountType", "deviceVersion", "diviceId", "client_type", "token"));

    private final StandInData data;
    private final StandInState state;
    private final SecureRandom random = new SecureRandom();

    StandInEndpoints(StandInData data, StandInState state) {
        this.data = data;
        this.state = state;
    }

    /** The answer for one action, or null when the action is unknown. Runs under the state lock. */
    JSONObject handle(StandInServer.Request r) {
        String a = r.action;
        if (a.equals("verificationAction_getVerificationCode.do")) return verificationCode(r);
        if (a.equals("userAction_register.do")) return register(r);
        if (a.equals("userAction_login.do")) return login(r);
        if (a.equals("userAction_thirdPathLogin.do")) return thirdPathLogin(r);
        if (a.equals("userAction_updateUser.do")) return updateUser(r);
        if (a.equals("userAction_getBackPwd.do")) return getBackPwd(r);
        if (a.equals("gameAction_openParentPsw.do")) return parentPassword(r);
        if (a.equals("portraitAction_updateMarketPortrait.do")) return portrait(r);
        if (a.equals("clazzAction_getClassListByType.do")) return classList(r, false, true);
        if (a.equals("clazzAction_getSongClassListByType.do")) return classList(r, true, true);
        if (a.equals("clazzAction_getVideoClassListByType.do")) return classList(r, true, false);
        if (a.equals("couponAction_receiveCoupon.do")) return receiveCoupon(r);
        if (a.equals("couponAction_getCoupon.do")) return coupons(r);
        if (a.equals("gameAction_getPopupWindow.do")) return popupWindow(r);
        if (a.equals("gameAction_getPopupAd.do")) return popupAd(r);
        if (a.equals("gameAction_getLaunchAd.do")) return launchAd(r);
        if (a.equals("menuAction_getMenus.do")) return menus(r);
        if (a.equals("appAction_updateUserAction.do")) return userAction(r);
        if (a.equals("appAction_appActivate.do")) return activate(r);
        if (a.equals("gradeMarketAction_uploadClassStudyLog.do")) return studyLog(r);
        if (a.equals("gradeMarketAction_updateClassProgress.do")) return classProgress(r);
        if (a.equals("wheatAction_uploadMarketWheat.do")) return coins(r);
        if (a.equals("activityAction_shareActivitySuccess.do")) return share(r);
        if (a.equals("payAction_buyKernel.do")) return buyKernel(r);
        return null;
    }

    // ---- account ----

    private JSONObject verificationCode(StandInServer.Request r) {
        String phone = r.param("phone");
        if (!validPhone(phone)) return reply(0, "请输入正确的手机号码");
        String code = String.valueOf(1000 + random.nextInt(9000));
        state.codes.put(phone, code);
        System.out.println("[StandInServer] SMS to " + phone + ": 验证码 " + code);
        return reply(1, "验证码已发送");
    }

    private JSONObject register(StandInServer.Request r) {
        String phone = r.param("user.phone");
        String password = r.param("user.password");
        if (!validPhone(phone)) return reply(0, "请输入正确的手机号码");
        if (state.userByPhone(phone) != null) return reply(0, "该手机号已注册");
        if (!codeMatches(phone, r.param("user.verificationCode"))) return reply(0, "验证码错误");
        if (password.length() < 6) return reply(0, "密码长度不能少于6位");
        StandInState.User user = newUser();
        user.phone = phone;
        setPassword(user, password);
        state.codes.remove(phone);
        String token = newToken(user.uid);
        JSONObject out = reply(1, "注册成功");
        out.put("uid", user.uid);
        out.put("token", token);
        return out;
    }

    private JSONObject login(StandInServer.Request r) {
        StandInState.User user = state.userByPhone(r.param("user.phone"));
        if (user == null) return reply(0, "该手机号未注册");
        if (user.passwordHash == null || !user.passwordHash.equals(hash(user.salt, r.param("user.password")))) {
            return reply(0, "密码错误");
        }
        return loginResult(user, newToken(user.uid), "登录成功");
    }

    private JSONObject thirdPathLogin(StandInServer.Request r) {
        String openId = r.param("openId");
        String thirdPath = r.param("thirdPath");
        if (openId.length() == 0 || thirdPath.length() == 0) return reply(0, "第三方登录信息不完整");
        StandInState.User user = state.userByOpenId(thirdPath, openId);
        if (user == null) {
            user = newUser();
            user.thirdPath = thirdPath;
            user.openId = openId;
            user.alias = r.param("alias");
            user.headThumb = r.param("avatar");
        }
        return loginResult(user, newToken(user.uid), "登录成功");
    }

    private JSONObject updateUser(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        boolean changed = false;
        if (r.params.containsKey("user.alias")) {
            String alias = r.param("user.alias").trim();
            if (alias.length() == 0) return reply(0, "昵称不能为空");
            user.alias = alias;
            changed = true;
        }
        if (r.params.containsKey("user.sex")) {
            String sex = r.param("user.sex");
            if (!sex.equals("0") && !sex.equals("1")) return reply(0, "性别参数错误");
            user.sex = Integer.parseInt(sex);
            changed = true;
        }
        if (r.params.containsKey("user.birthday")) {
            try {
                user.birthday = Long.parseLong(r.param("user.birthday"));
            } catch (NumberFormatException e) {
                return reply(0, "生日格式错误");
            }
            changed = true;
        }
        if (!changed) return reply(0, "没有要修改的信息");
        user.updateTime = System.currentTimeMillis();
        JSONObject out = reply(1, "修改成功");
        out.put("is_init_account", initAccount(user));
        return out;
    }

    private JSONObject getBackPwd(StandInServer.Request r) {
        String phone = r.param("user.phone");
        StandInState.User user = state.userByPhone(phone);
        if (user == null) return reply(0, "该手机号未注册");
        if (!codeMatches(phone, r.param("user.verificationCode"))) return reply(0, "验证码错误");
        String password = r.param("user.password");
        if (password.length() < 6) return reply(0, "密码长度不能少于6位");
        setPassword(user, password);
        user.updateTime = System.currentTimeMillis();
        state.codes.remove(phone);
        return reply(1, "密码修改成功");
    }

    private JSONObject parentPassword(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject out = reply(1, "");
        out.put("status", user.parentPasswordStatus);
        return out;
    }

    private JSONObject portrait(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        byte[] image = r.files.get("headPortrait");
        if (image == null || image.length == 0) return reply(0, "请选择头像");
        String fileName = r.fileNames.get("headPortrait");
        String ext = fileName != null && fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        int n = 1;
        while (state.portraits.containsKey(user.uid + "_" + n + ext)) n++;
        String name = user.uid + "_" + n + ext;
        state.portraits.put(name, image);
        user.headThumb = data.fileUrl("portraits/" + name);
        user.updateTime = System.currentTimeMillis();
        JSONObject out = reply(1, "上传成功");
        out.put("headPortraitUrl", user.headThumb);
        return out;
    }

    // ---- lessons and videos ----

    private JSONObject classList(StandInServer.Request r, boolean videos, boolean withCommon) {
        String uid = null;
        if (r.param("token").length() > 0) {
            StandInState.User user = auth(r);
            if (user == null) return expired();
            uid = user.uid;
        }
        int classType;
        int page;
        try {
            classType = Integer.parseInt(r.param("class_type"));
            page = r.param("currentPage").length() == 0 ? 1 : Math.max(1, Integer.parseInt(r.param("currentPage")));
        } catch (NumberFormatException e) {
            return reply(0, "参数错误");
        }
        Map<String, JSONObject> installed = new HashMap<String, JSONObject>();
        if (r.param("clazzRecord").length() > 0) {
            try {
                JSONArray records = JSON.parseArray(r.param("clazzRecord"));
                for (int i = 0; i < records.size(); i++) {
                    JSONObject rec = records.getJSONObject(i);
                    if (rec.getString("class_id") != null) installed.put(rec.getString("class_id").toLowerCase(), rec);
                }
            } catch (Exception e) {
                return reply(0, "clazzRecord格式错误");
            }
        }
        List<JSONObject> items = new ArrayList<JSONObject>(videos ? data.videos(classType) : data.lessons(classType));
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return o1.getString("class_id").compareTo(o2.getString("class_id"));
            }
        });
        int size = data.pageSize();
        int totalPage = Math.max(1, (items.size() + size - 1) / size);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
            JSONObject item = items.get(i);
            JSONObject rec = installed.get(item.getString("class_id").toLowerCase());
            list.add(videos ? videoInfo(item, rec, uid) : lessonInfo(item, rec, uid, "lessons/"));
        }
        JSONObject out = reply(1, "");
        out.put("list", list);
        JSONObject pageInfo = new JSONObject(true);
        pageInfo.put("currentPage", page);
        pageInfo.put("pageSize", size);
        pageInfo.put("totalPage", totalPage);
        pageInfo.put("totalCount", items.size());
        pageInfo.put("hasNextPage", page < totalPage);
        out.put("page", pageInfo);
        if (withCommon) {
            JSONArray common = new JSONArray();
            common.add(lessonInfo(data.common(), installed.get("common"), uid, "common/"));
            out.put("common", common);
        }
        return out;
    }

    private JSONObject lessonInfo(JSONObject item, JSONObject installed, String uid, String folder) {
        String id = item.getString("class_id");
        String zipVersion = item.getString("zip_version");
        String dexVersion = item.getString("dex_version");
        int zipUpdate = installed == null || !zipVersion.equals(installed.getString("zip_version")) ? 1 : 0;
        int dexUpdate = zipUpdate == 1 || !dexVersion.equals(installed.getString("dex_version")) ? 1 : 0;
        JSONObject out = new JSONObject(true);
        out.put("class_id", id);
        out.put("pkg_name", item.getString("pkg_name") != null ? item.getString("pkg_name") : "com.elrotro.lessons." + id);
        out.put("class_name", item.getString("class_name"));
        out.put("class_type", item.getIntValue("class_type"));
        out.put("is_pay", isPaid(item, uid));
        out.put("zip_url", data.fileUrl(folder + id + ".zip"));
        out.put("dex_url", data.fileUrl(folder + id + ".dex"));
        out.put("zip_version", zipVersion);
        out.put("dex_version", dexVersion);
        out.put("zip_update", zipUpdate);
        out.put("dex_update", dexUpdate);
        return out;
    }

    private JSONObject videoInfo(JSONObject item, JSONObject installed, String uid) {
        String id = item.getString("class_id");
        String version = item.getString("version");
        JSONObject out = new JSONObject(true);
        out.put("class_id", id);
        out.put("pkg_name", "com.elrotro.videos." + id);
        out.put("class_name", item.getString("class_name"));
        out.put("class_type", item.getIntValue("class_type"));
        out.put("is_pay", isPaid(item, uid));
        out.put("url", data.fileUrl("videos/" + id + ".mp4"));
        out.put("class_cover", data.fileUrl("covers/" + id + ".png"));
        out.put("version", version);
        out.put("update", installed == null || !version.equals(installed.getString("version")) ? 1 : 0);
        return out;
    }

    private int isPaid(JSONObject item, String uid) {
        if (item.getBooleanValue("free")) return 1;
        if (uid != null && state.listOf(state.purchases, uid).contains(item.getString("class_id"))) return 1;
        return 0;
    }

    // ---- home: coupons, ads, menus, prizes, actions ----

    private JSONObject receiveCoupon(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject coupon = data.coupon(r.param("couponId"));
        if (coupon == null) return reply(0, "优惠券不存在");
        List<String> claimed = state.listOf(state.coupons, user.uid);
        if (claimed.contains(coupon.getString("coupon_id"))) return reply(0, "您已经领取过该奖励！");
        claimed.add(coupon.getString("coupon_id"));
        return reply(1, "领取成功");
    }

    private JSONObject coupons(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        List<String> claimed = state.listOf(state.coupons, user.uid);
        JSONArray list = new JSONArray();
        for (JSONObject c : data.coupons()) {
            JSONObject out = new JSONObject(true);
            out.put("id", c.getLongValue("id"));
            out.put("coupon_id", c.getIntValue("coupon_id"));
            out.put("img_url", data.fileUrl(c.getString("img_url")));
            out.put("title", c.getString("title"));
            out.put("isGet", claimed.contains(c.getString("coupon_id")) ? 1 : 0);
            out.put("uid", user.uid);
            list.add(out);
        }
        JSONObject out = reply(1, "");
        out.put("list", list);
        return out;
    }

    private JSONObject popupAd(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject ad = data.popupAd();
        if (ad == null) return reply(1, "暂无广告");
        JSONObject info = new JSONObject(true);
        info.put("id", ad.getLongValue("id"));
        info.put("img_url", data.fileUrl(ad.getString("img_url")));
        info.put("ad_url", data.pageUrl(ad.getString("ad_url")));
        info.put("open_mode", ad.getIntValue("open_mode"));
        info.put("interval_time", ad.getIntValue("interval_time"));
        info.put("uid", user.uid);
        JSONObject out = reply(1, "");
        out.put("info", info);
        return out;
    }

    private JSONObject launchAd(StandInServer.Request r) {
        JSONObject ad = data.launchAd();
        if (ad == null) return reply(1, "暂无广告");
        JSONObject info = new JSONObject(true);
        info.put("id", ad.getString("id"));
        info.put("img_url", data.fileUrl(ad.getString("img_url")));
        info.put("ad_url", data.pageUrl(ad.getString("ad_url")));
        info.put("open_mode", ad.getIntValue("open_mode"));
        info.put("show_time", ad.getIntValue("show_time"));
        JSONObject out = reply(1, "");
        out.put("info", info);
        return out;
    }

    private JSONObject menus(StandInServer.Request r) {
        if (r.param("token").length() > 0 && auth(r) == null) return expired();
        JSONArray list = new JSONArray();
        for (JSONObject m : data.menus()) {
            JSONObject out = new JSONObject(true);
            out.put("id", m.getLongValue("id"));
            out.put("iconUrl", data.fileUrl(m.getString("iconUrl")));
            out.put("clickUrl", data.pageUrl(m.getString("clickUrl")));
            out.put("isShow", m.getIntValue("isShow"));
            out.put("positionType", m.getIntValue("positionType"));
            out.put("positionX", m.getFloatValue("positionX"));
            out.put("positionY", m.getFloatValue("positionY"));
            out.put("parentCheck", m.getBooleanValue("parentCheck"));
            list.add(out);
        }
        JSONObject out = reply(1, "");
        out.put("list", list);
        return out;
    }

    private JSONObject popupWindow(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject prize = data.prize(r.param("actionId"));
        if (prize == null) return reply(0, "暂无弹窗");
        JSONObject out = reply(1, "");
        out.put("id", prize.getLongValue("id"));
        out.put("openMode", prize.getIntValue("openMode"));
        out.put("url", data.pageUrl(prize.getString("url")));
        out.put("imgUrl", data.fileUrl(prize.getString("imgUrl")));
        return out;
    }

    private JSONObject userAction(StandInServer.Request r) {
        String uid = r.param("uid");
        if (!state.users.containsKey(uid)) return reply(0, "用户不存在");
        if (r.param("actionId").length() == 0) return reply(0, "缺少行为编号");
        Map<String, String> rec = new LinkedHashMap<String, String>();
        rec.put("uid", uid);
        rec.put("actionId", r.param("actionId"));
        rec.put("time", String.valueOf(System.currentTimeMillis()));
        state.actions.add(rec);
        return reply(1, "");
    }

    // ---- sync jobs ----

    private JSONObject activate(StandInServer.Request r) {
        String key = r.param("diviceId");
        if (key.length() == 0) key = r.param("deviceImei");
        if (key.length() == 0) key = r.param("mac");
        if (key.length() == 0) return reply(0, "缺少设备信息");
        if (state.activations.containsKey(key)) return reply(1, "设备已激活");
        Map<String, String> rec = new LinkedHashMap<String, String>();
        for (String k : new String[]{"diviceId", "deviceImei", "mac", "app_pkg_name", "app_channel", "client_version", "deviceVersion"}) {
            rec.put(k, r.param(k));
        }
        rec.put("time", String.valueOf(System.currentTimeMillis()));
        state.activations.put(key, rec);
        return reply(1, "激活成功");
    }

    private JSONObject studyLog(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject payload = payload(r);
        if (payload == null) return reply(0, "数据格式错误");
        int count = 0;
        for (String kind : new String[]{"cls", "ch", "errs"}) {
            for (Map<String, String> rec : records(payload, kind)) {
                state.uploads(user.uid, kind).add(rec);
                count++;
            }
        }
        JSONObject out = reply(1, "上传成功");
        out.put("count", count);
        return out;
    }

    private JSONObject classProgress(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject payload = payload(r);
        if (payload == null) return reply(0, "数据格式错误");
        int count = 0;
        for (Map<String, String> rec : records(payload, "cls")) {
            if (rec.get("u_cls_id") == null) continue;
            store(state.progressCls, user.uid, rec.get("u_cls_id"), rec);
            count++;
        }
        for (Map<String, String> rec : records(payload, "ch")) {
            if (rec.get("u_cls_id") == null || rec.get("u_ch_id") == null) continue;
            store(state.progressCh, user.uid, rec.get("u_cls_id") + "/" + rec.get("u_ch_id"), rec);
            count++;
        }
        JSONObject out = reply(1, "同步成功");
        out.put("count", count);
        return out;
    }

    private void store(Map<String, Map<String, Map<String, String>>> all, String uid, String key, Map<String, String> rec) {
        Map<String, Map<String, String>> byKey = all.get(uid);
        if (byKey == null) {
            byKey = new LinkedHashMap<String, Map<String, String>>();
            all.put(uid, byKey);
        }
        // Local row ids and sync flags belong to the device; the record is the user's.
        rec.remove("_id");
        rec.remove("is_need_sync");
        rec.put("uid", uid);
        byKey.put(key, rec);
    }

    private JSONObject coins(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject payload = payload(r);
        if (payload == null) return reply(0, "数据格式错误");
        List<Map<String, String>> stored = state.uploads(user.uid, "cls_coin");
        stored.addAll(records(payload, "cls_coin"));
        long total = 0;
        for (Map<String, String> rec : stored) {
            try {
                total += Long.parseLong(rec.get("u_ch_coin"));
            } catch (Exception e) {
                // a record without a coin count adds nothing
            }
        }
        JSONObject out = reply(1, "上传成功");
        out.put("total", total);
        return out;
    }

    private JSONObject share(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        if (r.param("orderId").length() == 0) return reply(0, "缺少订单号");
        Map<String, String> rec = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!COMMON.contains(e.getKey())) rec.put(e.getKey(), e.getValue());
        }
        rec.put("uid", user.uid);
        rec.put("time", String.valueOf(System.currentTimeMillis()));
        state.shares.add(rec);
        return reply(1, "分享成功");
    }

    // ---- payment ----

    private JSONObject buyKernel(StandInServer.Request r) {
        StandInState.User user = auth(r);
        if (user == null) return expired();
        JSONObject kernel = data.kernel(r.param("kernelId"));
        if (kernel == null) return reply(0, "商品不存在");
        String channel = r.param("channel");
        if (!channel.equals("0") && !channel.equals("1") && !channel.equals("2")) return reply(0, "不支持的支付方式");
        List<String> classes = new ArrayList<String>();
        JSONArray ids = kernel.getJSONArray("classes");
        for (int i = 0; ids != null && i < ids.size(); i++) classes.add(ids.getString(i));
        if (!classes.isEmpty() && state.listOf(state.purchases, user.uid).containsAll(classes)) return reply(0, "您已购买该商品");
        int amount = kernel.getIntValue("price");
        String couponId = r.param("couponId");
        if (couponId.length() > 0) {
            JSONObject coupon = data.coupon(couponId);
            if (coupon == null || !state.listOf(state.coupons, user.uid).contains(coupon.getString("coupon_id")) || couponUsed(user.uid, couponId)) {
                return reply(0, "优惠券不可用");
            }
            amount = Math.max(1, amount - coupon.getIntValue("discount"));
        }
        StandInState.Order order = new StandInState.Order();
        order.orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", state.nextOrder++);
        order.uid = user.uid;
        order.kernelId = kernel.getString("kernelId");
        order.channel = channel;
        order.couponId = couponId.length() > 0 ? couponId : null;
        order.amount = amount;
        order.createTime = System.currentTimeMillis();
        state.orders.put(order.orderId, order);

        JSONObject out = reply(1, "下单成功");
        out.put("orderId", order.orderId);
        out.put("orderInfo", orderInfo(order, kernel));
        JSONArray list = new JSONArray();
        for (String id : classes) list.add(id.toUpperCase());
        out.put("list", list);
        return out;
    }

    private boolean couponUsed(String uid, String couponId) {
        for (StandInState.Order o : state.orders.values()) {
            if (o.paid && uid.equals(o.uid) && couponId.equals(o.couponId)) return true;
        }
        return false;
    }

    /** The order as the channel's billing SDK takes it: 0 Alipay string, 1 WeChat JSON, 2 Huawei JSON. */
    private String orderInfo(StandInState.Order order, JSONObject kernel) {
        String yuan = String.format("%d.%02d", order.amount / 100, order.amount % 100);
        String nonce = randomHex(16);
        if (order.channel.equals("0")) {
            String content = "app_id=standin&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + order.orderId
                    + "&total_amount=" + yuan + "&subject=" + kernel.getString("title") + "&timestamp=" + order.createTime;
            return content + "&sign=" + sign(content);
        }
        JSONObject o = new JSONObject(true);
        if (order.channel.equals("1")) {
            o.put("appid", "wx_standin");
            o.put("partnerid", "standin_partner");
            o.put("prepayid", "wx" + order.orderId);
            o.put("noncestr", nonce);
            o.put("timestamp", String.valueOf(order.createTime / 1000));
            o.put("package", "Sign=WXPay");
        } else {
            o.put("productName", kernel.getString("title"));
            o.put("productDesc", kernel.getString("title"));
            o.put("merchantId", "standin_merchant");
            o.put("applicationID", "standin_app");
            o.put("amount", yuan);
            o.put("requestId", order.orderId);
            o.put("country", "CN");
            o.put("currency", "CNY");
            o.put("validTime", 30);
            o.put("urlver", "2");
            o.put("sdkChannel", 1);
            o.put("url", "http://pay.example/app_pay/payAction_huaweiNotify.do");
            o.put("merchantName", "stand-in");
            o.put("serviceCatalog", "X6");
            o.put("extReserved", order.uid);
        }
        o.put("sign", sign(o.toJSONString()));
        return o.toJSONString();
    }

    /** The payment side's notice that an order was paid: its goods become the user's. */
    boolean confirmPayment(String orderId) {
        StandInState.Order order = state.orders.get(orderId);
        if (order == null || order.paid) return false;
        order.paid = true;
        JSONObject kernel = data.kernel(order.kernelId);
        JSONArray ids = kernel == null ? null : kernel.getJSONArray("classes");
        List<String> bought = state.listOf(state.purchases, order.uid);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            if (!bought.contains(ids.getString(i))) bought.add(ids.getString(i));
        }
        return true;
    }

    // ---- helpers ----

    private JSONObject loginResult(StandInState.User user, String token, String description) {
        JSONObject info = new JSONObject(true);
        info.put("id", user.id);
        info.put("uid", user.uid);
        info.put("token", token);
        info.put("phone", user.phone);
        info.put("alias", user.alias);
        info.put("name", user.alias);
        info.put("sex", user.sex);
        info.put("birthday", user.birthday);
        info.put("headThumb", user.headThumb);
        info.put("createTime", user.createTime);
        info.put("updateTime", user.updateTime);
        info.put("status", 1);
        info.put("isOnline", 1);
        JSONObject out = reply(1, description);
        out.put("info", info);
        out.put("ch", records(state.progressCh.get(user.uid)));
        out.put("cls", records(state.progressCls.get(user.uid)));
        out.put("level", new JSONArray());
        out.put("is_init_account", initAccount(user));
        return out;
    }

    private static JSONArray records(Map<String, Map<String, String>> byKey) {
        JSONArray out = new JSONArray();
        if (byKey != null) {
            for (Map<String, String> rec : byKey.values()) out.add(new LinkedHashMap<String, String>(rec));
        }
        return out;
    }

    /** 1 once the account has a nickname and a birthday. */
    private static int initAccount(StandInState.User user) {
        return user.alias != null && user.alias.length() > 0 && user.birthday != 0 ? 1 : 0;
    }

    /** The user whose live token the request carries (and whose uid it names, if it names one). */
    private StandInState.User auth(StandInServer.Request r) {
        String token = r.param("token");
        if (token.length() == 0) return null;
        String uid = state.tokens.get(token);
        if (uid == null) return null;
        Long issued = state.tokenIssued.get(token);
        long ttl = Long.getLong("standin.sessionSeconds", 0L) * 1000;
        if (ttl > 0 && issued != null && System.currentTimeMillis() - issued > ttl) {
            state.tokens.remove(token);
            return null;
        }
        if (r.param("uid").length() > 0 && !r.param("uid").equals(uid)) return null;
        return state.users.get(uid);
    }

    private static JSONObject expired() {
        return reply(-1, "登录已过期，请重新登录");
    }

    private static JSONObject reply(int result, String description) {
        JSONObject out = new JSONObject(true);
        out.put("result", result);
        out.put("description", description);
        return out;
    }

    private static JSONObject payload(StandInServer.Request r) {
        try {
            return JSON.parseObject(r.param("data"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The records under kind, every value as a string. */
    private static List<Map<String, String>> records(JSONObject payload, String kind) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        JSONArray array = payload.getJSONArray(kind);
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject o = array.getJSONObject(i);
            Map<String, String> rec = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Object> e : o.entrySet()) {
                rec.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            out.add(rec);
        }
        return out;
    }

    private StandInState.User newUser() {
        StandInState.User user = new StandInState.User();
        long n = state.nextUid++;
        user.uid = String.valueOf(n);
        user.id = (int) n;
        user.alias = "";
        user.createTime = System.currentTimeMillis();
        user.updateTime = user.createTime;
        user.parentPasswordStatus = data.parentPasswordStatus();
        state.users.put(user.uid, user);
        return user;
    }

    /** A new session for uid; the one it had before ends. */
    private String newToken(String uid) {
        state.tokens.values().removeAll(Collections.singleton(uid));
        String token = randomHex(16);
        state.tokens.put(token, uid);
        state.tokenIssued.keySet().retainAll(state.tokens.keySet());
        state.tokenIssued.put(token, System.currentTimeMillis());
        return token;
    }

    private boolean codeMatches(String phone, String code) {
        String sent = state.codes.get(phone);
        return sent != null && sent.equals(code);
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private void setPassword(StandInState.User user, String password) {
        user.salt = randomHex(8);
        user.passwordHash = hash(user.salt, password);
    }

    private static String hash(String salt, String text) {
        return sha256((salt == null ? "" : salt) + ":" + text);
    }

    private static String sign(String content) {
        return sha256("stand-in-signing-key:" + content);
    }

    private static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
            return hex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
