/*
 * Two static entry points build a scene message and hand it straight to the player listener on the
 * calling thread.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.listeners.HmcpPlayerListener;

/** Tells the player which scene the play has reached, as a Message of type SCENE with payload {"sceneId": …}. */
public class SendSceneState {

    /**
     * The Message type given to every scene message sent here.
     */
    public static final int SCENE = 1;

    public static void applyCloudInstance(Context context, HmcpPlayerListener listener) {
        send(context, listener, R.string.privilin_hmcp_scene_apply_cloud_instance);
    }

    public static void applyCloudInstanceFail(Context context, HmcpPlayerListener listener) {
        send(context, listener, R.string.privilin_hmcp_scene_apply_cloud_instance_fail);
    }

    /**
     * Both the payload key and the scene id come from string resources, so the payload text
     * follows the app's resources. With a null listener nothing is built or sent.
     */
    private static void send(Context context, HmcpPlayerListener listener, int sceneId) {
        if (listener == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        // The value put is the resolved resource text, not the int resource id.
        payload.put(context.getString(R.string.privilin_hmcp_scene_id), context.getString(sceneId));
        Message message = new Message();
        message.type = SCENE;
        message.payload = payload.toJSONString();
        listener.onMessage(message);
    }
}
