/*
 * Collects an email address either to start registration or to reset a password, chosen by the
 * IS_RESETPW extra. In registration mode the agreement and policy lines get clickable spans
 * opening ProtocolActivity, and both check images must be ticked before continuing. Next validates
 * the email, then asks the AC account manager whether it exists. Registration proceeds only for a
 * new address and reset only for a known one, and each hands the email to RegisterActivity2 with
 * the mode flag. A loading dialog covers each cloud check.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACException;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.UserUtils;

import java.util.Locale;

/**
 * 注册要求界面
 */
public class RegisterActivity1 extends BaseActivity implements View.OnClickListener {
    private final String TAG = RegisterActivity1.class.getSimpleName();
    private Context context;
    private ImageView image_back, image_agreement, image_policy;
    private EditText et_email;
    private Button bt_next;
    /**
     * Toggled by the check images and false at start, so registration is blocked until both are
     * tapped.
     */
    private boolean isAgreementSelected, isPolicySelected;
    private String str_email;
    /**
     * Read once in initView; missing extras leave it false, which means registration mode.
     */
    private boolean isResetPw;
    private TextView tv_agreement, tv_policy, tv_title;

    private Dialog dialog;
    private LinearLayout ll_agreement;
    private LinearLayout ll_policy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        context = this;
        // Shown by register and resetPw and dismissed in both of their callbacks.
        dialog = DialogUtils.createLoadingDialog(context);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isResetPw = extras.getBoolean("IS_RESETPW");
        }
        image_back = findViewById(R.id.image_back);
        et_email = findViewById(R.id.tv_ssid);
        bt_next = findViewById(R.id.bt_next);
        image_agreement = findViewById(R.id.image_agreement);
        image_policy = findViewById(R.id.image_policy);
        tv_agreement = findViewById(R.id.tv_agreement);
        tv_policy = findViewById(R.id.tv_policy);
        tv_title = findViewById(R.id.tv_title);
        ll_agreement = findViewById(R.id.ll_agreement);
        ll_policy = findViewById(R.id.ll_policy);
        // In reset mode initText is skipped, so the agreement spans are never built.
        if (isResetPw) {
            //密码找回界面不需要显示协议
            ll_agreement.setVisibility(View.GONE);
            ll_policy.setVisibility(View.GONE);
            tv_title.setText(getString(R.string.register2_aty_reset_pw));
        } else
            initText();

        image_back.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        image_agreement.setOnClickListener(this);
        image_policy.setOnClickListener(this);
    }

    /**
     * offset is the character index where the coloured, clickable part of both texts begins.
     */
    int offset, policy_offset, agree_offset;

    /**
     * 初始化文本内容
     */
    public void initText() {
        // The language code picks the offset, since each translation places the link text at a
        // different position.
        String lan = Locale.getDefault().getLanguage();
        String agree = getString(R.string.agree_user_agreement);
        String policy = getString(R.string.agree_private_policy);
        SpannableString spannableStringA = SpannableString.valueOf(agree);
        SpannableString spannableStringB = SpannableString.valueOf(policy);
        //不同语言有着不同的偏移量

        if (lan.equals("it")) {
            // Example: in Italian, characters from index 18 to the end are coloured and clickable.
            offset = 18;
        } else if (lan.equals("fr")) {
            offset = 14;
        } else if (lan.equals("es")) {
            offset = 19;
        } else if (lan.equals("de")) {
            offset = 23;
        } else if (lan.equals("cs")) {
            offset = 37;
        } else if (lan.equals("pt")) {
            offset = 13;
        } else if (lan.equals("pl")) {
            offset = 25;
        } else if (lan.equals("nl")) {
            offset = 24;
        } else {
            // English and every language not listed use 23, the same value as German.
            offset = 23;
        }

        // One colour span instance is attached to both strings.
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#AB82FF"));
        // The same offset is used for both strings; it must not exceed either string's length, or
        // setSpan throws.
        spannableStringA.setSpan(span, offset, spannableStringA.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Tag 1 opens the user agreement and tag 2 the privacy policy in ProtocolActivity.
        spannableStringA.setSpan(new MyClickableSpan(1), offset, spannableStringA.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Overrides the drawing state with the same colour and the underline turned off.
        spannableStringA.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ab82ff"));
                ds.setUnderlineText(false);
            }
        }, offset, spannableStringA.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableStringB.setSpan(span, offset, spannableStringB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringB.setSpan(new MyClickableSpan(2), offset, spannableStringB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringB.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ab82ff"));
                ds.setUnderlineText(false);
            }
        }, offset, spannableStringB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        //开启响应点击事件才能看到前端的修改
        tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        tv_agreement.setText(spannableStringA);
        tv_policy.setMovementMethod(LinkMovementMethod.getInstance());
        tv_policy.setText(spannableStringB);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_next:
                // Checks run in order: empty email, then format, then the mode-specific checks;
                // each failure shows a toast and stops.
                str_email = et_email.getText().toString();
                if (TextUtils.isEmpty(str_email)) {
                    ToastUtils.showToast(context, getString(R.string.feedback_aty_input_email));
                    return;
                }
                if (!UserUtils.isEmail(str_email)) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_wrong));
                    return;
                }
                if (isResetPw) {
                    resetPw();
                } else {
                    // Only registration requires both boxes ticked; reset skips them.
                    if (!isAgreementSelected) {
                        ToastUtils.showToast(context, getString(R.string.read_user_agreement));
                        return;
                    }
                    if (!isPolicySelected) {
                        ToastUtils.showToast(context, getString(R.string.agree_private_policy));
                        return;
                    }
                    register();
                }
                break;
            case R.id.image_agreement:

                // The image's selected state and the flag are flipped together so they stay in
                // step.
                image_agreement.setSelected(!isAgreementSelected);
                isAgreementSelected = !isAgreementSelected;
                break;
            case R.id.image_policy:
                image_policy.setSelected(!isPolicySelected);
                isPolicySelected = !isPolicySelected;
                break;
            case R.id.tv_agreement:
                Intent intent = new Intent(this, ProtocolActivity.class);
                intent.putExtra("isProtocol", true);
                startActivity(intent);
                break;

            case R.id.tv_policy:
                startActivity(new Intent(this, ProtocolActivity.class));
                break;
        }
    }

    /**
     * 注册
     */
    public void register() {
        dialog.show();
        // A true result means the address is taken, so registration continues only on false.
        AC.accountMgr().checkExist(str_email, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                dialog.dismiss();
                if (aBoolean) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_registered));
                } else {
                    Intent intent = new Intent(context, RegisterActivity2.class);
                    intent.putExtra("str_email", str_email);
                    intent.putExtra("IS_RESETPW", false);
                    startActivity(intent);
                }
            }

            @Override
            public void error(ACException e) {
                dialog.dismiss();
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 密码重置
     */
    public void resetPw() {
        dialog.show();
        AC.accountMgr().checkExist(str_email, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                dialog.dismiss();
                // The reverse of register: reset continues only when the address exists.
                if (!aBoolean) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_unknow_address));
                } else {
                    Intent intent = new Intent(context, RegisterActivity2.class);
                    intent.putExtra("str_email", str_email);
                    intent.putExtra("IS_RESETPW", true);
                    startActivity(intent);
                }
            }

            @Override
            public void error(ACException e) {
                dialog.dismiss();
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 协议点击事件
     */
    class MyClickableSpan extends ClickableSpan {
        int tag;

        /**
         * 1 or 2 as set in initText; passed on unchanged under EXTRA_ATG.
         */
        public MyClickableSpan(int tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(RegisterActivity1.this, ProtocolActivity.class);
            intent.putExtra(EXTRA_ATG, tag);
            startActivity(intent);
        }
    }

    /**
     * Key under which ProtocolActivity reads the document tag.
     */
    public final static String EXTRA_ATG = "extra_tag";
}
