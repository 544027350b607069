/*
 * Renders a welcome message as a conversation row with icon, title, content, meta and sender text,
 * without portrait or progress indicator. newView inflates the row once and caches its child views
 * in a ViewHolder stored as the view's tag. bindView reads that holder back, fills the text and
 * image, and shows or hides the whole card from the message direction and the matching flag.
 * Clicks on the row and on the card each send a local broadcast and then finish the current
 * conversation fragment.
 */
package io.rong.imkit.custom_provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zalrevio.core.MApplication;

import io.rong.imkit.R;
import io.rong.imkit.custom_message.CustomMessage_01;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * <欢迎语消息显示模板>
 */
@ProviderTag(messageContent = CustomMessage_01.class, showPortrait = false, showProgress = false)
public class CustomizeMessageItemProvider_01 extends IContainerItemProvider.MessageProvider<CustomMessage_01> {

    @Override
    public View newView(Context context, ViewGroup group) {

        View view = LayoutInflater.from(context).inflate(R.layout.rc_custom_01, null);
        ViewHolder holder = new ViewHolder();

        holder.busInfoLayout = (LinearLayout) view.findViewById(R.id.ll_businfo);

        holder.busInfoIcon = (ImageView) view.findViewById(R.id.img_businfo_icon);

        holder.busInfoTitleTv = (TextView) view.findViewById(R.id.tv_businfo_title);

        holder.busInfoContentTv = (TextView) view.findViewById(R.id.tv_businfo_content);

        holder.busInfoMetaTv = (TextView) view.findViewById(R.id.tv_businfo_meta);

        holder.busInfoFromTv = (TextView) view.findViewById(R.id.tv_businfo_from);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, final CustomMessage_01 data, UIMessage message) {

        // Relies on the tag set in newView; a view not created there would fail this cast.
        ViewHolder holder = (ViewHolder) v.getTag();
        showWelcomeInfoView(data, holder);

        // Both branches set visibility explicitly because a reused row would otherwise keep the
        // state of the message it showed before. For example, a sent message with sendshow false
        // hides the card, while a received one with receiveshow true shows it.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            //消息方向，自己发送的
            if (data.isSendshow()) {
                holder.busInfoLayout.setVisibility(View.VISIBLE);
            } else {
                holder.busInfoLayout.setVisibility(View.GONE);
            }
        } else {
            if (data.isReceiveshow()) {
                holder.busInfoLayout.setVisibility(View.VISIBLE);
            } else {
                holder.busInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Spannable getContentSummary(CustomMessage_01 data) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, final CustomMessage_01 content, UIMessage message) {
        // A row click sends a broadcast with no extras, unlike the card click, which carries the
        // message as JSON.
        Intent intent = new Intent("rong.click.businfo.action");
        LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
        // The fragment is finished only after the broadcast has been sent, using the fragment
        // returned by getFragment.
        ConversationFragment.getFragment().onFinish();
    }

    @Override
    public void onItemLongClick(View view, int position, CustomMessage_01 content, UIMessage message) {

    }

    private void showWelcomeInfoView(final CustomMessage_01 message, ViewHolder holder) {

        // Glide loads only a non-empty image string; otherwise the row's old icon is cleared.
        if (!TextUtils.isEmpty(message.getImage())) {
            Glide.with(MApplication.getApplication())
                    .load(message.getImage())
                    .into(holder.busInfoIcon);
        } else {
            Glide.clear(holder.busInfoIcon);
        }
        holder.busInfoTitleTv.setText(message.getTitle());
        holder.busInfoContentTv.setText(message.getContent());
        holder.busInfoMetaTv.setText(message.getMeta());
        holder.busInfoFromTv.setText(message.getFrom());
        // A new listener is set on every bind so the click carries the message currently shown,
        // not one captured for an earlier use of this row.
        holder.busInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("rong.click.welcome.action");
                // Gson serializes the message by reflection, so its field names become the JSON
                // keys the receiver of the broadcast reads.
                intent.putExtra("welcome", new Gson().toJson(message));
                LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                ConversationFragment.getFragment().onFinish();
            }
        });
    }


    class ViewHolder {
        LinearLayout busInfoLayout;
        ImageView busInfoIcon;
        TextView busInfoTitleTv;
        TextView busInfoContentTv;
        TextView busInfoMetaTv;
        TextView busInfoFromTv;
    }
}
