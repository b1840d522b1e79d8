/*
 * Login reply fields filled by MakeResponsePacket.makeLoginACKObj_0x0012. The defaults here, mnRet
 * -1, userId -1 and the current time, remain when the reply body is missing or not JSON.
 */
package com.torteren.datacenter.entity;

import java.util.Calendar;

/**
 * 登录应答 (0x0012)
 */
public class UserLoginACK {
    public int mnRet = -1;
    public Calendar time = Calendar.getInstance();
    public int cbSize;
    public int userId = -1;
    public String nickName;
    public int sex;
    public int isActive;
    public Calendar activeDate = Calendar.getInstance();
    public String signature;
    public String photoId;
    public int cityId;
    public int carId;
    public String iconPhoto;
    public String carPhoto;
    public String mobileNo;
    public String email;
    public String carMame;
    public String nickNamepy;
    // 当前手表, 没有则为 null
    public String sn;
    public boolean isVisitor;
}
