// Stand-in for Umeng feedback's feedback screen, which FeedbackAgent.startFeedbackActivity() opens:
// a text field and a send button; an empty text is refused, a sent one closes the screen (the
// feedback cloud that would take it is not rebuilt).
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setHint("请输入反馈内容");
        root.addView(input);
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(input.getText().toString().trim())) {
                    Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(FeedbackActivity.this, "反馈已发送", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        root.addView(send);
        setContentView(root);
    }
}
