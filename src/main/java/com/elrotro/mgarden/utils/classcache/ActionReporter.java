/*
 * Sends a fire-and-forget report of a user action to the server as a background POST of the
 * current user's uid and the given action id. Calls with an empty action id or no logged-in uid
 * are dropped, and any exception is swallowed, so reporting never disturbs the caller.
 */
package com.elrotro.mgarden.utils.classcache;

import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class ActionReporter {

	public static void reportAction(String actionId) {
		try {
			if (actionId == null || actionId.length() == 0) {
				return;
			}
			if (UserInfo.get() == null || UserInfo.get().getUid() == null || UserInfo.get().getUid().length() == 0) {
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", UserInfo.get().getUid());
			params.put("actionId", actionId);
			// The callback ignores the result, and nothing retries a report that fails.
			NetClient.doPostBackground("myt_activity/appAction_updateUserAction.do", params, new NetClient.NetCallback<NetResult>() {
				@Override
				public void success(NetResult result) {
				}

			});
		} catch (Exception e) {
		}
	}

	public static int actionType1 = 1;
	public static int actionType2 = 2;
	public static int actionType3 = 3;
	public static int actionType4 = 4;
	public static int actionType5 = 5;
	public static int actionType6 = 6;
	public static int actionType7 = 7;
	public static int actionType8 = 8;
	public static int actionType9 = 9;
	public static int actionType10 = 10;
	public static int actionType11 = 11;
}
