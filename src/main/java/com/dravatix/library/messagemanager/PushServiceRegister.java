package com.dravatix.library.messagemanager;

import android.content.Context;

import com.dravatix.library.DEFINE;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.push.PushClient;

/**
 * Registers this install for push messages: the push service gives a registration id, the app
 * server is told of it, and it is saved. Unregistering undoes the three. Both run off the UI thread.
 */
public class PushServiceRegister {

    private static PushServiceRegister instance;

    public static synchronized PushServiceRegister me() {
        if (instance == null) {
            instance = new PushServiceRegister();
        }
        return instance;
    }

    public void registerPushService(final Context context) {
        new Thread() {
            public void run() {
                String id = PushClient.register(context, DEFINE.DEF_PUSH_SENDER_ID);
                if (JSONParser.me().parseResult(new RequestSender().sendRequest(XMLMaker.me().RequestRegisterPush(id)))) {
                    DEFINE.setRegistrationId(id, true);
                }
            }
        }.start();
    }

    public void unregisterPushService(final Context context) {
        new Thread() {
            public void run() {
                String id = DEFINE.getRegistrationId();
                PushClient.unregister(context);
                if (id.length() > 0) {
                    new RequestSender().sendRequest(XMLMaker.me().RequestUnregisterPush(id));
                }
                DEFINE.setRegistrationId("", true);
            }
        }.start();
    }
}
