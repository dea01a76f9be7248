// Stand-in for RongCloud CallKit's RongCallKit: startSingleCall() asks for the call screen with an
// intent of its own action naming the callee, the callee's cached name and the media type.
package io.rong.callkit;

import android.content.Context;
import android.content.Intent;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

public class RongCallKit {

    public static final String ACTION_SINGLE_CALL = "io.rong.callkit.action.SINGLE_CALL";
    /** CallMediaType.name() of the call. */
    public static final String EXTRA_MEDIA_TYPE = "mediaType";

    public enum CallMediaType {
        CALL_MEDIA_TYPE_AUDIO,
        CALL_MEDIA_TYPE_VIDEO
    }

    public static void startSingleCall(Context context, String targetId, CallMediaType mediaType) {
        UserInfo callee = RongIM.getInstance().getUserInfo(targetId);
        Intent intent = new Intent(ACTION_SINGLE_CALL)
                .putExtra(RongIM.EXTRA_TARGET_ID, targetId)
                .putExtra(RongIM.EXTRA_TITLE, callee == null ? targetId : callee.getName())
                .putExtra(EXTRA_MEDIA_TYPE, mediaType.name())
                .putExtra(RongIM.EXTRA_USER_ID, RongIM.getInstance().getCurrentUserId());
        RongIM.startScreen(context, intent);
    }
}
