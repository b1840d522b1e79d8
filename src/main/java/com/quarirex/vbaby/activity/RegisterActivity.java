/*
 * Runs the first step of registration: the user enters a phone number, requests an SMS
 * verification code, then types the code in. The server compares the code, and on success the
 * phone number and code are passed to SetPasswordActivity and this screen finishes. After a
 * successful send, the get-code button turns into a 120-second countdown. A runnable posted on the
 * button, which reposts itself every second, drives that countdown. Register proceeds only if the
 * get-code button has passed its checks at least once in this instance.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private EditText edtPhoneNum;
    private Button btnGetVerCode;
    private EditText edtVerCode;
    private Button btnRegister;

    /**
     * This becomes true once a code request is actually sent, even if the server then rejects it.
     * It is never reset.
     */
    private boolean isClickVerCodeBtn = false;
    /**
     * Seconds left in the resend countdown. The value is restored to 120 when the countdown ends.
     */
    private int times = 120;
    private Runnable reSendRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTitleBar();
        initView();
    }

    private void initView() {
        edtPhoneNum = (EditText) findViewById(R.id.phone_et);
        edtVerCode = (EditText) findViewById(R.id.ver_code_et);
        btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
        btnRegister = (Button) findViewById(R.id.register_btn);
        btnGetVerCode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.get_ver_code_btn:
                getVerCode(edtPhoneNum.getText().toString());
                break;
            case R.id.register_btn:
                nextAction();
                break;
        }
    }

    /**
     * 获取验证码
     *
     * @param phoneNum
     */
    private void getVerCode(final String phoneNum) {

        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.showShort(this, R.string.entry_phone_num);
            return;
        }
        if (!ContextUtil.isNetworkConnected(this)) {
            ToastUtils.showLong(this, R.string.network_connection_is_broken);
            return;
        }
        // The flag is set before the request, so nextAction accepts later input even if this send
        // fails.
        isClickVerCodeBtn = true;
        CommonHelper.showProgress(this, R.string.sending);
        // The second argument is passed as "0". retCode "0" starts the countdown, and any other
        // code shows the server message. Null data only closes the progress dialog, while
        // unparsable JSON shows request_error.
        NetWorkManager.getInstance().verifyMobile(phoneNum, "0", new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        String resCode = obj.getString("retCode");
                        String msg = obj.getString("message");
                        if ("0".equals(resCode)) {
                            setReSendBtn();
                        } else {
                            ToastUtils.showShort(RegisterActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
                    }
                }
            }
        });
    }

    /**
     * 发送短信按钮
     */
    private void setReSendBtn() {

        // The count shows immediately, for example 120. The first tick one second later shows 119.
        // While the countdown runs the button is not clickable, which blocks repeated sends.
        btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
        btnGetVerCode.setClickable(false);
        reSendRunnable = new Runnable() {
            @Override
            public void run() {
                // When times drops from 1 to 0, the original text and clickability return and the
                // count resets to 120. The runnable then stops reposting, so a new successful send
                // starts a fresh countdown.
                times--;
                if (times <= 0) {
                    btnGetVerCode.setText(R.string.get_ver_code);
                    btnGetVerCode.setClickable(true);
                    times = 120;
                    return;
                } else {
                    btnGetVerCode.setText(getResources().getString(R.string.resend_validation_request, times));
                    btnGetVerCode.setClickable(false);
                    btnGetVerCode.postDelayed(this, 1000);
                }
            }
        };
        btnGetVerCode.postDelayed(reSendRunnable, 1000);
    }

    /**
     * 提交注册信息
     */
    private void nextAction() {

        String account = edtPhoneNum.getText().toString();
        String verCode = edtVerCode.getText().toString();

        // The checks run in this order: code requested, phone number present, code present. Each
        // failure shows a toast and stops.
        if (!isClickVerCodeBtn) {
            ToastUtils.showShort(this, R.string.get_ver_code);
            return;
        }
        if (TextUtils.isEmpty(account)) {
            ToastUtils.showLong(this, R.string.entry_phone_num);
            return;
        }
        if (TextUtils.isEmpty(verCode)) {
            ToastUtils.showLong(this, R.string.entry_ver_code);
            return;
        }
        // The phone number typed now is checked, which may differ from the one the code was sent
        // to.
        checkVerCode("1", account, verCode);
    }


    /**
     * 检查验证码
     *
     * @param commParam
     * @param verCode
     */
    private void checkVerCode(String type, final String commParam, final String verCode) {

        CommonHelper.showProgress(this, R.string.vercode_checking);
        // On retCode "0", the phone number and code go to SetPasswordActivity as account_text and
        // verify_no. This activity then finishes, so back does not return here. Null data and JSON
        // errors both show request_error.
        NetWorkManager.getInstance().compareVerifyCode( commParam, verCode, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        String resCode = obj.getString("retCode");
                        String msg = obj.getString("message");
                        if ("0".equals(resCode)) {
                            Intent intent = new Intent(RegisterActivity.this, SetPasswordActivity.class);
                            intent.putExtra("account_text", commParam);
                            intent.putExtra("verify_no", verCode);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtils.showLong(RegisterActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
                    }
                } else {
                    ToastUtils.showLong(RegisterActivity.this, R.string.request_error);
                }
            }
        });
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(R.string.register);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        CommonHelper.closeProgress();
        // The countdown reposts the same runnable object, so removing reSendRunnable also drops
        // any pending tick. That keeps the button from being updated after destruction.
        btnGetVerCode.removeCallbacks(reSendRunnable);
        super.onDestroy();
    }
}
