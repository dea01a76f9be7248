// Stand-in for RongCloud CallKit's single call screen, which RongCallKit.startSingleCall() opens:
// it shows the callee's name and id and whether the call is a voice or a video call; 挂断 (hang up)
// closes it. No media flows.
package io.rong.callkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.RongIM;

public class SingleCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean video = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO.name()
                .equals(getIntent().getStringExtra(RongCallKit.EXTRA_MEDIA_TYPE));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (String text : new String[] {getIntent().getStringExtra(RongIM.EXTRA_TITLE),
                getIntent().getStringExtra(RongIM.EXTRA_TARGET_ID), video ? "视频通话" : "语音通话"}) {
            TextView view = new TextView(this);
            view.setText(text);
            root.addView(view);
        }
        Button hangUp = new Button(this);
        hangUp.setId(android.R.id.button1);
        hangUp.setText("挂断");
        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(hangUp);
        setContentView(root);
    }
}
