/*
 * Keeps an Android background service connected to a remote data center and turns what it receives
 * into broadcasts, database writes and status-bar notifications. Server addresses come from a
 * config file or a built-in check-in address, and `init` uses them to build the network proxy. A
 * login broadcast starts a two-stage sign-in: an HTTP check-in returns the socket address, session
 * id and key, and then a socket login packet is sent. Listeners registered on MsgDistribute with
 * 2, 30, 1 and 5 handle pushed messages. Proxy errors lead to `netError`, which repeats check-in
 * or login depending on the flags held in fields, and each outcome is announced through
 * `PHONE_LOGIN_SUCC_ACTION`.
 */
package com.quarirex.vbaby.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.WearnSetsInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.MsgUtil;
import com.torteren.datacenter.aidl.IErrorRespone;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.databuffer.HttpParse;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.MakeResponsePacket;
import com.torteren.datacenter.databuffer.NetProtocolLayer;
import com.torteren.datacenter.entity.CheckBizResult;
import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.entity.UserLoginOutACK;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.msgdistribute.ReceiveMessageListener;
import com.torteren.datacenter.network.NetWorkParams;
import com.torteren.datacenter.network.NetworkCenterProxy;
import com.torteren.datacenter.network.SocketManager;
import com.torteren.datacenter.utils.DataCenterLog;
import com.torteren.datacenter.utils.EncryptUntils;
import com.torteren.datacenter.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCenterService extends Service {
    /**
     * Created once in `init` and null before that, so every helper that touches it first checks
     * `isServiceReady`.
     */
    private NetworkCenterProxy mNetProxy;
    private String mPackageName;
    public static final String TAG = "CommCenterService";
    /**
     * Started in onCreate and quit in onDestroy.
     */
    private HandlerThread mHandlerThread = new HandlerThread("CommCenterThread");
    /**
     * Address table keyed by the `Utils.KEY_*` constants. `init` fills it, `accessService` reads
     * the check-in address from it and overwrites the socket address and port after a successful
     * check-in, and the same map object is handed to NetWorkManager.
     */
    private HashMap<String, String> mProperties = new HashMap<String, String>();
    /**
     * Becomes true after the first successful check-in and is never reset in this class.
     * `netError` uses it to choose between a full check-in and a socket login alone.
     */
    private boolean hasConnectedServer = false;
    private ConnectivityManager connectivityManager;
    private ConnectionChangeReceiver mReceiver;
    /**
     * Set true only after `init` has built `mNetProxy`. While it is false, `requestGet` returns -1
     * and the other request helpers return without calling the proxy.
     */
    private boolean isServiceReady = false;
    /**
     * Error callback handed to the proxy; `init` also uses its null check as a guard, so the proxy
     * is built at most once.
     */
    private IErrorRespone iError;
    /**
     * Session id from the last successful check-in, placed into the login packet.
     */
    private String sessionId = "";
    /**
     * Credentials from the last accepted login broadcast, kept so `netError` can repeat the
     * check-in. They stay empty strings until such a broadcast arrives.
     */
    private String account = "";
    private String pwd = "";
    /**
     * Time in elapsedRealtime milliseconds of the last connectivity broadcast; 0 means none is
     * recorded.
     */
    private long interval = 0;
    /**
     * Cleared by a logout broadcast and by any message sent to the listener created with 1. Every
     * login result sets it true again. `netError` repeats the socket login only while it is true.
     */
    private boolean isNeedLogin = true;
    public static final String PACKAGE_NAME = "packageName";
    public static final String USERID = "userId";
    public static final String PASSWORD = "password";
    public static final String PHONE_LOGIN_ACTION = "com.torteren.datacenter.login";
    public static final String PHONE_LOGOUT_ACTION = "com.torteren.datacenter.loginout";
    // 登录、退出广播只收持有此权限 (signature) 的发送者
    public static final String PERMISSION = "com.quarirex.hoopato.permission.DATACENTER";
    /**
     * System-type byte sent in both the login packet and the logout request.
     */
    public static final byte TYPE_ANDROID = 2;
    public static final String PHONE_LOGIN_SUCC_ACTION = "com.torteren.action.loginSuccess";

    /**
     * Latest login reply, null until the first successful login. Later logins copy fields into
     * this same object instead of replacing it, so code holding the reference sees the new values.
     */
    public UserLoginACK ack;

    @Override
    public void onCreate() {
        // `mPackageName` is read first because every broadcast below is restricted to it.
        // `initService` runs before the receiver is registered, so a login broadcast normally
        // finds the proxy already built.
        super.onCreate();
        Log.e(TAG, "----------------------onCreate()");
        mPackageName = getApplicationContext().getPackageName();
        connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mHandlerThread.start();
        initService();
        registerRecevier();

        // For each message: parses its content into a detail, broadcasts `action_has_new_msg`,
        // then posts notification id 2, titled with the category name for the detail's message
        // type.
        MsgDistribute.getInstance().registerMsgListen(new ReceiveMessageListener(2) {

            @Override
            public void receive(MsgInfo msg) {
                if (msg != null) {
                    // Final so the asynchronous category callback below can still read it after
                    // `receive` has returned.
                    final MsgInfoDetail detail = new MsgInfoDetail();
                    HttpResultParser.paserMsgInfoDetail(detail,msg.content);
                    Intent intent = new Intent("action_has_new_msg");
                    sendBroadcast(intent);

                    if (MsgUtil.categoryInfo == null) {
                        // With no cached categories, the category list is fetched first, using the
                        // serial from `ack` or "" before any login. The fetched list serves only
                        // this notification and is not stored in `MsgUtil.categoryInfo` here.
                        NetWorkManager.getInstance().queryWearningCatagory(ack != null?ack.sn:"", new NetResult() {

                            @Override
                            public void onResult(int callingId, int reNet, byte[] data) {
                                // With no reply data the notification is skipped; the
                                // `action_has_new_msg` broadcast has already gone out.
                                if (data == null) {
                                    return;
                                }
                                WearnSetsInfo categoryInfo = HttpResultParser.paserWearningCategory(new String(data));
                                Log.d("taxi", "datacenterService里的类型分类为：" + categoryInfo.data);
                                sendNitification(2,
                                        MsgUtil.getMsgCategoryName(detail.msgType, categoryInfo), detail.msgContent, MainActivity.class);
                            }
                        });
                    } else {
                        sendNitification(2,
                                MsgUtil.getMsgCategoryName(detail.msgType, MsgUtil.categoryInfo), detail.msgContent, MainActivity.class);
                    }
                }
            }
        });
        
        // Reads the "command" field of the JSON content. Three commands map to fixed broadcasts
        // and `app_checkFlow` is only logged. Anything else, including content that fails to parse
        // and so leaves `command` null, is forwarded raw.
        MsgDistribute.getInstance().registerMsgListen(
                new ReceiveMessageListener(30) {
                    @Override
                    public void receive(MsgInfo msg) {
                        DataCenterLog.i(TAG, "**********************msg start***********************");
                        DataCenterLog.i(TAG, "msg:" + msg.content);
                        String command = null;
                        try {
                            JSONObject object = new JSONObject(msg.content);
                            command = object.getString("command");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ("watch_record_end".equals(command)) {
                            // 通知手表录音接口结束通知 
                            sendBroadcast(new Intent("action_sound_record"));
                        } else if ("watch_offline".equals(command)) {
                            // 手表终端修复失败 
                            sendBroadcast(new Intent("action_device_repair_fail"));
                        } else if ("watch_repair_network".equals(command)) {
                            // 手表终端修复手表网络接口结束通知 
                            sendBroadcast(new Intent("action_device_repair_succ"));
                        }else if("app_checkFlow".equals(command)){
                            Log.d("taxi", "收到消息");
                        }else {
                            // Restricted to this app's package with type 30, so only this app's
                            // receivers get the raw content.
                            Intent intent = new Intent("action_push_msg");
                            intent.setPackage(mPackageName);
                            intent.putExtra("type", 30);
                            intent.putExtra("content", msg.content);
                            sendBroadcast(intent);
                            
                        }

                    }
                });

        MsgDistribute.getInstance().registerMsgListen(new ReceiveMessageListener(1) {

            @Override
            public void receive(MsgInfo msg) {

                if (msg != null) {
                    // Clearing this stops `netError` from repeating the socket login after such a
                    // message.
                    isNeedLogin = false;
                    DataCenterLog.i(TAG, "**********************offline msg start***********************");
                    DataCenterLog.i(TAG, "msg:" + msg.content);
                    // Forwarded unchanged as `action_push_msg` with type 1, in the same form as
                    // unmatched messages from the listener created with 30.
                    Intent intent = new Intent("action_push_msg");
                    intent.setPackage(mPackageName);
                    intent.putExtra("type", 1);
                    intent.putExtra("content", msg.content);
                    sendBroadcast(intent);
                }
            }
        });

        // The message's "content" field holds a talk-back list, which is parsed together with the
        // current `ack`. Only a non-empty list whose first entry has command `watch_leave_start`
        // is stored, reported to the server, broadcast and notified. Any exception, such as a
        // missing "content" key, drops the message after printing the stack trace.
        MsgDistribute.getInstance().registerMsgListen(
                new ReceiveMessageListener(5) {

                    @Override
                    public void receive(MsgInfo msg) {

                        if (msg != null) {
                            DataCenterLog.i(TAG, "**********************talkback start***********************");
                            DataCenterLog.i(TAG, "msg:" + msg.content);
                            try {
                                JSONObject jo = new JSONObject(msg.content);
                                if (jo != null) {
                                    String content = jo.getString("content");
                                    List<ChatBean> list = HttpResultParser.parseTalkBack(content, ack);
                                    if (list != null && list.size() > 0 ) {
                                        if ("watch_leave_start".equals(list.get(0).getCommand())) {
                                            // Stored before anything else, so receivers of the
                                            // broadcast below can already find the entries in the
                                            // database.
                                            TalkBackDBOper.getInstance(getApplicationContext()).insertList(ack, list);
                                            // Joins the service ids with commas and no trailing
                                            // separator; ids 11, 12 and 13 give "11,12,13".
                                            StringBuilder sb = new StringBuilder();
                                            for (int i = 0; i < list.size(); i++) {
                                                ChatBean bean = list.get(i);
                                                if (i == 0) {
                                                    sb.append(bean.getServiceId());
                                                } else {
                                                    sb.append(",");
                                                    sb.append(bean.getServiceId());
                                                }
                                            }
                                            updateChatInfo(sb.toString());
                                            // The cast needs the parsed list's runtime type to be
                                            // Serializable. Otherwise a ClassCastException is
                                            // thrown, caught below, and neither this broadcast nor
                                            // the notification is sent.
                                            sendBroadcast(new Intent("action_talk_back").setPackage(mPackageName).putExtra("name_talk_back",
                                                    (Serializable) list));
                                            // Notification id 5, so a new voice message replaces
                                            // the previous voice-message notification instead of
                                            // adding another.
                                            sendNitification(5,
                                                    getString(R.string.voice_msg),
                                                    getString(R.string.you_have_new_voice_msg), ChatActivity.class);
                                        }

                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            DataCenterLog.i(TAG, "**********************end***********************");

                        }
                    }
                });

    }

    /**
     * Reports the given comma-separated ids to the server and only logs the reply. A `retCode` of
     * "0" logs success, any other value logs the server's message. A reply without either key
     * throws JSONException, which is caught.
     */
    private void updateChatInfo(String ids) {
        NetWorkManager.getInstance().updateChatInfo(ids, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode");
                            String message = jo.getString("message");
                            if ("0".equals(retCode)) {
                                Log.i(TAG, "修改成功");
                            } else {
                                Log.i(TAG, message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * 初始化连接服务器地址
     * 
     */
    private void initService() {
        DataCenterLog.i(TAG, "1: " + "=====================Start to init ServerAddress=====================");
        // 读取服务器地址  
        try {
            // With the config file present, all six addresses come from it. Otherwise only a
            // built-in check-in address is set and the other five are empty strings, so the socket
            // address and port are known only after a check-in succeeds.
            File f = new File("/data/system/AppConfig.prop");
            if (f.exists()) {
                DataCenterLog.e(TAG, "/data/system/AppConfig.prop" + " =====================" + " file.exists()");
                HashMap<String, String> map = Utils.parseConfigFile(f);
                // Keys missing from the file give null from the map, and those nulls are passed
                // into `init` unchanged.
                init(map.get(Utils.KEY_CHECKIN_IP),
                        map.get(Utils.KEY_SOCKET_IP),
                        map.get(Utils.KEY_SOCKET_PORT),
                        map.get(Utils.KEY_BIZ_IP),
                        map.get(Utils.KEY_BIZ_TOKENKEY),
                        map.get(Utils.KEY_FILE_IP));
            } else {
                init("http://auth.vendor.example:8001/phone/index.do",
                        "",
                        "",
                        "",
                        "",
                        "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求SessionID 验证用户合法性
     * 
     * @param userId String
     * @param password String
     */
    @SuppressLint("NewApi")
    private void accessService(String userId, String password) {
        DataCenterLog.i(TAG, "2: " + "=====================Start to Connect Server=====================");
        StringBuffer url = new StringBuffer();
        // Builds "<check-in address>?userId=<id>&password=<hash>", where the hash is the password
        // passed through `Utils.getMD5Str` twice with 0 and 32. A null check-in address is
        // appended as the text "null".
        url.append(mProperties.get(Utils.KEY_CHECKIN_IP))
                .append("?")
                .append("userId=").append(userId)
                .append("&").append("password=")
                .append(Utils.getMD5Str(Utils.getMD5Str(password, 0, 32), 0, 32));
        DataCenterLog.e(TAG, mProperties.get(Utils.KEY_CHECKIN_IP));
        // If the service is not ready, `requestGet` returns -1 and this callback never runs, so no
        // login-result broadcast is sent for this attempt.
        requestGet(url.toString(), new INetResult() {

            @Override
            public IBinder asBinder() {
                return null;
            }

            @Override
            public void onNetResult(int callindid, int nRet, byte[] data) {
                // 解析返回数据
                CheckBizResult result = HttpParse.getInstance().paserCheckIn(data);
                // Only result code 238 counts as success. A null parse result or any other code
                // takes the failure branch.
                if (result != null && result.mRet == 238) {
                    DataCenterLog
                            .i(TAG, "=====================access to server success=====================");

                    // 成功重连，发送网络变化广播
                    networkStateChanged(3);

                    // 缓存socket地址信息
                    if (mProperties != null) {
                        // The socket address is cached and applied through `setNetworkParams`, and
                        // the session id, key and user id are set, all before `login()`. The login
                        // packet is built from `NetProtocolLayer.userId` and `sessionId`, so this
                        // order must be kept.
                        mProperties.put(Utils.KEY_SOCKET_IP, result.mBusiIP);
                        mProperties.put(Utils.KEY_SOCKET_PORT, result.mPort);
                    }

                    // 更新socket信息
                    setNetworkParams(result.mPort, result.mBusiIP);
                    // 获取session信息
                    sessionId = result.mSessionId;
                    // 保存秘钥
                    EncryptUntils.teaKey = result.mTeaKey;

                    hasConnectedServer = true;

                    NetProtocolLayer.userId = result.userId;

                    login();
                } else {
                    DataCenterLog.i(TAG, "=====================access to server fail=====================");
                    networkStateChanged(4);
                    // Failure broadcast carries user_id -1, plus the server's "msg" text when the
                    // reply parses as JSON.
                    notifyLoginSucc(DataCenterService.this, null, data);
                }
            }
        });
    }

    /**
     * 请求登陆
     */
    private void login() {
        DataCenterLog.i(TAG, "3: " + "=====================Start to login=====================");
        short uCMDID = MakeRequestPacket.CMD_LOGIN;
        // The packet carries the user id and session id from check-in, system type 2, the device
        // version, model and IMEI, and the app's version and package name.
        byte[] datas = MakeRequestPacket.makeLogin_0x0011(NetProtocolLayer.userId,
                sessionId,
                TYPE_ANDROID,
                ContextUtil.getDeviceVersionName(),
                ContextUtil.getDeviceModle(),
                ContextUtil.getIMEI(getApplicationContext()),
                ContextUtil.getAppVersionName(getApplicationContext()),
                ContextUtil.getAppPackageLastName(getApplicationContext()));

        requestLogin(uCMDID, datas, new INetResult() {

            @Override
            public IBinder asBinder() {
                return null;
            }

            @Override
            public void onNetResult(int callindid, int nRet, byte[] data) {
                DataCenterLog.d(TAG, "----->>> nRet = " + nRet);
                // Set on every result, success or failure, so a later proxy error can lead
                // `netError` to try the login again.
                isNeedLogin = true;
                if (nRet == 0) {
                    DataCenterLog.i(TAG,
                            "=====================login successful！=====================");
                    MakeResponsePacket responseProtocol = new MakeResponsePacket();
                    UserLoginACK _ack = responseProtocol.makeLoginACKObj_0x0012(data);
                    // The first login keeps the parsed object. Later ones copy field by field into
                    // the existing `ack`, so the reference passed to the talk-back parser and
                    // elsewhere stays the same object.
                    if (ack == null) {
                        ack = _ack;
                    } else {
                        ack.mnRet = _ack.mnRet;
                        ack.time = _ack.time;
                        ack.cbSize = _ack.cbSize;
                        ack.userId = _ack.userId;
                        ack.nickName = _ack.nickName;
                        ack.sex = _ack.sex;
                        ack.isActive = _ack.isActive;
                        ack.activeDate = _ack.activeDate;
                        ack.signature = _ack.signature;
                        ack.photoId = _ack.photoId;
                        ack.cityId = _ack.cityId;
                        ack.carId = _ack.carId;
                        ack.iconPhoto = _ack.iconPhoto;
                        ack.carPhoto = _ack.carPhoto;
                        ack.mobileNo = _ack.mobileNo;
                        ack.email = _ack.email;
                        ack.carMame = _ack.carMame;
                        ack.nickNamepy = _ack.nickNamepy;
                        ack.sn = _ack.sn;
                        ack.isVisitor = _ack.isVisitor;
                    }
                    // Forced false whatever the reply said, right after the copy above.
                    ack.isVisitor = false;

                    // The message database is keyed by the user id as a string, e.g. 1024 becomes
                    // "1024".
                    MsgDBOper.getInstance(getApplicationContext()).setUserId(String.valueOf(ack.userId));

                    System.out.println("*******************************************");
                    System.out.println("Ret = " + ack.mnRet);
                    Calendar timer = ack.time;
                    int year = timer.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, hence +1; January prints as 1.
                    int month = timer.get(Calendar.MONTH) + 1;
                    int hour = timer.get(Calendar.HOUR_OF_DAY);
                    int day = timer.get(Calendar.DAY_OF_MONTH);
                    int minute = timer.get(Calendar.MINUTE);
                    int second = timer.get(Calendar.SECOND);

                    System.out.println("Time = " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":"
                            + second);
                    System.out.println("cbSize = " + ack.cbSize);
                    System.out.println("userId = " + ack.userId);
                    System.out.println("nickName = " + ack.nickName);
                    System.out.println("sex = " + ack.sex);
                    System.out.println("isActive = " + ack.isActive);
                    timer = ack.activeDate;
                    year = timer.get(Calendar.YEAR);
                    month = timer.get(Calendar.MONTH) + 1;
                    hour = timer.get(Calendar.HOUR_OF_DAY);
                    day = timer.get(Calendar.DAY_OF_MONTH);
                    minute = timer.get(Calendar.MINUTE);
                    second = timer.get(Calendar.SECOND);
                    System.out.println("activeDate = " + year + "-" + month + "-" + day + " " + hour + ":" + minute
                            + ":" + second);
                    System.out.println("signature = " + ack.signature);
                    System.out.println("photoId = " + ack.photoId);
                    System.out.println("cityId = " + ack.cityId);
                    System.out.println("carId = " + ack.carId);
                    System.out.println("iconPhoto = " + ack.iconPhoto);
                    System.out.println("carPhoto = " + ack.carPhoto);
                    System.out.println("mobileNo = " + ack.mobileNo);
                    System.out.println("email = " + ack.email);
                    System.out.println("carMame = " + ack.carMame);
                    System.out.println("nickNamepy = " + ack.nickNamepy);
                    System.out.println("sn = " + ack.sn);

                    System.out.println("*******************************************");

                    // Success broadcast carries user_id, the serial `sn`, and `photoId` under the
                    // key user_head_icon.
                    notifyLoginSucc(DataCenterService.this, ack, data);

                    // 网络更新成功通知
                    networkStateChanged(6);
                } else {
                    // Login failure: code 7 goes to the proxy and a user_id -1 broadcast follows.
                    networkStateChanged(7);
                    notifyLoginSucc(DataCenterService.this, null, data);
                }
            }
        });
    }

    /**
     * Returns the proxy's request id, or -1 before `init` has run.
     */
    public int requestGet(String url, INetResult callback) {
        if (!isServiceReady) {
            return -1;
        }

        return mNetProxy.httpGetRequest(url, callback);
    }

    /**
     * Reads the current params from SocketManager, replaces the business port and address, writes
     * them back and then calls `cleanConnections(251)`. Does nothing when SocketManager has no
     * params.
     */
    private void setNetworkParams(String port, String ip) {
        if (!isServiceReady) {
            return;
        }
        NetWorkParams tParams = SocketManager.getInstance().getNetWorkParams();
        if (tParams != null) {
            tParams.mBusinessPort = port;
            try {
                // `InetAddress.getByName` may do a DNS lookup on the calling thread. If the host
                // cannot be resolved, the proxy gets state 1, but the params are still written
                // back with the new port and the old address.
                tParams.setBusinessAddress(InetAddress.getByName(ip));
            } catch (UnknownHostException e) {
                e.printStackTrace();
                mNetProxy.networkStateChanged(1);
            }
            SocketManager.getInstance().setNetWorkParams(tParams);
            mNetProxy.cleanConnections(251);
        }
    }

    /**
     * Before `init` the request is dropped and the callback never runs.
     */
    private void requestLogin(int cmdId, byte[] data, INetResult callback) {
        if (!isServiceReady) {
            return;
        }
        mNetProxy.userValidate(cmdId, data, callback);
    }

    /**
     * Public so bound clients can log out through the binder; it is a no-op until `init` has run.
     */
    public void requestLoginOut(int userId, byte bSystemType, INetResult callback) {
        if (!isServiceReady) {
            return;
        }
        mNetProxy.userLoginOut(userId, bSystemType, callback);
    }

    /**
     * Passes the given state code to the proxy; codes sent before `init` are ignored.
     */
    private void networkStateChanged(int networkState)
    {
        if (!isServiceReady)
        {
            return;
        }

        mNetProxy.networkStateChanged(networkState);
    }

    private void init(String checkInAddr, String socketAddr, String socketPort, String bizAddr, String bizTokenKey,
            String fileAddr) {
        // The body runs only on the first call, because `iError` is assigned inside it.
        if (iError == null) {
            iError = new IErrorRespone() {
                @Override
                public void onErrorRespone(int errDeal) {
                    // Codes 252 and 251 are only logged. Any other code logs its low byte in hex
                    // and calls `netError`; for example 0x1F3 & 0xFF logs "f3".
                    if (errDeal == 252) {
                        DataCenterLog.d(TAG, "Relogin");
                    } else if (errDeal == 251) {
                        DataCenterLog.e(TAG, "LogOut");
                    } else {
                        DataCenterLog.e(TAG, "onErrorRespone----" + Integer.toHexString(errDeal & 0xFF));
                        netError();
                    }
                }
            };
            DataCenterLog.d(TAG, "=====================init Datacenter=====================");
            // The socket address and port may be empty strings here when no config file exists.
            mNetProxy = new NetworkCenterProxy(this, socketAddr, socketPort, iError);
            mProperties.put(Utils.KEY_CHECKIN_IP, checkInAddr);
            mProperties.put(Utils.KEY_SOCKET_IP, socketAddr);
            mProperties.put(Utils.KEY_SOCKET_PORT, socketPort);
            mProperties.put(Utils.KEY_BIZ_IP, bizAddr);
            mProperties.put(Utils.KEY_BIZ_TOKENKEY, bizTokenKey);
            mProperties.put(Utils.KEY_FILE_IP, fileAddr);
            // Readiness is set after the address table is filled and before NetWorkManager
            // receives it.
            isServiceReady = true;

            initNetWorkManager();
        }
    }

    private void initNetWorkManager() {
        // Gives the NetWorkManager singleton the same proxy and the same address map object.
        NetWorkManager mng = NetWorkManager.getInstance();
        mng.setNetProxy(mNetProxy, mProperties);
    }

    private void registerRecevier() {
        // All three actions share one filter, so the PERMISSION argument applies to the
        // connectivity action as well as to login and logout.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(PHONE_LOGIN_ACTION);
        filter.addAction(PHONE_LOGOUT_ACTION);
        mReceiver = new ConnectionChangeReceiver();
        registerReceiver(mReceiver, filter, PERMISSION, null);
    }

    private class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // 当前网络连接状态变化时被触发 
                DataCenterLog.i(TAG, "network state changed !!!");
                // The first broadcast records its time. A second one within 250 ms resets the
                // value to 0, and a later one records the new time. For example, 1000 then 1100
                // gives 0, while 1000 then 1400 gives 1400.
                if (interval == 0) {
                    interval = SystemClock.elapsedRealtime();
                } else {
                    long curr = SystemClock.elapsedRealtime();
                    if(curr - interval < 250){
                        interval = 0;
                    }else{
                        interval = SystemClock.elapsedRealtime();
                    }
                }

            } else if (PHONE_LOGIN_ACTION.equals(intent.getAction())) {
                String packageName = intent.getStringExtra(PACKAGE_NAME);
                String userId = intent.getStringExtra(USERID);
                String password = intent.getStringExtra(PASSWORD);
                // Acts only when the packageName extra matches this app. The credentials are saved
                // before the check-in so `netError` can repeat it later.
                if (mPackageName.equals(packageName)) {
                    account = userId;
                    pwd = password;
                    accessService(userId, password);
                }
            } else if (PHONE_LOGOUT_ACTION.equals(intent.getAction())) {
                String packageName = intent.getStringExtra(PACKAGE_NAME);
                if (mPackageName.equals(packageName)) {
                    System.out.println(NetProtocolLayer.userId + "******LOGOUT");
                    // Cleared before the logout request, so proxy errors after this do not make
                    // `netError` log in again. `hasConnectedServer` stays true, so no new check-in
                    // happens either.
                    isNeedLogin = false;
                    requestLoginOut(NetProtocolLayer.userId, TYPE_ANDROID, new INetResult() {

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }

                        @Override
                        public void onNetResult(int callindid, int nRet, byte[] data) throws RemoteException {
                            if (nRet == 0) {
                                DataCenterLog.i(TAG,
                                        "=====================loginOut successful！=====================");
                                MakeResponsePacket responseProtocol = new MakeResponsePacket();
                                // This local `ack` shadows the field, so the field keeps the last
                                // login data after logout.
                                UserLoginOutACK ack = responseProtocol.makeLoginOffACKObj_0x0014(data);
                                System.out.println(ack.mnRet);
                            } else {
                                DataCenterLog.i(TAG,
                                        "=====================loginOut fail！=====================");

                            }

                        }
                    });
                }

            }
        }

    }

    /**
     * Returns true whenever an active network exists and is available, whatever its type; the type
     * branches only log. It reports state 9 on success. With no network it sends a user_id -1
     * broadcast, reports state 1 and returns false, and any exception also leads to false.
     */
    private boolean checkNetworkAvailable(Context context) {
        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);// 3G网络
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);// wifi网络

            DataCenterLog.i(TAG, "network state, " + "Mobile : " + (mobNetInfo != null && mobNetInfo.isConnected())
                    + " WIFI : " + (wifiNetInfo != null && wifiNetInfo.isConnected()));

            if ((info != null) && info.isAvailable()) {
                DataCenterLog.i(TAG, "network actived !!!");
                // 具备广播状态和可用网络
                networkStateChanged(9);
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        DataCenterLog.i(TAG, "wifi ok");
                        // 接入wifi
                    }
                    return true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        DataCenterLog.i(TAG, "3G ok");
                        // 接入3G网络
                    }
                }
                return true;
            } else {
                DataCenterLog.i(TAG, "no network availbale!!!");
                notifyLoginSucc(this, null, null);
                networkStateChanged(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always broadcasts a failed login first. With a network available it repeats the check-in
     * with the saved credentials if none has succeeded yet, otherwise it repeats the socket login
     * only while `isNeedLogin` is set. Without a network, `checkNetworkAvailable` sends a second
     * -1 broadcast.
     */
    private void netError() {
        notifyLoginSucc(this, null, null);
        if (checkNetworkAvailable(DataCenterService.this)) {
            if (!hasConnectedServer) {
                accessService(account, pwd);
            } else {
                if (isNeedLogin) {
                    login();
                }
            }
        }

    }

    /**
     * Sent for both outcomes. A null `ack` puts -1 as user_id, which receivers use to tell failure
     * from success. The "data" extra is added only when the bytes parse as JSON and contain "msg";
     * otherwise the exception is caught and the extra is left out.
     */
    private void notifyLoginSucc(Context mContext, UserLoginACK ack, byte[] data) {
        Intent intt = new Intent(PHONE_LOGIN_SUCC_ACTION);
        intt.setPackage(mPackageName);
        if (ack != null) {
            intt.putExtra("user_id", ack.userId);
            intt.putExtra("sn", ack.sn);
            intt.putExtra("user_head_icon", ack.photoId);
        } else {
            intt.putExtra("user_id", -1);
        }

        if (data != null) {
            try {
                JSONObject object = new JSONObject(new String(data));
                String message = object.getString("msg");
                intt.putExtra("data", message);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        mContext.sendBroadcast(intt);
    }

    private void sendNitification(int type, String title, String message, Class<?> clazz) {
        // Without the auto-login preference, tapping the notification opens LoginActivity instead
        // of the requested activity.
        boolean isAutoLogin = ConfigurationData.readSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
        Log.i(TAG, "sendNitification()========>" + String.valueOf(isAutoLogin));
        Class<?> c = isAutoLogin ? clazz : LoginActivity.class;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(message);

        mBuilder.setTicker(message);
        mBuilder.setNumber(1);
        // The sound is addressed as a raw resource of this package through an android.resource
        // URI.
        Uri sound = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.message);
        mBuilder.setSound(sound);

        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(this, c);
        if (2 == type) {
            // Only message-center notifications (type 2) carry this flag. It is read by whichever
            // activity the tap opens, which may be LoginActivity.
            resultIntent.putExtra("to_msg_center", true);
        }

        // Request code 0 and FLAG_UPDATE_CURRENT: PendingIntents match on component and request
        // code but not extras. When two types target the same activity, the later call's extras
        // replace the earlier ones in the shared PendingIntent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the type, so each type keeps at most one notification and a new
        // one replaces it.
        mNotificationManager.notify(type, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "----------------------onStartCommand()");
        // Returns whatever the base Service returns for this start.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * In-process binder; clients cast it and call `getService()` to reach this instance and its
     * public methods.
     */
    public DataCenterBinder mBinder = new DataCenterBinder();

    public class DataCenterBinder extends Binder {
        public DataCenterService getService() {
            return DataCenterService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Only delegates to the base implementation.
        super.unbindService(conn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "----------------------onDestroy()");
        // Undoes the registrations made in onCreate. The message listeners are removed with
        // `unregisterAllMsgListen` rather than one by one.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mHandlerThread.quit();
        MsgDistribute.getInstance().unregisterAllMsgListen();
    }

}
