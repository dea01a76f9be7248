// Stand-in for RongCloud IMKit's private conversation screen, which RongIM.startPrivateChat() opens:
// it shows the title and the target id it was given, and each line the user sends is added to the
// conversation (the IM cloud that would carry it is not rebuilt).
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ConversationActivity extends Activity {

    private LinearLayout lines;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addText(root, getIntent().getStringExtra(RongIM.EXTRA_TITLE));
        addText(root, getIntent().getStringExtra(RongIM.EXTRA_TARGET_ID));
        lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(lines);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        input = new EditText(this);
        input.setId(android.R.id.edit);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String line = input.getText().toString().trim();
                if (!TextUtils.isEmpty(line)) {
                    addText(lines, line);
                    input.setText("");
                }
            }
        });
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
    }

    private void addText(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        parent.addView(view);
    }
}
