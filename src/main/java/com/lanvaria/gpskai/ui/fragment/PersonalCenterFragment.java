/*
 * Runs the personal center screen, turning taps on its rows into navigation to another fragment, a
 * GenericActivity screen or a dialog. onCreateView inflates the layout and binds every control
 * once. onResume then sizes the two-part layout to the display rotation and fills the labels
 * through initData. Between onStart and onStop a language-change receiver is registered, and it
 * refills the labels from the current resources. Feedback text is appended to the newest crash
 * report, or saved to a new one, and then shared. The agreement dialog is built on first use,
 * reused afterwards, and stores the user's choice in preferences.
 */
package com.lanvaria.gpskai.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.bmob.v3.BmobUser;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.GenericActivity;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.AgreementDialog;
import com.lanvaria.gpskai.ui.dialog.InputContentDialog;
import com.lanvaria.gpskai.ui.dialog.PdfDialog;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every listener registered in bindViews points to this fragment, so onClick handles all taps by
 * comparing view references.
 */
public class PersonalCenterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the inflated layout from onCreateView; bindViews reads every control out of it.
     */
    private View rootView;

    private ImageView avatarImage;
    private TextView userNameText;

    private ImageView userNameIcon;
    private TextView settingText;
    private ImageView settingIcon;
    //飞行记录
    private ImageView recordIcon;
    private TextView recordText;
    //问题反馈和上报
    private ImageView feedbackIcon;
    private TextView feedbackText;
    private ImageView debugIcon;
    private TextView debugText;

    /**
     * The outer LinearLayout, whose orientation adjustLayoutForOrientation switches;
     * settingDetailLayout sits inside it, so its LayoutParams can be cast to
     * LinearLayout.LayoutParams.
     */
    private LinearLayout settingCenterLayout;
    private RelativeLayout settingDetailLayout;
    private TextView titleText;
    private ImageView backIcon;

    /**
     * Null until the privacy row is first tapped; showAgreementDialog then creates it once and
     * shows the same instance on later taps.
     */
    private AgreementDialog agreementDialog;

    /** The "me" tab's screen (the bottom bar opens it through RecordingState.gotoSettings). */
    public static PersonalCenterFragment newInstance() {
        return new PersonalCenterFragment();
    }

    /**
     * 初始化控件
     */
    private void bindViews(View rootView) {
        // These lookups must run before initData, adjustLayoutForOrientation or the language
        // receiver touch the fields, because those methods dereference them without null checks.
        settingCenterLayout = (LinearLayout) rootView.findViewById(R.id.rl_setting_center);
        settingDetailLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting_detail);

        avatarImage = (ImageView) rootView.findViewById(R.id.iv_user_touxiang);
        userNameText = (TextView) rootView.findViewById(R.id.tv_user_name);
        userNameIcon = (ImageView) rootView.findViewById(R.id.iv_user_name);


        settingText = (TextView) rootView.findViewById(R.id.rb_user_setting);
        settingIcon = (ImageView) rootView.findViewById(R.id.iv_user_setting);

        recordText = (TextView)rootView.findViewById(R.id.tv_user_record);
        recordIcon = (ImageView)rootView.findViewById(R.id.iv_user_record);

        feedbackText = (TextView)rootView.findViewById(R.id.tv_user_feedback);
        feedbackIcon = (ImageView)rootView.findViewById(R.id.iv_user_feedback);

        debugText = (TextView)rootView.findViewById(R.id.tv_user_debug);
        debugIcon = (ImageView)rootView.findViewById(R.id.iv_user_debug);

        titleText = (TextView) rootView.findViewById(R.id.tv_user_title);
        backIcon = (ImageView) rootView.findViewById(R.id.iv_user_back);

        avatarImage.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        userNameIcon.setOnClickListener(this);
        settingText.setOnClickListener(this);
        settingIcon.setOnClickListener(this);

        recordText.setOnClickListener(this);
        recordIcon.setOnClickListener(this);

        feedbackText.setOnClickListener(this);
        feedbackIcon.setOnClickListener(this);

        debugText.setOnClickListener(this);
        debugIcon.setOnClickListener(this);

        backIcon.setOnClickListener(this);
    }

    /**
     * Called on every onResume and on each language broadcast, so all labels are re-read from
     * string resources and follow the current locale.
     */
    private void initData() {
        // With login turned off, the name and its icon become INVISIBLE rather than GONE, so they
        // still take up their space in the layout.
        if (MainApplication.loginEnabled) {
            if (BmobUser.isLogin()) {
                BmobUser user = BmobUser.getCurrentUser();
                // After BmobUser.isLogin() returns true, the current user is taken to be non-null
                // and its username is shown.
                userNameText.setText(user.getUsername());
            } else {
                userNameText.setText(R.string.login_comfirm);
            }
        } else {
            userNameText.setVisibility(View.INVISIBLE);
            userNameIcon.setVisibility(View.INVISIBLE);
        }
        settingText.setText(R.string.setting);
        //飞行记录
        recordText.setText(R.string.flight_record_title);
        //用户反馈
        feedbackText.setText(R.string.setting_feedback);
        //隐私政策
        debugText.setText(R.string.privacy_policy);
        //标题
        titleText.setText(R.string.title_persional);
    }

    /**
     * 调整布局以适应当前的屏幕方向的变化
     *
     * @param configOrientation 当前的屏幕方向
     */
    private void adjustLayoutForOrientation(int configOrientation) {
        // The layout follows the display's actual rotation as read from WindowManager, and
        // getActivity() must be attached here or the system service call fails.
        Activity activity = getActivity();
        // 获取当前设备默认方向,横竖屏
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) settingDetailLayout
                .getLayoutParams();
        // In landscape the detail panel gets a fixed width taken from the larger screen dimension,
        // so the stored width/height order does not matter: for 1080 by 2340, the width is
        // (int)(2340 / 2.8) = 835 px.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // 旋转90°或270°时，左右排列
            settingCenterLayout.setOrientation(LinearLayout.HORIZONTAL);
            int widthPixels;
            if (MainApplication.screenWidth < MainApplication.screenHeight) {
                widthPixels = (int) (MainApplication.screenHeight / 2.8);
            } else {
                widthPixels = (int) (MainApplication.screenWidth / 2.8);
            }
            layoutParams.width = widthPixels;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            settingDetailLayout.setLayoutParams(layoutParams);

        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            // 旋转0°或180°时，上下排列
            settingCenterLayout.setOrientation(LinearLayout.VERTICAL);
            int heightPixels;
            if (MainApplication.screenWidth < MainApplication.screenHeight) {
                // In portrait the detail panel gets a fixed height instead: for 1080 by 2340, the
                // height is (int)(2340 / 2.3) = 1017 px. Any rotation value outside the four
                // constants leaves the layout unchanged.
                heightPixels = (int) (MainApplication.screenHeight / 2.3);
            } else {
                heightPixels = (int) (MainApplication.screenWidth / 2.3);
            }
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = heightPixels;
            settingDetailLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is adjusted only while orientation is not locked. orientationMode 0, 1 or 2
        // picks the value passed, and any other mode skips the adjustment.
        if (!app.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();
            int orientation = app.orientationMode;
            if (orientation == 0) {
                adjustLayoutForOrientation(configuration.orientation);
            } else if (orientation == 1) {
                adjustLayoutForOrientation(Configuration.ORIENTATION_PORTRAIT);
            } else if (orientation == 2) {
                adjustLayoutForOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        // Running initData on every resume refreshes the user name, for example after returning
        // from the login screen.
        initData();
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the split whenever this fragment receives a configuration change, so rotation
        // updates the arrangement without inflating again.
        adjustLayoutForOrientation(newConfig.orientation);
    }


    //当用户点击用户名和头像时，则判断用户是否登录
    //如果登录则则展示详细的个人界面
    //否则进入登录注册界面
    @Override
    public void onClick(View view) {
        // A tap that AppUtil.isFastClick(500) reports as too quick is dropped before the control
        // state is set or any screen opens.
        if (AppUtil.isFastClick(500)) {
            return;
        }

        // Every accepted tap sets the shared ControlStateManager to state 2, and each dialog
        // callback below does the same.
        ControlStateManager.getInstance().setState(2);
        // Tapping the avatar or name does nothing when login is turned off. Otherwise a logged-in
        // user opens the profile editor, and anyone else goes to GenericActivity with tag 19.
        if (avatarImage == view || userNameText == view) {
            if (MainApplication.loginEnabled) {
                if (BmobUser.isLogin()) {
                    BmobUser.getCurrentUser();
                    openPersonalInfoEdit();
                } else {
                    startGenericActivity(19);
                }
            }
        } else if (settingText == view) {
            openUserSetting();
        } else if (recordText == view) {
            startGenericActivity(21);
        } else if (feedbackText == view) {
            //用户反馈
            InputContentDialog dialog = new InputContentDialog();
            dialog.setMessage(getString(R.string.msg_feedback));
            dialog.setOnContentListener(new InputContentDialog.InputContentListener() {
                @Override
                public void onConfirm(String content, String content2) {
                    ControlStateManager.getInstance().setState(2);
                    // Empty feedback writes and shares nothing.
                    if (!TextUtils.isEmpty(content)) {
                        // listFiles returns null when the directory is missing or cannot be read,
                        // and that case is turned into an empty list so the new-file branch runs.
                        File[] crashFiles = new File(StoragePaths.crashDir).listFiles();
                        List<File> fileList = crashFiles != null
                                ? Arrays.asList(crashFiles) : Collections.<File>emptyList();
                        if (fileList != null && fileList.size() > 0) {
                            //进行排序
                            Collections.sort(fileList, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    if (o1.lastModified() < o2.lastModified()) {
                                        return -1;
                                    } else if (o1.lastModified() == o2.lastModified()) {
                                        return 0;
                                    } else {
                                        return 1;
                                    }
                                }
                            });
                            File lastCrashFile = fileList.get(fileList.size() - 1);
                            // The feedback goes onto the newest existing report, prefixed with a
                            // newline so it starts on its own line. The first flag is true here,
                            // where the new-file branch passes false.
                            FileShareUtil.saveFile(lastCrashFile.getParent(), lastCrashFile.getName(), "\n问题详情：" + content, true, false);
                            FileShareUtil.shareFile(getActivity(), lastCrashFile, "text/*");
                        } else {
                           //创建文件并保存问题数据
                            String fileName = "crash-" + new Date().toString() + ".txt";
                            // This path must match what saveFile builds from the same
                            // directory and name, or the share points at a missing file.
                            String filePath = StoragePaths.crashDir + File.separator + fileName;
                            FileShareUtil.saveFile(StoragePaths.crashDir, fileName, "问题详情：" + content, false, false);
                            FileShareUtil.shareFile(getActivity(), new File(filePath), "text/*");
                        }
                    }
                }

                @Override
                public void onContentChanged(String content) {

                }
            });
            // The dialog is shown only while the fragment is attached, since it needs the
            // activity's support FragmentManager.
            if (getActivity() != null) {
                dialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
            }
        } else if (debugText == view) {
            showAgreementDialog();
        } else if (backIcon == view) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }


    /**
     * Always returns false. Because the dialog is kept in a field, its callbacks are created once
     * and act on that same instance each time.
     */
    private boolean showAgreementDialog() {
        if (agreementDialog == null) {
            agreementDialog = new AgreementDialog(getContext(), new AgreementDialog.AgreementCallback() {
                @Override
                public void onDisagree() {
                    ControlStateManager.getInstance().setState(2);
                    agreementDialog.dismiss();
                    // Disagreeing stores false and agreeing stores true under
                    // "has_agreed_with_agreement", so the last choice the user made is the one
                    // kept.
                    PrefsUtil.putBoolean(MainApplication.getInstance(), "has_agreed_with_agreement", false);
                }

                @Override
                public void onAgree() {
                    ControlStateManager.getInstance().setState(2);
                    PrefsUtil.putBoolean(app, "has_agreed_with_agreement", true);
                    agreementDialog.dismiss();
                }

                @Override
                public void onLinkClicked(int type) {
                    ControlStateManager.getInstance().setState(2);
                    Locale locale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                    } else {//<Android7.0
                        locale = Resources.getSystem().getConfiguration().locale;
                    }
                    String localeTag = locale.getLanguage() + "-" + locale.getCountry();

                    boolean isChinese = true;
                    String languageCode = "-1";
                    // A stored "language_code" of "-1" (also the default) means follow the system
                    // locale, where any language containing "zh" counts as Chinese. "1" means
                    // Chinese, and any other stored value means English: for example, a stored "2"
                    // opens user_agreement_en.html.
                    SharedPreferences userSetting = PrefsUtil.getPreferences(app.getApplicationContext());
                    languageCode = userSetting.getString("language_code", "-1");
                    if (!"-1".equals(languageCode)) {
                        if (languageCode.equals("1")) {
                            isChinese = true;
                        } else {
                            isChinese = false;
                        }
                    } else {
                        if (AppUtil.getSystemLocale().getLanguage().contains("zh")) {
                            isChinese = true;
                        } else {
                            isChinese = false;
                        }
                    }

                    // Link type 1 opens the user agreement and type 2 the privacy policy, each
                    // under its own fragment tag. Any other type opens nothing.
                    if (type == 1) {
                        String fileName = "";//用户协议
                        if (isChinese) {
                            fileName = "user_agreement.html";
                        } else {
                            fileName = "user_agreement_en.html";
                        }
                        PdfDialog.newInstance(fileName).show(getFragmentManager(), "user_agreement");
                    } else if (type == 2) {//隐私政策
                        String fileName = "";
                        //隐私协议
                        if (isChinese) {
                            fileName = "user_policy.html";
                        } else {
                            fileName = "user_policy_en.html";
                        }
                        PdfDialog.newInstance(fileName).show(getFragmentManager(), "user_policy");
                    }
                }
            });
        }
        agreementDialog.show();
        return false;
    }

    /**
     * 语言变化的消息广播接受者
     * <p>
     * 当语言改变后重新绑定资源
     */

    private final BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A broadcast without an action is ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                // Only this action is handled. Reloading the labels makes them pick up resources
                // for the newly chosen language.
                case "com.lanvaria_language_change":
                    //语言已经更换，重新绑定资源
                    initData();
                    if (MainApplication.loginEnabled) {
                        if (BmobUser.isLogin()) {
                            BmobUser user = BmobUser.getCurrentUser();
                            userNameText.setText(user.getUsername());
                        } else {
                            userNameText.setText(R.string.login_comfirm);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // 注册广播接收者监听语言切换的消息
        final IntentFilter intentFilter = new IntentFilter("com.lanvaria_language_change");

        // Registering on the application context in onStart and unregistering in onStop keeps each
        // registration paired. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, so these two calls must stay together.
        MainApplication.getInstance().registerReceiver(languageChangeReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 注销广播监听者
        MainApplication.getInstance().unregisterReceiver(languageChangeReceiver);
    }


    private void startGenericActivity(int keyFragmentTag) {
        // GenericActivity picks what to show from the int under "key_fragment_tag". The slide
        // animation call dereferences getActivity() without a null check, so the fragment must be
        // attached.
        Intent intent = new Intent(getActivity(), GenericActivity.class);
        intent.putExtra("key_fragment_tag", keyFragmentTag);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom,
                R.anim.slide_out_top);
    }

    private void openPersonalInfoEdit() {
        if (getActivity() == null) {
            return;
        }
        // Looks up the editor by its simple class name tag, so repeated taps reuse an existing
        // instance instead of stacking new ones. The cast requires the host activity to be
        // MainActivity.
        BaseFragment fragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(PersonalInfoEditFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new PersonalInfoEditFragment();
        }
        ((MainActivity) getActivity()).showFragment(R.id.container, fragment, fragment.getClass().getSimpleName());
    }

    private void openUserSetting() {
        if (getActivity() == null) {
            return;
        }
        // Reuses the settings fragment in the same way, looking it up under its simple class name
        // tag and showing it in R.id.container through MainActivity.
        BaseFragment fragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(UserSettingFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new UserSettingFragment();
        }
        ((MainActivity) getActivity()).showFragment(R.id.container, fragment, fragment.getClass().getSimpleName());
    }

}
