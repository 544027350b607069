/*
 * Renders a business-type message as a row with sender and receiver variants, an HTML-formatted
 * body and a tip line, without the library's own portrait or progress. newView keeps the context
 * it is given and caches child views in a ViewHolder tag. bindView uses that saved context for
 * Glide, so newView must have run on this provider first. A received message takes its portrait
 * from the message itself, a sent one from the static portrait URI on the conversation fragment,
 * and each case shows only that side's icon and text. Tapping the visible icon sends a local
 * broadcast and finishes the conversation fragment, while row clicks and long clicks do nothing.
 */
package io.rong.imkit.custom_provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalrevio.core.MApplication;

import io.rong.imkit.R;
import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * <业务相关消息显示模板>
 */
@ProviderTag(messageContent = CustomMessage_02.class, showPortrait = false, showProgress = false)
public class CustomizeMessageItemProvider_02 extends IContainerItemProvider.MessageProvider<CustomMessage_02> {

    /**
     * Set in newView and used by every later bindView; it holds the context last passed to
     * newView.
     */
    private Context mContext;

    @Override
    public View newView(Context context, ViewGroup group) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.rc_custom_02, null);
        ViewHolder holder = new ViewHolder();

        holder.customLayout = (RelativeLayout) view.findViewById(R.id.rela_interview);

        holder.customSendIcon = (ImageView) view.findViewById(R.id.img_send_custom);

        holder.customReceiveIcon = (ImageView) view.findViewById(R.id.img_receive_custom);

        holder.customSendContentTv = (TextView) view.findViewById(R.id.tv_send_custom_content);

        holder.customReceiveContentTv = (TextView) view.findViewById(R.id.tv_receive_custom_content);

        holder.customTipTv = (TextView) view.findViewById(R.id.tv_custom_tip);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View v, int position, final CustomMessage_02 data, UIMessage message) {

        ViewHolder holder = (ViewHolder) v.getTag();

        if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {

            // If loading the message's portrait fails, the default portrait drawable is shown
            // instead.
            Glide.with(mContext)
                    .load(data.getPortraitUri())
                    .error(R.drawable.rc_ic_def_msg_portrait)
                    .into(holder.customReceiveIcon);
            // The body is parsed as HTML, so tags in the content become styled text rather than
            // literal markup.
            holder.customReceiveContentTv.setText(Html.fromHtml(data.getContent()));

            holder.customReceiveContentTv.setVisibility(View.VISIBLE);
            holder.customReceiveIcon.setVisibility(View.VISIBLE);

            // The other side's views are hidden on every bind since a reused row may have shown a
            // message in the opposite direction.
            holder.customSendContentTv.setVisibility(View.GONE);
            holder.customSendIcon.setVisibility(View.GONE);

            holder.customReceiveIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("rong.click.userinfo.action");
                    // 1 marks a click on the received side, and the sent side below uses 0.
                    intent.putExtra("direction", 1);
                    LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                    ConversationFragment.getFragment().onFinish();
                }
            });
        } else {

            // The sender's portrait comes from the static field on ConversationFragment, not from
            // the message, so every sent row shows the same image.
            Glide.with(mContext)
                    .load(ConversationFragment.portraitUri)
                    .error(R.drawable.rc_ic_def_msg_portrait)
                    .into(holder.customSendIcon);
            holder.customSendContentTv.setText(Html.fromHtml(data.getContent()));

            holder.customSendContentTv.setVisibility(View.VISIBLE);
            holder.customSendIcon.setVisibility(View.VISIBLE);

            holder.customReceiveContentTv.setVisibility(View.GONE);
            holder.customReceiveIcon.setVisibility(View.GONE);
            // The same broadcast as the received side but with direction 0. The fragment is
            // finished after sending it.
            holder.customSendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("rong.click.userinfo.action");
                    intent.putExtra("direction", 0);
                    LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                    ConversationFragment.getFragment().onFinish();
                }
            });
        }

        // Set after both branches, so the tip appears for either direction.
        holder.customTipTv.setText(data.getTip());
    }

    @Override
    public Spannable getContentSummary(CustomMessage_02 data) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, final CustomMessage_02 content, UIMessage message) {

    }

    @Override
    public void onItemLongClick(View view, int position, CustomMessage_02 content, UIMessage message) {

    }

    class ViewHolder {
        RelativeLayout customLayout;
        ImageView customReceiveIcon;
        ImageView customSendIcon;
        TextView customTipTv;
        TextView customReceiveContentTv;
        TextView customSendContentTv;
    }
}
