/*
 * Shows a RongIM conversation screen under a custom navigation bar, or, when RongContext has no
 * instance, hands control back to DaemonActivity and closes. On the normal path it records itself
 * in the static mActivity and an activity stack, looks up the bar views, then fills them from the
 * launching Intent's data URI and from static settings (subTitle, isShowRight, navBarJson) that
 * callers must set before starting it. Remote images load on background threads, and each bitmap
 * setter posts its work back to the UI thread. Back and right-icon clicks send local broadcasts
 * and close through onFinish, whose exit animation depends on isCloseAnim.
 */
package com.zalrevio.plugin.rongyun.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.MApplication;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.rongyun.util.ActivityStackManagerUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.AlertDialog;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class ConversationActivity extends FragmentActivity {

    private String mTargetId;

    private String mTargetIds;

    private Conversation.ConversationType mConversationType;

    private TextView mTitle;

    private TextView mSubTitle;

    private ImageView mBack;

    private ImageView rightImgOne;

    private ImageView rightImgTwo;

    /**
     * Phone number taken from rightSubParam.value; it is kept in a field so callPhone can still
     * reach it when the permission result arrives later.
     */
    private String number;

    /**
     * Looked up only while navBarJson is non-null; setBarBg draws into it from the UI thread.
     */
    private RelativeLayout bar;

    /**
     * Broadcast through LocalBroadcastManager by the back button and by onBackPressed.
     */
    public static final String GOBACK_ACTION = "rong.goback.action";

    /**
     * Broadcast after a click on rightImgOne, along with a separate user-info broadcast.
     */
    public static final String CLICK_RIGHT_ICON_ACTION = "rong.click.right_icon.action";

    /**
     * Broadcast when rightImgTwo is clicked and rightSubParam is missing or its type is not 1.
     */
    public static final String CLICK_SUB_RIGHT_ICON_ACTION = "rong.click.sub.right_icon.action";

    /**
     * This code and the camera code are matched in onRequestPermissionsResult, and a denial shows
     * a toast.
     */
    public static int REQUEST_AUDIO_PERMISSION_CODE = 100;

    public static int REQUEST_CAMERA_PERMISSION_CODE = 101;

    /**
     * Used by the call dialog. When it is granted, onRequestPermissionsResult places the call.
     */
    public static int REQUEST_CALL_PHONE_PERMISSION_CODE = 102;

    /**
     * Set only on the normal onCreate path and reset to null in onDestroy.
     */
    public static ConversationActivity mActivity;

    /**
     * Read on every getIntentData call. An empty value hides the subtitle unless navBarJson
     * supplies barSubTitle.
     */
    public static String subTitle = "";

    /**
     * Controls whether rightImgOne is shown. It also decides whether rightImgTwo is pinned to the
     * bar's right edge.
     */
    public static boolean isShowRight = false;

    /**
     * When true, onFinish closes with no transition animation.
     */
    public static boolean isCloseAnim = false;

    /**
     * Optional bar styling with the keys leftIconPath, barTitle, barFontSize, barSubTitle,
     * barSubTitleFontSize, barColor, barTitleColor, barSubTitleColor, rightIconPath,
     * rightSubIconPath and rightSubParam.
     */
    public static JSONObject navBarJson;

    ConversationFragment fragment;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a RongContext, no layout or listeners are set up here. DaemonActivity is brought
        // forward instead, and the flags reuse its existing instance and clear the activities
        // above it rather than stacking a new copy; this screen closes.
        if (RongContext.getInstance()==null){
            Intent baseIntent = new Intent(this, DaemonActivity.class);
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(baseIntent);
            finish();
        }else {
            mActivity = this;
            // Paired with popActivity in onDestroy.
            ActivityStackManagerUtils.getActivityStackManager().pushActivity(this);
            setContentView(ResourceUtils.layout("rc_conversation"));
            Intent intent = getIntent();
            // setActionBar has to run before getIntentData, because getIntentData writes into the
            // views that setActionBar looks up.
            setActionBar();
            getIntentData(intent);
            // Forwards RongIM's permission requests to this activity so the results reach
            // onRequestPermissionsResult. Below Android M nothing is requested, since permissions
            // there are granted at install time.
            RongContext.getInstance().setRequestPermissionListener(new RongIM.RequestPermissionsListener() {
                @Override
                public void onPermissionRequest(String[] permissions, int requestCode) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permissions, requestCode);
                    }
                }
            });
        }
    }

    private void getIntentData(Intent intent) {

        // The Intent must carry a data URI, because getData() is dereferenced without a check. A
        // missing query parameter just yields null.
        mTargetId = intent.getData().getQueryParameter("targetId");
        mTargetIds = intent.getData().getQueryParameter("targetIds");
        // A URI ending in /conversation/private becomes "PRIVATE" and maps to
        // ConversationType.PRIVATE. A segment with no matching constant makes valueOf throw
        // IllegalArgumentException. Locale.ROOT keeps the upper-casing the same on every device
        // locale.
        mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.ROOT));
        setActionBarTitle(intent.getData().getQueryParameter("title"));
        if(!TextUtils.isEmpty(subTitle)){
            mSubTitle.setVisibility(View.VISIBLE);
            mSubTitle.setText(subTitle);
        }else{
            mSubTitle.setVisibility(View.GONE);
        }


        // INVISIBLE still reserves the icon's space in the layout, unlike GONE, so the nearby
        // views stay where they are.
        if(isShowRight){
            rightImgOne.setVisibility(View.VISIBLE);
        }else{
            rightImgOne.setVisibility(View.INVISIBLE);
        }

        // Without navBarJson the bar keeps its layout defaults plus the title from the URI and the
        // static settings above.
        if (navBarJson != null) {
            final String leftIconPath = navBarJson.optString("leftIconPath");

            //设置左上角按钮
            if (!TextUtils.isEmpty(leftIconPath)) {
                // The "http" prefix also matches https. Any other value is treated as a file path
                // and resolved through FileUtils.getAbsolutePath.
                if (leftIconPath.startsWith("http")) {
                    //本地没有相应资源，可以先从网络获取
                    new Thread() {// 获取资源比较费时操作，另起线程处理，否则主线程会阻塞
                        @Override
                        public void run() {
                            // try-with-resources closes the stream. decodeStream gives null for
                            // data it cannot decode, and setLeftIcon ignores null, so a failed
                            // download leaves the layout's icon in place.
                            try (InputStream in = new URL(leftIconPath).openStream()) {
                                setLeftIcon(BitmapFactory.decodeStream(in));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                } else {
                    // Local files are decoded on the calling thread. A missing file gives null and
                    // changes nothing.
                    setLeftIcon(BitmapFactory.decodeFile(FileUtils.getAbsolutePath(leftIconPath)));
                }
            }

            //修改标题
            if (!TextUtils.isEmpty(navBarJson.optString("barTitle"))) {
                // barTitle replaces the title from the URI. setTextSize(float) takes scaled
                // pixels, with a default of 18.
                mTitle.setText(navBarJson.optString("barTitle"));
                mTitle.setTextSize(navBarJson.optInt("barFontSize",18));
            }

            //修改副标题
            if (!TextUtils.isEmpty(navBarJson.optString("barSubTitle"))) {
                // Shows the subtitle even when the static subTitle was empty, replacing its text.
                mSubTitle.setVisibility(View.VISIBLE);
                mSubTitle.setText(navBarJson.optString("barSubTitle"));
                mSubTitle.setTextSize(navBarJson.optInt("barSubTitleFontSize",11));
            }

            // Color.parseColor throws on a malformed string, and the empty catch swallows that. A
            // bad barColor skips both text-color steps, and a bad barTitleColor skips
            // barSubTitleColor, while the icon handling below still runs.
            try {
                bar = (RelativeLayout) findViewById(ResourceUtils.id("rela_navbar"));
                // The white fallback applies only when the key is absent. An explicit empty string
                // skips the background step through the isEmpty check.
                final String barColor = navBarJson.optString("barColor", "#ffffff");
                if (!TextUtils.isEmpty(barColor)) {
                    if (barColor.startsWith("#")) {
                        bar.setBackgroundColor(Color.parseColor(barColor));
                    }
                    else {
                        // A value that does not start with "#" is taken as an image source. The
                        // old background is dropped first, so the bar stays blank until the image
                        // arrives.
                        bar.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
                        if(barColor.startsWith("http")){
                            //本地没有相应资源，可以先从网络获取
                            new Thread() {// 获取资源比较费时操作，另起线程处理，否则主线程会阻塞
                                @Override
                                public void run() {
                                    try (InputStream in = new URL(barColor).openStream()) {
                                        setBarBg(BitmapFactory.decodeStream(in));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();

                        }else {
                            // Unlike the icon paths, this one goes to decodeFile as given, without
                            // FileUtils.getAbsolutePath.
                            setBarBg(BitmapFactory.decodeFile(barColor));
                        }
                    }
                }
                // The defaults are black for the title and grey for the subtitle.
                mTitle.setTextColor(Color.parseColor(navBarJson.optString("barTitleColor", "#000000")));
                mSubTitle.setTextColor(Color.parseColor(navBarJson.optString("barSubTitleColor", "#999999")));
            } catch (Exception e) {
            }

            // Same pattern as the left icon: http URLs load on a background thread, and other
            // values go through FileUtils as a local path.
            final String rightIconPath = navBarJson.optString("rightIconPath");
            if (!TextUtils.isEmpty(rightIconPath)) {
                if (rightIconPath.startsWith("http")) {
                    //本地没有相应资源，可以先从网络获取
                    new Thread() {// 获取资源比较费时操作，另起线程处理，否则主线程会阻塞
                        @Override
                        public void run() {
                            try (InputStream in = new URL(rightIconPath).openStream()) {
                                setRightIcon(BitmapFactory.decodeStream(in));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                } else {
                    setRightIcon(BitmapFactory.decodeFile(FileUtils.getAbsolutePath(rightIconPath)));
                }
            }

            // The key here is "rightSubIconPath". rightImgTwo becomes visible only after this
            // bitmap decodes.
            final String subRightIconPath = navBarJson.optString("rightSubIconPath");
            if (!TextUtils.isEmpty(subRightIconPath)) {
                if (subRightIconPath.startsWith("http")) {
                    //本地没有相应资源，可以先从网络获取
                    new Thread() {// 获取资源比较费时操作，另起线程处理，否则主线程会阻塞
                        @Override
                        public void run() {
                            try (InputStream in = new URL(subRightIconPath).openStream()) {
                                setRightSubIcon(BitmapFactory.decodeStream(in));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                } else {
                    setRightSubIcon(BitmapFactory.decodeFile(FileUtils.getAbsolutePath(subRightIconPath)));
                }
            }
        }

    }

    /**
     * Runs on the UI thread because it can be called from a download thread. WRAP_CONTENT sizes
     * the view to the bitmap, and the 32-pixel left padding keeps it off the edge.
     */
    private void setLeftIcon(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    mBack.setImageBitmap(bitmap);
                    ViewGroup.LayoutParams layoutParams = mBack.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mBack.setPadding(32,0,0,0);
                    mBack.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Mirrors setLeftIcon for rightImgOne, with the 32-pixel padding on the right side.
     */
    private void setRightIcon(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    rightImgOne.setImageBitmap(bitmap);
                    ViewGroup.LayoutParams layoutParams = rightImgOne.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    rightImgOne.setPadding(0,0,32,0);
                    rightImgOne.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * If rightImgOne is hidden (isShowRight false), this icon is pinned to the parent's right edge
     * with the edge padding. Otherwise it keeps its layout position beside rightImgOne.
     */
    private void setRightSubIcon(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    rightImgTwo.setVisibility(View.VISIBLE);
                    rightImgTwo.setImageBitmap(bitmap);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rightImgTwo.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if(!isShowRight) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rightImgTwo.setPadding(0, 0, 32, 0);
                    }
                    rightImgTwo.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Posts to the UI thread, and a null bitmap leaves the already cleared background as it is.
     */
    private void setBarBg(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    bar.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        });
    }

    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {

        fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.id("conversation"));

        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId",mTargetId)
                .build();
        fragment.setUri(uri);
    }

    /**
     * Finds the bar views through ResourceUtils resource names and wires their clicks.
     * getIntentData relies on these fields being set first.
     */
    private void setActionBar() {
        mTitle = (TextView) findViewById(ResourceUtils.id("title"));
        mSubTitle = (TextView) findViewById(ResourceUtils.id("sub_title"));
        mBack = (ImageView) findViewById(ResourceUtils.id("img_back"));
        rightImgOne = (ImageView) findViewById(ResourceUtils.id("img_right_one"));
        rightImgTwo = (ImageView) findViewById(ResourceUtils.id("img_right_two"));

        // Does the same as onBackPressed: it broadcasts GOBACK_ACTION, then closes with the
        // configured animation.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(new Intent(GOBACK_ACTION));
                onFinish();
            }
        });

        rightImgOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction extra of 1 goes with the user-info broadcast.
                // CLICK_RIGHT_ICON_ACTION is sent next as a separate broadcast.
                Intent userInfoIntent = new Intent("rong.click.userinfo.action");
                userInfoIntent.putExtra("direction",1);
                LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(userInfoIntent);
                Intent intent = new Intent(CLICK_RIGHT_ICON_ACTION);
                LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                onFinish();
            }
        });

        rightImgTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no navBarJson, a click on this icon does nothing.
                if(navBarJson!=null) {
                    JSONObject paramObject = navBarJson.optJSONObject("rightSubParam");
                    if(paramObject!=null){
                        // Type 1 shows a dialog titled with the number, where "呼叫" places the call
                        // and "取消" only dismisses it. Any other type, or a missing rightSubParam,
                        // broadcasts CLICK_SUB_RIGHT_ICON_ACTION and closes the screen.
                        if(paramObject.optInt("type")==1){
                            number = paramObject.optString("value");
                            new AlertDialog.Builder(ConversationActivity.this).setTitle(number).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If permission is already held, the call is placed at once.
                                    // Otherwise the request's result comes back to
                                    // onRequestPermissionsResult, which calls callPhone when it is
                                    // granted.
                                    if(checkPermission()){
                                        callPhone();
                                    }else{
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},REQUEST_CALL_PHONE_PERMISSION_CODE);
                                        }
                                    }
                                }
                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                        }else {
                            Intent intent = new Intent(CLICK_SUB_RIGHT_ICON_ACTION);
                            LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                            onFinish();
                        }
                    }else{
                        Intent intent = new Intent(CLICK_SUB_RIGHT_ICON_ACTION);
                        LocalBroadcastManager.getInstance(MApplication.getApplication()).sendBroadcast(intent);
                        onFinish();
                    }
                }

            }
        });
    }

    private boolean checkPermission(){
        // Before Android M, CALL_PHONE is granted at install, so it counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    private void callPhone(){
        // ACTION_CALL dials without a confirmation screen and needs CALL_PHONE. A stored number of
        // 123 becomes the URI tel:123.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        startActivity(intent);
    }

    private void setActionBarTitle(String title){
        mTitle.setText(title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_AUDIO_PERMISSION_CODE || requestCode == REQUEST_CAMERA_PERMISSION_CODE){
            // An empty result array, as when the request is cancelled, counts as a denial. Only
            // the first permission's result is checked.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"权限获取失败,无法正常使用",Toast.LENGTH_SHORT).show();
            }

        }

        if(requestCode == REQUEST_CALL_PHONE_PERMISSION_CODE){
            // When granted, the call uses the number stored when the dialog was shown.
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                callPhone();
            }else{
                Toast.makeText(this,"打电话权限获取失败,无法正常使用",Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void onFinish() {
        // overridePendingTransition, called right after finish, sets this screen's exit animation,
        // and 0, 0 turns it off. getIdentifier returns 0 for a missing anim resource, which also
        // means no animation.
        finish();
        if(isCloseAnim){
            overridePendingTransition(0, 0);
        }else{
            overridePendingTransition(getResources().getIdentifier("rong_left_in", "anim", getPackageName()), getResources().getIdentifier("rong_right_out", "anim", getPackageName()));
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the same back broadcast as the back button, so listeners cannot tell the two
        // apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(GOBACK_ACTION));
        onFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference and pops the stack entry pushed in onCreate.
        mActivity = null;
        ActivityStackManagerUtils.getActivityStackManager().popActivity(this);
    }
}
