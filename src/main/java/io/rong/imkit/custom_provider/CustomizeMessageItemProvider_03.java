/*
 * Renders CustomMessage_03 items in a conversation list as cards built from the JSON inside the
 * message's send or receive string. newView inflates one of two layouts according to the
 * provider's uiType field and caches the found child views in a ViewHolder tag. bindView picks the
 * JSON by message direction and styles the bubble. showBusInfoView then fills the title, icon and
 * content, plus either a send button or the from, meta and extra rows. Clicks are reported as
 * local broadcasts carrying the card JSON. uiType starts at 0, so the default layout is used until
 * setUiType is called.
 */
package io.rong.imkit.custom_provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalrevio.core.MApplication;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息的展示类
 *
 */


@ProviderTag(
        messageContent = CustomMessage_03.class,
        showProgress = false,
        showPortrait = false
)
public class CustomizeMessageItemProvider_03 extends IContainerItemProvider.MessageProvider<CustomMessage_03> {

    /**
     * Shared across every bind: the title branch sets this, and the extra branch of the same call
     * reads it to decide on the padding view.
     */
    private  boolean isTitleShown =false;
    private  boolean isExtraShown =false;
    /**
     * Chooses both the inflated layout and which holder fields showBusInfoView touches. This is
     * the provider's value, not the per-message uiType that bindView checks.
     */
    private int uiType;//消息不同的样式 0 或 1


    @Override
    public Spannable getContentSummary(CustomMessage_03 data) {
        return null;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = null;

        ViewHolder holder = null;
        // Layout 1 has a send button but no from, meta, extra, padding or line views, so those
        // holder fields stay null and code that uses them must run only for the default layout.
        if(uiType ==1) {
            view = LayoutInflater.from(context).inflate(R.layout.rc_custom_03, null);
            holder = new ViewHolder();
            holder.busInfoLayout = (LinearLayout) view.findViewById(R.id.ll_businfo);
            holder.busInfoIcon = (ImageView) view.findViewById(R.id.img_businfo_icon);
            holder.busInfoTitleTv = (TextView) view.findViewById(R.id.tv_businfo_title);
            holder.busInfoContentTv = (TextView) view.findViewById(R.id.tv_businfo_content);
            holder.imgSendBtn = (ImageView) view.findViewById(R.id.img_btn);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.rc_custom_01, null);
            holder = new ViewHolder();
            holder.busInfoLayout = (LinearLayout) view.findViewById(R.id.ll_businfo);
            holder.busInfoIcon = (ImageView) view.findViewById(R.id.img_businfo_icon);
            holder.busInfoTitleTv = (TextView) view.findViewById(R.id.tv_businfo_title);
            holder.busInfoContentTv = (TextView) view.findViewById(R.id.tv_businfo_content);
            holder.busInfoMetaTv = (TextView) view.findViewById(R.id.tv_businfo_meta);
            holder.busInfoFromTv = (TextView) view.findViewById(R.id.tv_businfo_from);
            holder.extraLayout = (LinearLayout) view.findViewById(R.id.ll_extar);
            holder.extraTipTv = (TextView) view.findViewById(R.id.tv_extra_tip);
            holder.paddingView = view.findViewById(R.id.pading);
            holder.line = view.findViewById(R.id.line);

        }


        // The holder is stored as the view's tag so bindView can fetch it from a recycled view
        // without looking up the children again.
        view.setTag(holder);
        return view;
    }

    @Override


    public void bindView(View v, final int position, final CustomMessage_03 content, UIMessage message) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        v.setVisibility(View.VISIBLE);
        try {

            // Sent messages render the send JSON and received messages render the receive JSON. If
            // the text does not parse, the rest of the bind is skipped and the row is hidden.
            if (message.getMessageDirection() == Message.MessageDirection.SEND) {
                holder.busInfoLayout.setBackgroundResource(R.drawable.rc_ic_bubble_right_white);
                final JSONObject sendJsonObject = new JSONObject(content.getSend());
                showBusInfoView(sendJsonObject,holder,content,position);
                // The plain right bubble is kept only when sendBtnPath is empty, the message's own
                // uiType is not 0 and isDisplayPortrait is true, and a missing isDisplayPortrait
                // counts as false. Any other combination switches to the template background with
                // padding.
                if (!TextUtils.isEmpty(sendJsonObject.optString("sendBtnPath")) ||  content.getUiType() == 0|| !sendJsonObject.optBoolean("isDisplayPortrait")) {
                    holder.busInfoLayout.setBackgroundResource(R.drawable.rc_template_bg);
                    // Twelve density-independent pixels are converted with the fragment activity's
                    // display metrics, for example 24 pixels at density 2.0, and applied on all
                    // four sides.
                    int padding =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                            ConversationFragment.getFragment().getActivity().getResources().getDisplayMetrics());
                    holder.busInfoLayout.setPadding(padding, padding,padding, padding);
                }
            } else {
                holder.busInfoLayout.setBackgroundResource(R.drawable.rc_ic_bubble_left);
                JSONObject receiveJsonObject = new JSONObject(content.getReceive());
                showBusInfoView(receiveJsonObject,holder,content,position);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            v.setVisibility(View.GONE);
        }

    }

    private void showBusInfoView(final JSONObject jsonObject, final ViewHolder holder, final CustomMessage_03 content, final int position) {

        if(jsonObject != null ) {

            // Without a title, the whole card is hidden and isTitleShown is cleared, but the
            // uiType 0 rows below are still updated.
            if(!jsonObject.has("title")) {
                holder.busInfoLayout.setVisibility(View.GONE);
                isTitleShown =false;
            }else {
                holder.busInfoLayout.setVisibility(View.VISIBLE);
                isTitleShown =true;
                holder.busInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the full card JSON under the businfo key to local receivers of
                        // this action, then closes the conversation through the fragment's
                        // onFinish.
                        Intent intent = new Intent("rong.click.businfo.action");
                        intent.putExtra("businfo", jsonObject.toString());
                        LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                        ConversationFragment.getFragment().onFinish();
                    }
                });


                String iconUrl = jsonObject.optString("image");
                if(!TextUtils.isEmpty(iconUrl)) {
                    Glide.with(MApplication.getApplication()).load(iconUrl).into(holder.busInfoIcon);
                }else {
                    // Clearing the icon when there is no image URL stops a recycled view from
                    // keeping the previous card's picture.
                    Glide.clear(holder.busInfoIcon);
                }
                //设置 title
                holder.busInfoTitleTv.setText(jsonObject.optString("title"));
                //设置最多两行
                ViewTreeObserver vto = holder.busInfoTitleTv.getViewTreeObserver();
                // Clamps the title to at most two lines, once: setLines lays the view out again, so
                // the listener leaves before it. A title that wraps to three lines shows two, and a
                // one-line title stays one. Returning true lets drawing continue.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        holder.busInfoTitleTv.getViewTreeObserver().removeOnPreDrawListener(this);
                        int line = holder.busInfoTitleTv.getLineCount();
                        if (line > 2) {
                            line = 2;
                        }
                        holder.busInfoTitleTv.setLines(line);
                        return true;
                    }
                });

                holder.busInfoContentTv.setText(jsonObject.optString("content"));
                if(uiType==1) {

                    // The button appears only with a non-empty sendBtnPath while isSend is false
                    // or missing.
                    if(!TextUtils.isEmpty(jsonObject.optString("sendBtnPath")) && !jsonObject.optBoolean("isSend")) {
                        holder.imgSendBtn.setVisibility(View.VISIBLE);
                        String path = jsonObject.optString("sendBtnPath");
                        if(!TextUtils.isEmpty(path)) {
                            if(path.startsWith("file://")) {
                                path = Uri.parse(path).getPath();
                            }
                        }
                        holder.imgSendBtn.setImageBitmap(BitmapFactory.decodeFile(path));
                        holder.imgSendBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The bound row is removed from the adapter first. Then a copy of
                                // the message goes to the current conversation target with
                                // sendBtnPath blanked and extra emptied, so the resent card binds
                                // without the button, and receive and uiType carry over. If the
                                // send JSON does not parse, the row stays removed and nothing is
                                // sent.
                                ConversationFragment.getFragment().getMessageAdapter().remove(position);
                                ConversationFragment.getFragment().getMessageAdapter().notifyDataSetChanged();
                                try {

                                    JSONObject sendObject = new JSONObject(content.getSend());
                                    sendObject.put("sendBtnPath", "");
                                    CustomMessage_03 businfoTextMessage = CustomMessage_03.obtain(sendObject.toString(), content.getReceive(), "",content.getUiType());
                                    Message message = Message.obtain(ConversationFragment.getFragment().getTargetId(),ConversationFragment.getFragment().getConversationType(),businfoTextMessage);
                                    RongIM.getInstance().sendMessage(message,null,null, (IRongCallback.ISendMessageCallback)null);
                                    ConversationFragment.getFragment().sendAdditionText();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else {
                        holder.imgSendBtn.setVisibility(View.GONE);
                    }

                }

            }


            if(uiType==0) {

                // The from text and its divider line are shown or hidden together.
                if(TextUtils.isEmpty(jsonObject.optString("from"))) {
                    holder.busInfoFromTv.setVisibility(View.GONE);
                    holder.line.setVisibility(View.GONE);
                }else {
                    holder.busInfoFromTv.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.VISIBLE);
                    holder.busInfoFromTv.setText(jsonObject.optString("from"));
                }

                if(TextUtils.isEmpty(jsonObject.optString("meta"))) {
                    holder.busInfoMetaTv.setVisibility(View.GONE);
                }else {
                    holder.busInfoMetaTv.setVisibility(View.VISIBLE);
                    holder.busInfoMetaTv.setText(jsonObject.optString("meta"));
                }

                // optJSONObject gives null when extra is missing or not an object, which hides the
                // extra row and clears isExtraShown.
                JSONObject extraJson = jsonObject.optJSONObject("extra");
                if (extraJson !=null) {
                    isExtraShown =true;
                    holder.extraLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent("rong.click.extratipbtn.action");
                            intent.putExtra("businfo", jsonObject.toString());
                            LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                            ConversationFragment.getFragment().onFinish();
                        }
                    });
                    holder.extraLayout.setVisibility(View.VISIBLE);
                    // Builds "tip tipBtn" and colors only the trailing tipBtn text. With tip "Need
                    // help?" and tipBtn "Ask", the text is 14 characters long and the span covers
                    // 11 to 14.
                    SpannableString sp = new SpannableString(extraJson.optString("tip") + " " + extraJson.optString("tipBtn"));
                    sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2968ce")), sp.length() - extraJson.optString("tipBtn").length(),
                            sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.extraTipTv.setText(sp);
                } else {
                    isExtraShown =false;
                    holder.extraLayout.setVisibility(View.GONE);
                }
                // The padding view shows only when both the title card and the extra row were
                // shown in this same call.
                if(isTitleShown && isExtraShown) {
                    holder.paddingView.setVisibility(View.VISIBLE);
                }else {
                    holder.paddingView.setVisibility(View.GONE);
                }
            }




        } else {
            // Hides the card and the default layout's extra and padding views.
            holder.busInfoLayout.setVisibility(View.GONE);
            holder.extraLayout.setVisibility(View.GONE);
            holder.paddingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int position, CustomMessage_03 content, UIMessage message) {}

    @Override
    public void onItemLongClick(View view, int position, CustomMessage_03 content, UIMessage message) {}


    /**
     * Takes effect for views created and bound afterwards, since both newView and showBusInfoView
     * read this field.
     */
    public void  setUiType(int uiType) {
        this.uiType =uiType;
    }

    /**
     * Holds the child views found in newView; fields the inflated layout lacks stay null.
     */
    class ViewHolder {
        LinearLayout busInfoLayout;
        ImageView busInfoIcon;
        TextView busInfoTitleTv;
        TextView busInfoContentTv;
        TextView busInfoMetaTv;
        TextView busInfoFromTv;
        LinearLayout extraLayout;
        TextView extraTipTv;
        View paddingView;
        ImageView imgSendBtn;
        View line;
    }
}
