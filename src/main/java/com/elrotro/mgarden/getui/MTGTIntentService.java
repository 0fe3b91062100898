package com.elrotro.mgarden.getui;

import com.igexin.sdk.GTIntentService;

/**
 * Receives Getui push events (registered with PushManager.registerPushIntentService). The app
 * acts on none of them.
 */
public class MTGTIntentService extends GTIntentService {
}
