/*
 * Builds the server endpoint URLs by appending a fixed path to DOMAIN, which is read from the
 * regradar.domain system property once, when the class loads. Each method rebuilds its string on
 * every call, but since DOMAIN is final it always returns the same value; for example, register()
 * gives DOMAIN followed by Apiv1_Reg. The paths are sent exactly as written, so their mixed Apiv1_
 * and apiv1_ capitals are part of each URL.
 */
package com.zennetix.regradar.controller;

public class API {

	/**
	 * Must keep its trailing slash, because no path below starts with one. The system property
	 * regradar.domain points it at another server.
	 */
	public static final String DOMAIN = System.getProperty("regradar.domain", "https://backend.example/");
	/**
	 * Fixed at class load from DOMAIN, so it matches what a method would build for the same path.
	 */
	public static final String SHARE_CONTENT_RUL = DOMAIN + "apiv1_share";

	public static String getVerificationCode() {
		//获取验证码
		return DOMAIN + "Apiv1_code/authcode";
	}

	public static String authVerificationCode() {
		return DOMAIN + "Apiv1_code/ckauthcode";
	}

	public static String register() {
		//注册
		return DOMAIN + "Apiv1_Reg";
	}

	public static String login() {
		//登录
		return DOMAIN + "Apiv1_Login";
	}

	public static String hospitalList() {
		//医院列表
		return DOMAIN + "Apiv1_Hospital/hlist";
	}

	public static String sectionList() {
		//科室列表
		return DOMAIN + "Apiv1_Hospital/sections";
	}

	public static String userAgreement() {
		//用户协议
		return DOMAIN + "apiv1_agreement";
	}

	public static String addFamilyMember() {
		//添加家庭成员
		return DOMAIN + "apiv1_member/add";
	}

	public static String familyMembers() {
		//显示家庭成员
		return DOMAIN + "apiv1_member/list";
	}

	public static String editNickname() {
		//修改昵称
		return DOMAIN + "apiv1_user/edit";
	}

	public static String setUserPhoto() {
		//修改头像
		return DOMAIN + "apiv1_user/edithead";
	}

	public static String accountInfo() {
		//账号信息
		return DOMAIN + "apiv1_user/info";
	}

	public static String modifyPassword() {
		//修改密码
		return DOMAIN + "apiv1_editpwd";
	}

	public static String forgetPassword() {
		//忘记密码
		return DOMAIN + "apiv1_repwd";
	}

	public static String getCheckCodeForAddMembers() {
		//获取添加家庭成员的验证码
		return DOMAIN + "apiv1_member/code";
	}

	public static String registrationDates() {
		//可以挂号医生查询日期
		return DOMAIN + "Apiv1_Haodata/datelist";
	}

	public static String createRadar() {
		//下达监控指令
		return DOMAIN + "Apiv1_Orderformmonitor/submit";
	}

	public static String submitOrder() {
		//抢号
		return DOMAIN + "Apiv1_Orderformgrab/submit";
	}

	public static String doctorList() {
		//指定日期的医生列表
		return DOMAIN + "Apiv1_Haodata/list";
	}

	public static String shareFirstOrder() {
		//第一次下单成功后的分享积分(调用此接口)
		return DOMAIN + "Apiv1_Vipgrade/share";
	}

	public static String shareScoreList() {
		//分享积分列表（图文）
		return DOMAIN + "Apiv1_Integral/list";
	}

	/**
	 * orderList and orderDetail share the lower-case apiv1_orderform prefix, while reg uses
	 * Apiv1_Orderform with a capital A, so the two are built as different strings.
	 */
	public static String orderList() {
		//订单表接口
		return DOMAIN + "apiv1_orderform/list";
	}

	public static String orderDetail() {
		//订单信息
		return DOMAIN + "apiv1_orderform/info";
	}

	/**
	 * Same info action as orderDetail, but under the monitor prefix that createRadar also uses,
	 * written in lower case here and capitalized there.
	 */
	public static String radarDetail() {
		//返回数据雷达标详情信息
		return DOMAIN + "apiv1_orderformmonitor/info";
	}

	public static String regCheckCode() {
		//获取挂号验证码
		return DOMAIN + "apiv1_orderform/code";
	}

	public static String reg() {
		//确定挂号
		return DOMAIN + "Apiv1_Orderform/submit";
	}

}
