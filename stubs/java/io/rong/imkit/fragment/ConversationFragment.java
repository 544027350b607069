// Stand-in for the RongCloud IM kit's io.rong.imkit.fragment.ConversationFragment, with the
// project's own additions (customJson, portraitUri, isCloseAnim, getFragment(), onFinish(),
// getMessageAdapter(), getTargetId(), getConversationType(), sendAdditionText()): the open
// conversation's message list (registered templates; a portrait and the text for others, the
// portrait sending "rong.click.portrai.action") and an input box (chat_input) whose send
// button (chat_send) sends its text.
package io.rong.imkit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment {
    public static String customJson = "";
    public static String portraitUri = "";
    public static boolean isCloseAnim = true;

    private static ConversationFragment current;
    private Uri uri;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private MessageListAdapter adapter;
    private LinearLayout list;
    private EditText input;

    public static ConversationFragment getFragment() {
        return current;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri data = uri != null ? uri : getActivity().getIntent().getData();
        conversationType = Conversation.ConversationType.valueOf(data.getLastPathSegment().toUpperCase(Locale.ROOT));
        targetId = data.getQueryParameter("targetId");
        current = this;
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        input.setId(R.id.chat_input);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setId(R.id.chat_send);
        send.setText("发送");
        // The input bar is a plain EditText and Button rather than the kit's input extension, so
        // no emoji, voice or "+" panel entries appear, and the fragment never reads
        // RongExtensionManager's modules.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAdditionText();
            }
        });
        bar.addView(send);
        root.addView(bar);
        adapter = new MessageListAdapter(context);
        // The list is a LinearLayout inside a ScrollView rather than the kit's list view, so each
        // change removes and rebuilds every row, and getView is called here with a null
        // convertView. getView never reuses one, where the kit's adapter recycles row views.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                list.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) list.addView(adapter.getView(i, null, list));
            }
        });
        for (Message message : RongIMClient.getInstance().getHistoryMessages(conversationType, targetId)) {
            adapter.add(new UIMessage(message));
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (current == this) current = null;
    }

    /** A message sent or received: shown when it belongs to this conversation. */
    public void onMessage(Message message) {
        if (message.getConversationType() == conversationType && message.getTargetId().equals(targetId)) {
            adapter.add(new UIMessage(message));
        }
    }

    public MessageListAdapter getMessageAdapter() {
        return adapter;
    }

    public String getTargetId() {
        return targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    /** Sends the text in the input box, if any, and empties the box. */
    public void sendAdditionText() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        input.setText("");
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, TextMessage.obtain(text)), null, null, null);
    }

    public void onFinish() {
        Activity activity = getActivity();
        activity.finish();
        if (isCloseAnim) activity.overridePendingTransition(0, 0);
    }

    public class MessageListAdapter extends BaseAdapter {
        private final Context context;
        private final List<UIMessage> messages = new ArrayList<>();

        MessageListAdapter(Context context) {
            this.context = context;
        }

        void add(UIMessage message) {
            messages.add(message);
            notifyDataSetChanged();
        }

        public void remove(int position) {
            messages.remove(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public UIMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messages.get(position).getMessage().getMessageId();
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(final int position, View convertView, ViewGroup parent) {
            final UIMessage message = messages.get(position);
            final MessageContent content = message.getMessage().getContent();
            final IContainerItemProvider.MessageProvider<MessageContent> template =
                    (IContainerItemProvider.MessageProvider<MessageContent>) RongIM.getInstance().getMessageTemplate(content.getClass());
            if (template == null) return textRow(message);
            View view = template.newView(context, parent);
            template.bindView(view, position, content, message);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    template.onItemClick(v, position, content, message);
                }
            });
            return view;
        }

        private View textRow(final UIMessage message) {
            final boolean sent = message.getMessageDirection() == Message.MessageDirection.SEND;
            LinearLayout row = new LinearLayout(context);
            row.setGravity(sent ? Gravity.END : Gravity.START);
            ImageView portrait = new ImageView(context);
            portrait.setId(R.id.chat_portrait);
            portrait.setImageResource(R.drawable.rc_ic_def_msg_portrait);
            portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("rong.click.portrai.action");
                    intent.putExtra("userId", message.getMessage().getSenderUserId());
                    intent.putExtra("direction", sent ? 0 : 1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            TextView text = new TextView(context);
            MessageContent content = message.getMessage().getContent();
            text.setText(content instanceof TextMessage ? ((TextMessage) content).getContent() : message.getMessage().getObjectName());
            if (!sent) row.addView(portrait);
            row.addView(text);
            if (sent) row.addView(portrait);
            return row;
        }
    }
}
