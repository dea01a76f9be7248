/*
 * Binds Question items to rows of a caller-supplied layout, showing the question text and a
 * friendly ask time. Rows are recycled through a ListItemView holder stored in the view's tag, so
 * every field is set again on each bind. A question flagged as having an opening picture gets an
 * inline icon span before its text. The Question itself is left on the text view's tag.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Question;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.widget.VerticalCenterImageSpan;

import java.util.List;

public class ListViewQuestionOtherDoctorAdapter extends BaseAdapter {
    private Context context; //运行上下文
    private List<Question> listItems; //信息集合
    private LayoutInflater listContainer; //视图容器
    private int itemViewResource; //子项布局ID
    private User user;

    private BitmapManager bmpManager;

    static class ListItemView {
        public TextView questionText;
        public TextView questionTimeTxt;
        public TextView answerTxt;

    }

    /**
     * The layout id comes from the caller and must contain question_text, question_time_txt and
     * answer_txt, because the holder looks them up by those ids.
     */
    public ListViewQuestionOtherDoctorAdapter(Context context, List<Question> data, int resource) {
        this.context = context;
        this.listContainer = LayoutInflater.from(this.context);
        this.itemViewResource = resource;
        this.listItems = data;

        bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),R.drawable.my_default_icon));
        AppContext ac = (AppContext)context.getApplicationContext();
        user = ac.getLoginInfo();
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int arg0) {
        // Items and ids are not exposed: getItem always returns null and getItemId always returns
        // 0. Callers get the Question from the text view's tag instead.
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView listItemView = null;
        // The holder is created only when a new row is inflated. A recycled row gives back the
        // holder from its tag, which saves repeated findViewById calls.
        if (convertView == null) {
            convertView = listContainer.inflate(this.itemViewResource, null);

            listItemView = new ListItemView();
            listItemView.questionText = (TextView) convertView.findViewById(R.id.question_text);
            listItemView.questionTimeTxt = (TextView) convertView.findViewById(R.id.question_time_txt);
            listItemView.answerTxt = (TextView) convertView.findViewById(R.id.answer_txt);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        Question ques = listItems.get(position);
        // An image flag of 1 replaces the "[开头图片]" placeholder text with a vertically centred
        // icon. A space then separates the icon from the question content.
        if(ques.getImgFlag() == 1){ //说明该问题有开头图片
            SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
            spanStringBuilder.append("[开头图片]");
            // The span covers characters 0 to 6, the whole placeholder, so the icon replaces all
            // of it, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended later out of the span.
            spanStringBuilder.setSpan(new VerticalCenterImageSpan(context, R.drawable.question_image_flag), 0, spanStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStringBuilder.append(" ");
            spanStringBuilder.append(ques.getContent());
            listItemView.questionText.setText(spanStringBuilder);
        }else{
            listItemView.questionText.setText(ques.getContent());
        }
        // The re-ask time takes precedence over the ask time. If both are empty, the time view is
        // cleared for this item.
        if (!StringUtils.isEmpty(ques.getReAskTime())) {
            listItemView.questionTimeTxt.setText(StringUtils.friendly_time(ques.getReAskTime()));
        } else {
            if (!StringUtils.isEmpty(ques.getAskTime())) {
                listItemView.questionTimeTxt.setText(StringUtils.friendly_time(ques.getAskTime()));
            } else {
                listItemView.questionTimeTxt.setText("");
            }
        }


        // Leaves the bound Question on the view so a click handler can read it.
        listItemView.questionText.setTag(ques);
        return convertView;
    }


}
