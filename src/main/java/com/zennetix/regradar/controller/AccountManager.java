/*
 * Keeps the single account session and wraps the account, family-member, points and order requests
 * in asynchronous calls that report through Task callbacks. Session state is kept in step across
 * the currentLoginUser and isLogin fields, the User record written by User.saveUser, and a boolean
 * flag in the "guahao" preferences that initialize() reads at startup. Most requests build a
 * parameter map, post it through NetworkController, wrap the reply in Parse, and map an OK code to
 * onTaskSucceed, other codes to DATA_ERROR and transport failures to NET_ERROR. Changes to login
 * state or user data are pushed to the registered OnAccountDataChangedListener instances.
 */
package com.zennetix.regradar.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zennetix.regradar.MainApplication;
import com.zennetix.regradar.model.OrderDetailModel;
import com.zennetix.regradar.model.OrderListModel;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.model.Score;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.model.parse.Parse;
import com.zennetix.regradar.utils.SecurityUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {
	/**
	 * Created lazily by getInstance; every caller shares this one instance and therefore one
	 * session.
	 */
	private static AccountManager accountManager = null;
	/**
	 * Picks the reqmode sent with verification requests: Register sends "1" and ModifyPassword
	 * sends "2".
	 */
	public static enum VerificationCodeType{Register,ModifyPassword};
	private NetworkController networkController = NetworkController.getInstance();
	/**
	 * Counts getVerificationCode calls since start or the last logout and is sent as tms. For
	 * example, the third request sends tms=3. logout resets it to 0.
	 */
	private int getVerificationCodeTimes = 0 ;
	/**
	 * Null while nobody is logged in. It is set by login, register or initialize, and the profile,
	 * nickname and photo updates change it in place and save it again.
	 */
	private User currentLoginUser ;
	/**
	 * Whether the app treats currentLoginUser as a live session; getLoginState returns it
	 * unchanged.
	 */
	private boolean isLogin = false;
	/**
	 * Listeners are notified in the order they were added. Duplicates are kept, so a listener
	 * added twice is notified twice and needs two removes.
	 */
	private List<OnAccountDataChangedListener> accountDataChangedListener = new ArrayList<OnAccountDataChangedListener>();
	/**
	 * Key of the persisted flag that tells initialize to restore the saved User at the next start.
	 */
	private static final String KEY_HAS_LOGIN_GUAHAO = "hasLoginGuaHao";
	private AccountManager() {

	}

	/**
	 * Builds the instance on the first call and returns that same instance on every later call.
	 */
	public static AccountManager getInstance() {
		if (accountManager == null) {
			accountManager = new AccountManager();
		}
		return accountManager;
	}
	/**
	 * Opens the private "guahao" preferences through the application context, so it does not
	 * depend on any activity.
	 */
	private SharedPreferences getSharedPreferences() {
		return MainApplication.getContext().getSharedPreferences("guahao", Context.MODE_PRIVATE);
	}
	/**
	 * Restores the session at startup. The saved User is read only when the flag is set. If the
	 * flag is set but no user comes back, the flag is cleared and isLogin stays false. Call this
	 * before relying on getLoginState or getUser.
	 */
	public void initialize() {
		boolean hasLogin = getSharedPreferences().getBoolean(KEY_HAS_LOGIN_GUAHAO, false);
		if(hasLogin) {
			currentLoginUser = User.readUser();
		}
		if(currentLoginUser == null) {
			isLogin = false;
			// Clearing the stale flag stops the next start from trying to read a user that is not
			// there.
			if(hasLogin) {
				Editor editor = getSharedPreferences().edit();
				editor.putBoolean(KEY_HAS_LOGIN_GUAHAO,false);
				editor.commit();
			}
		}else 
		{
			isLogin = true;
		}
	}

	/**
	 * Null listeners are ignored. A listener that is already present is added again.
	 */
	public void addAccountDataChangedListener(OnAccountDataChangedListener listener) {
		if(listener!=null)
			accountDataChangedListener.add(listener);
	}
	public void removeAccountDataChangedListener(OnAccountDataChangedListener listener) {
		if(listener!=null)
			accountDataChangedListener.remove(listener);
	}

	public boolean getLoginState() {
		return isLogin;
	}

	public final User getUser() {
		return currentLoginUser;
	}

	/**
	 * Asks the server to send a code to the phone. The counter is raised before the request is
	 * built, so requests that later fail still count toward tms. On OK, the task receives the
	 * string found at data.code in the reply.
	 */
	public void getVerificationCode(VerificationCodeType verificationCodeType, String phoneNumber , Task<String> task) {
		getVerificationCodeTimes++;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneNumber);
		params.put("tms",String.valueOf(getVerificationCodeTimes));
		// Any value other than Register, which in practice means ModifyPassword, maps to "2".
		params.put("reqmode",verificationCodeType == VerificationCodeType.Register ? "1" : "2");
		networkController.asyncPost(API.getVerificationCode(), params, new HttpResponse() {
			@Override
			public void onStart() { 
				task.onTaskStart();
			}
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				if(parse.getResultCode() == Parse.OK) {
					JSONObject jsonObject = parse.getData().optJSONObject("data");
					task.onTaskSucceed( jsonObject.optString("code"));
				}
				else {
					task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
				}
			}
			@Override
			public void onFailure(String reason) {
				task.onTaskFaild(Task.NET_ERROR, reason);
			}
			@Override
			public void onFinish() { 
				task.onTaskFinish();
			}
		});
	}
	/**
	 * Checks a code with the server. On OK, it reads data.isregphone to find out whether the phone
	 * already has an account.
	 */
	public void authVerificationCode(VerificationCodeType verificationCodeType,final String phoneNumber, String code, final Task<String> task) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneNumber);
		params.put("code", code);
		params.put("reqmode",verificationCodeType == VerificationCodeType.Register ? "1" : "2");
		Log.e("guahao", "验证码参数=="+ API.authVerificationCode());
		networkController.asyncPost(API.authVerificationCode(), params, new HttpResponse() {
			@Override
			public void onStart() {
				task.onTaskStart();
			}
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				Log.e("guahao", "验证码data=="+data);
				if(parse.getResultCode() == Parse.OK) {
					//校验成功后  然后判断该手机号是否已注册
					JSONObject jsonObject = parse.getData();
					int isregister = jsonObject.optJSONObject("data").optInt("isregphone");
					// Example: isregphone 1 with Register gives DATA_ERROR. isregphone 0 with
					// Register, or any value with ModifyPassword, succeeds with the server
					// message.
					boolean isReg = isregister == 1 ? true : false;
					if (isReg && verificationCodeType == VerificationCodeType.Register) {
						task.onTaskFaild(Task.DATA_ERROR, "该手机号已注册!");
					}else {
						task.onTaskSucceed(parse.getResultMessege());
					}
				}else {
					task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
				}
			}
			@Override
			public void onFailure(String reason) {
				task.onTaskFaild(Task.NET_ERROR, reason);
			}
			@Override
			public void onFinish() {
				task.onTaskFinish();
			}
		});
	}
	/**
	 * Creates an account and logs straight into it. The password is sent as an MD5 digest together
	 * with the device identifier. On OK, the returned token, ackout and uid are combined with the
	 * entered username and password into a new User.
	 */
	public void register(final String username, final String password, String code, final Task<User> task) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", username);
		params.put("ptxt", SecurityUtils.md5(password));
		params.put("code", code);
		params.put("did", MainApplication.getDeviceIdentifier());
		networkController.asyncPost(API.register(), params, new HttpResponse() {
			@Override
			public void onStart() {
				task.onTaskStart();
			}
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				System.out.println("注册的结果--->"+parse.getResultCode());
				if(parse.getResultCode() == Parse.OK) {
					// isLogin is set before the user is built, so the task and the listeners both
					// see a logged-in state.
					isLogin = true;
					//解析data返回的用户数据
					JSONObject rootJsonObject = parse.getData().optJSONObject("data");
					String atk = rootJsonObject.optString("token");
					String ackout = rootJsonObject.optString("ackout");
					String uid = rootJsonObject.optString("uid");
					currentLoginUser = new User();
					currentLoginUser.username = username;
					currentLoginUser.password = password;
					currentLoginUser.ackout = ackout;
					currentLoginUser.uid = uid;
					currentLoginUser.token = atk;
					// The user is saved before the flag is committed, so the flag turns true only
					// after a save attempt. initialize handles a flag left set without a readable
					// user.
					User.saveUser(currentLoginUser);
					Editor editor = getSharedPreferences().edit();
					editor.putBoolean(KEY_HAS_LOGIN_GUAHAO, true);
					editor.commit();
					// The task hears of success before the listeners are told that the login state
					// changed.
					task.onTaskSucceed(currentLoginUser);
					for (OnAccountDataChangedListener listener : accountDataChangedListener) {
						listener.onLoginStateChanged(true);
					}
				}
				else {
					task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
				}
			}
			@Override
			public void onFailure(String reason) {
				task.onTaskFaild(Task.NET_ERROR, reason);
			}
			@Override
			public void onFinish() { 
				task.onTaskFinish();
			}
		});
	}
	/**
	 * Follows the same flow as register, but without a code parameter and with a follow-up profile
	 * fetch after login.
	 */
	public void login(final String username, final String password, final Task<User> task) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", username);
		params.put("ptxt", SecurityUtils.md5(password));
		params.put("did", MainApplication.getDeviceIdentifier());
		networkController.asyncPost(API.login(), params, new HttpResponse() {
			@Override
			public void onStart() {
				task.onTaskStart();
			}
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				Log.e("guahao", "登陆---data=="+parse.getResultCode());
				if(parse.getResultCode() == Parse.OK) {
					isLogin = true;
					//解析data返回的用户数据
					JSONObject rootJsonObject = parse.getData().optJSONObject("data");
					String atk = rootJsonObject.optString("token");
					String ackout = rootJsonObject.optString("ackout");
					String uid = rootJsonObject.optString("uid");
					currentLoginUser = new User();
					currentLoginUser.username = username;
					currentLoginUser.password = password;
					currentLoginUser.ackout = ackout;
					currentLoginUser.uid = uid;
					currentLoginUser.token = atk;
					User.saveUser(currentLoginUser);
					Editor editor = getSharedPreferences().edit();
					editor.putBoolean(KEY_HAS_LOGIN_GUAHAO, true);
					editor.commit();
					//再获取一下完整的用户资料
					getUserInfo(currentLoginUser);
					task.onTaskSucceed(currentLoginUser);
					for (OnAccountDataChangedListener listener : accountDataChangedListener) {
						listener.onLoginStateChanged(true);
					}
				}
				else {
					task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
				}
			}
			
			@Override
			public void onFailure(String reason) {
				task.onTaskFaild(Task.NET_ERROR, reason);
			}
			@Override
			public void onFinish() { 
				task.onTaskFinish();
			}
		});
	}
	
	/**
	 * Ends the session locally and makes no server call. The saved User record stays in storage,
	 * but with the flag cleared initialize will not restore it.
	 */
	public void logout() {
		isLogin = false ;
		Editor editor = getSharedPreferences().edit();
		editor.putBoolean(KEY_HAS_LOGIN_GUAHAO, false);
		editor.commit();
		// Listeners run while currentLoginUser still holds the old user; it becomes null only
		// after they return.
		for (OnAccountDataChangedListener listener : accountDataChangedListener) {
			listener.onLoginStateChanged(false);
		}

		getVerificationCodeTimes = 0;
		currentLoginUser = null;
	}

	//TODO：获取用户数据
	public void getUserInfo(Task<User> task) {

	}
	//修改密码
	public void modifyPassword(String phoneNumber , String code , String newPwd, final Task<String> modifyTask) {
		// Resets the password by verification code instead of by token. The new password is sent
		// as an MD5 digest under newptxt.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneNumber);
		params.put("code", code);
		params.put("newptxt",SecurityUtils.md5(newPwd));
		Log.e("guahao", "验证码参数=="+ API.forgetPassword());
		networkController.asyncPost(API.forgetPassword(), params, new HttpResponse() {
			@Override
			public void onStart() {
				modifyTask.onTaskStart();
			}
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				Log.e("guahao", "验证码data=="+data);
				if(parse.getResultCode() == Parse.OK) {
					modifyTask.onTaskSucceed(parse.getResultMessege());
				}else {
					modifyTask.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
				}
			}
			@Override
			public void onFailure(String reason) {
				modifyTask.onTaskFaild(Task.NET_ERROR, reason);
			}
			@Override
			public void onFinish() {
				modifyTask.onTaskFinish();
			}
		});
	}

	//TODO:添加添加用户信息
	public void addPatient(Patient patient,String webcode,final Task<String> task) {
		// The token comes from the logged-in user. A null user and an empty token both lead to the
		// local failure branch.
		String atk = "";
		if(currentLoginUser != null) {
			 atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		// Without a token, the task gets start, DATA_ERROR and finish synchronously on the
		// caller's thread, and nothing is posted.
		if(TextUtils.isEmpty(atk)) {
			task.onTaskStart();
			task.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			task.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", patient.name);
			params.put("atk", atk);
			params.put("idcard", patient.idCard);
			params.put("phone", patient.mobilePhone);
			// The code received on the member's phone is sent as code.
			params.put("code", webcode);
			networkController.asyncPost(API.addFamilyMember(), params, new HttpResponse() {
				@Override
				public void onStart() {
					task.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					Parse parse = new Parse(data);
					if(parse.getResultCode() == Parse.OK) {
						task.onTaskSucceed(parse.getResultMessege());
					}
					else {
						task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
					}
				}
				
				@Override
				public void onFailure(String reason) {
					task.onTaskFaild(Task.NET_ERROR, reason);
				}
				
				@Override
				public void onFinish() {
					task.onTaskFinish();
				}
			});
		}
	}

	//TODO:查看用户资料
	public void loadPatients(final Task<List<Patient>> loadPatientsTask) {
		// Uses the same token guard as addPatient, failing synchronously when there is no session.
		String atk = "";
		if(currentLoginUser != null) {
			 atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		if(TextUtils.isEmpty(atk)) {
			loadPatientsTask.onTaskStart();
			loadPatientsTask.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			loadPatientsTask.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("atk", atk);
			networkController.asyncPost(API.familyMembers(), params, new HttpResponse() {
				@Override
				public void onStart() {
					loadPatientsTask.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					Parse parse = new Parse(data);
					JSONObject dataObj = parse.getData();
					// The data object is read before the code is checked, but it is used only on
					// OK.
					if(parse.getResultCode() == Parse.OK) {
						JSONArray jsonArray = dataObj.optJSONArray("data");
						List<Patient> patients = new ArrayList<Patient>();
						// No array (no members yet) gives an empty list.
						for(int i=0;jsonArray != null && i<jsonArray.length();i++) {
							JSONObject currentObj  =jsonArray.optJSONObject(i);
							Patient patient = new Patient();
							patient.idCard = currentObj.optString("idcard");
							patient.mobilePhone = currentObj.optString("phone");
							patient.name = currentObj.optString("name");
							// optInt gives 0 when mid is missing, and optString gives an empty
							// string for missing text fields.
							patient.memberId = currentObj.optInt("mid");
							patients.add(patient);
						}
						loadPatientsTask.onTaskSucceed(patients);
					}
					else {
						loadPatientsTask.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
					}
				}
				
				@Override
				public void onFailure(String reason) {
					loadPatientsTask.onTaskFaild(Task.NET_ERROR, reason);
				}
				
				@Override
				public void onFinish() {
					loadPatientsTask.onTaskFinish();
				}
			});
		}
	}

	//删除用户资料
	public void deletePatients(Patient patient, final Task<Patient> deletePatientsTask) {

	}

	//修改用户资料
	public void modifyPatients(Patient patient, Task<Patient> modifyPatientsTask) {

	}
	//TODO:修改/刷新用户的昵称
	public void updateNickname(final User userInfo,final Task<User> task) {
		// Unlike most calls here, it takes the token from the passed User rather than from
		// currentLoginUser, and it sends the request without checking that token first.
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("atk", userInfo.token);
		params.put("nikename", userInfo.nikename);
		Log.e("guahao", "昵称---canshu=="+ API.editNickname());
		networkController.asyncPost(API.editNickname(), params, new HttpResponse() {
			@Override
			public void onStart() {
				task.onTaskStart();
			}
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				Log.e("guahao", "昵称---data=="+data);
				if(parse.getResultCode() == Parse.OK) {
					// Only the nickname is copied onto currentLoginUser; the other fields of
					// userInfo are not applied.
					currentLoginUser.nikename = userInfo.nikename;
					User.saveUser(currentLoginUser);
					task.onTaskSucceed(currentLoginUser);
					for (OnAccountDataChangedListener listener : accountDataChangedListener) {
						listener.onRefreshUserData(currentLoginUser);
					}
				}else {
					task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
				}
			}
			@Override
			public void onFailure(String reason) {
				task.onTaskFaild(Task.NET_ERROR, reason);
			}
			@Override
			public void onFinish() {
				task.onTaskFinish();
			}
		});
	}
	//TODO:为添加患者获取验证码
	public void getVerificationCodeForAddMember(String phoneNumber,final Task<String> task) {
		// Requests a verification code for the phone of a family member to be added; a session
		// token is required first.
		String atk = "";
		if(currentLoginUser != null) {
			 atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		if(TextUtils.isEmpty(atk)) {
			task.onTaskStart();
			task.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			task.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("atk", atk);
			params.put("phone", phoneNumber);
			networkController.asyncPost(API.getCheckCodeForAddMembers(), params, new HttpResponse() {
				@Override
				public void onStart() {
					task.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					Parse parse = new Parse(data);
					JSONObject dataObj = parse.getData();
					String webcode = dataObj.optString("webcode");
					if(parse.getResultCode() == Parse.OK) {
						// The task receives the server's result message rather than any field from
						// the data object.
						task.onTaskSucceed(parse.getResultMessege());
					}else {
						task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
					}
				}
				@Override
				public void onFailure(String reason) {
					task.onTaskFaild(Task.NET_ERROR, reason);
				}
				@Override
				public void onFinish() {
					task.onTaskFinish();
				}
			});
		}
	}
	//TODO:修改用户头像
	public void setUserPhoto(final byte[] data) {
		// Uploads the image bytes as multipart/form-data on a new thread, using a raw
		// HttpURLConnection instead of NetworkController. The reply is then handed to the main
		// thread. No Task is involved, so success shows only through onRefreshUserData.
		new Thread(){
			public void run() {
				String result = null;
				// A random UUID makes it unlikely that the boundary appears inside the image
				// bytes.
				String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
				String PREFIX = "--" , LINEND = "\r\n";
				String MULTIPART_FROM_DATA = "multipart/form-data";
				String CHARSET = "UTF-8";
				try {
					URL uri = new URL(API.setUserPhoto());
					HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
					// The read timeout is 5 × 1000 = 5000 ms.
					conn.setReadTimeout(5*1000); //超时时间
					conn.setDoInput(true);//允许输入
					conn.setDoOutput(true);//允许输出
					conn.setUseCaches(false);  //不允许使用缓存
					conn.setRequestMethod("POST");
					conn.setRequestProperty("connection", "keep-alive");
					conn.setRequestProperty("Charsert", "UTF-8");
					conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+";boundary="+BOUNDARY);
					
					//首先组拼文本类型的参数
					StringBuilder sb_params = new StringBuilder();
					sb_params.append(PREFIX);
					sb_params.append(BOUNDARY);
					sb_params.append(LINEND);
					sb_params.append("Content-Disposition: form-data; name=\"atk\""+LINEND);
					sb_params.append("Content-Type: text/plain; charset="+CHARSET+LINEND);
					sb_params.append("Content-Transfer-Encoding: 8bit" + LINEND);
					sb_params.append(LINEND);
					// getInstance().getUser() returns the same object as currentLoginUser.
					sb_params.append(AccountManager.getInstance().getUser().token);
					sb_params.append(LINEND);
					DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
					outStream.write(sb_params.toString().getBytes());
					StringBuilder sb_file = new StringBuilder();
					sb_file.append(PREFIX);
					sb_file.append(BOUNDARY);
					sb_file.append(LINEND);
					// The second part carries the image under the field name headimg with a fixed
					// file name. Its raw bytes follow the blank line.
					sb_file.append("Content-Disposition: form-data; name=\"headimg\"; filename=\"0.jpeg\""+LINEND);
					sb_file.append("Content-Type: image/jpeg; charset="+
							CHARSET+LINEND);
					sb_file.append(LINEND);
					outStream.write(sb_file.toString().getBytes());
					outStream.write(data, 0, data.length);
					outStream.write(LINEND.getBytes());
					// The closing delimiter is "--", the boundary, "--" and CRLF; it ends the
					// multipart body.
					byte[] endFlag = new StringBuilder(PREFIX).append(BOUNDARY).append(PREFIX).append(LINEND).toString().getBytes();
					outStream.write(endFlag);
					outStream.flush();
					
					// Only status 200 reads the body. Any other status, or a caught exception,
					// leaves result null and still posts the message.
					int res = conn.getResponseCode();
					if(res == 200) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						StringBuilder sb_result = new StringBuilder();
						String tmp = null;
						while((tmp = bufferedReader.readLine())!=null) {
							sb_result.append(tmp);
						}
						result = sb_result.toString();
					}
					outStream.close();
					conn.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				//结果交给主线程处理
				Message message = new Message();
				message.obj = result;
				// A Handler on the main looper runs handleMessage on the main thread, so
				// currentLoginUser and the listeners are touched there and not on the upload
				// thread.
				new Handler(Looper.getMainLooper()){
					@Override
					public void handleMessage(Message msg) {
						Parse parse = new Parse((String) msg.obj);
						if(parse.getResultCode() == Parse.OK) {
							JSONObject jsonObject =  parse.getData().optJSONObject("data");
							String headImg = jsonObject.optString("headimg");
							// The returned image path replaces headimg, and the user is saved
							// before the listeners are refreshed.
							currentLoginUser.headimg = headImg;
							User.saveUser(currentLoginUser);
							for (OnAccountDataChangedListener listener : accountDataChangedListener) {
								listener.onRefreshUserData(currentLoginUser);
							}
						}
					}
				}.sendMessage(message);
			}
		}.start();
	}
	/**
	 * Fetches the profile again for whoever is logged in now; the results arrive through
	 * onRefreshUserData.
	 */
	public void refreshUserInfo() {
		getUserInfo(currentLoginUser);
	}
	/**
	 * Sends a GET with the token. Only onSuccess is overridden, so a failed fetch reaches no
	 * caller and changes nothing.
	 */
	private void getUserInfo(final User user ) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("atk", user.token);
		networkController.asyncGet(API.accountInfo(), params, new HttpResponse() {
			@Override
			public void onSuccess(String data) {
				Parse parse = new Parse(data);
				System.out.println("获取的用户资料--->"+data);
				// An answer that arrives after a logout, or for another login, is dropped.
				if(parse.getResultCode() == Parse.OK && user == currentLoginUser) {
					JSONObject jsonObject = parse.getData().optJSONObject("data");
					String  nikename = jsonObject.optString("nikename");
					String headimg = jsonObject.optString("headimg");
					String phone = jsonObject.optString("phone");
					String signature = jsonObject.optString("signature");
					// Missing numbers become 0 through optLong and optInt, and missing strings
					// become empty.
					long vipgrade  = jsonObject.optLong("vipgrade");
					int integral  = jsonObject.optInt("integral");
					currentLoginUser.nikename = nikename;
					currentLoginUser.headimg = headimg;
					currentLoginUser.phone = phone;
					currentLoginUser.signature = signature;
					currentLoginUser.vipgrade = vipgrade;
					currentLoginUser.integral = integral;
					User.saveUser(currentLoginUser);
					for (OnAccountDataChangedListener listener : accountDataChangedListener) {
						listener.onRefreshUserData(currentLoginUser);
					}
				}
			}
		});
	}
	//分享第一次下单 接口
	public void shareFirstOrder(final Task<String> task) {
		// Needs a session token like the other member calls and fails synchronously without one.
		String atk = "";
		if(currentLoginUser != null) {
			 atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		if(TextUtils.isEmpty(atk)) {
			task.onTaskStart();
			task.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			task.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("atk", atk);
			System.out.println("分享提交的参数--->"+API.shareFirstOrder());
			networkController.asyncPost(API.shareFirstOrder(), params, new HttpResponse() {
				@Override
				public void onStart() {
					task.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					Parse parse = new Parse(data);
					if(parse.getResultCode() == Parse.OK) {
						task.onTaskSucceed(parse.getResultMessege());
					}else {
						task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
					}
				}
				@Override
				public void onFailure(String reason) {
					task.onTaskFaild(Task.NET_ERROR, reason);
				}
				@Override
				public void onFinish() {
					task.onTaskFinish();
				}
			});
		}
	}
	//TODO:加载积分列表
	public void loadScores(final Task<List<Score>> task) {
		// Loads the points records for the logged-in user. It fails synchronously when there is no
		// token.
		String atk = "";
		if(currentLoginUser != null) {
			 atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		if(TextUtils.isEmpty(atk)) {
			task.onTaskStart();
			task.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			task.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("atk", atk);
			networkController.asyncPost(API.shareScoreList(), params, new HttpResponse() {
				@Override
				public void onStart() {
					task.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					System.out.println("获取积分列表--->"+data);
					Parse parse = new Parse(data);
					if(parse.getResultCode() == Parse.OK) {
						// Unlike loadPatients, a missing array here is a DATA_ERROR rather than an
						// empty list. An empty array still succeeds with an empty list.
						JSONArray jsonArray = parse.getData().optJSONArray("data");
						if(jsonArray == null) {
							task.onTaskFaild(Task.DATA_ERROR, "数据解析错误!");
						return;
						}
						List<Score> scores = new ArrayList<Score>();
						for(int i =0 ; i< jsonArray.length() ; i++) {
							JSONObject currentObj = jsonArray.optJSONObject(i);
							Score score = new Score();
							// created, number and type are all read as ints, and each defaults to
							// 0 when absent.
							score.created = currentObj.optInt("created");
							score.number  = currentObj.optInt("number");
							score.type = currentObj.optInt("type");
							scores.add(score);
						}
						task.onTaskSucceed(scores);
					}else {
						task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
					}
				}
				@Override
				public void onFailure(String reason) {
					task.onTaskFaild(Task.NET_ERROR, reason);
				}
				@Override
				public void onFinish() {
					task.onTaskFinish();
				}
			});
		}
	}
	/*
	 * 接口:加载订单列表
	 * */
	public void loadOrders(final Task<List<OrderListModel>> task) {
		// Loads the order list for the logged-in user. It fails synchronously when there is no
		// token.
		String atk = "";
		if(currentLoginUser != null) {
			 atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		if(TextUtils.isEmpty(atk)) {
			task.onTaskStart();
			task.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			task.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("atk", atk);
			networkController.asyncPost(API.orderList(), params, new HttpResponse() {
				@Override
				public void onStart() {
					task.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					System.out.println("获取订单列表--->"+data);
					Parse parse = new Parse(data);
					if(parse.getResultCode() == Parse.OK) {
						// A missing data array is reported as DATA_ERROR and stops parsing before
						// any model is built.
						JSONArray jsonArray = parse.getData().optJSONArray("data");
						if(jsonArray == null) {
							task.onTaskFaild(Task.DATA_ERROR, "数据解析错误!");
							return ;
						}
						List<OrderListModel> result = new ArrayList<OrderListModel>();
						for(int i =0 ; i<jsonArray.length() ; i++ ) {
							JSONObject currentItem = jsonArray.optJSONObject(i);
							OrderListModel orderListModel = new OrderListModel();
							orderListModel.code = currentItem.optString("code");
							// create_time is read as a long, while id, type and status are read as
							// ints.
							orderListModel.create_time = currentItem.optLong("create_time");
							orderListModel.id = currentItem.optInt("id");
							orderListModel.time_str = currentItem.optString("time_str");
							orderListModel.date = currentItem.optString("date");
							orderListModel.hospital_name = currentItem.optString("hospital_name");
							orderListModel.sections_name = currentItem.optString("sections_name");
							orderListModel.type = currentItem.optInt("type");
							orderListModel.status = currentItem.optInt("status");
							orderListModel.fee_start = currentItem.optString("fee_start");
							orderListModel.fee_end = currentItem.optString("fee_end");
							result.add(orderListModel);
						}
						task.onTaskSucceed(result);
					}else {
						task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
					}
				}
				@Override
				public void onFailure(String reason) {
					task.onTaskFaild(Task.NET_ERROR, reason);
				}
				@Override
				public void onFinish() {
					task.onTaskFinish();
				}
		});
	
		}
	}
	
	/**
	 * 订单详情
	 * */
	public void loadOrderDetail(int orderType,String id,final Task<OrderDetailModel> task) {
		// Loads one order's detail by id. The endpoint depends on the order type, and a session
		// token is required.
		String atk = "";
		if(currentLoginUser != null ) {
			atk = currentLoginUser.token;
		}else {
			atk = "";
		}
		if(TextUtils.isEmpty(atk)) {
			task.onTaskStart();
			task.onTaskFaild(Task.DATA_ERROR, "用户未登陆,无法查看!");
			task.onTaskFinish();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("atk", atk);
			params.put("id", id);
			String api = "";
			// TYPE_RADAR orders go to the radar detail endpoint, and every other type goes to the
			// general order detail endpoint. Both requests send the same atk and id.
			if(orderType == OrderListModel.TYPE_RADAR) {
				//雷达
				api = API.radarDetail();
			}else {
				api = API.orderDetail();
			}
			networkController.asyncPost(api, params, new HttpResponse() {
				@Override
				public void onStart() {
					task.onTaskStart();
				}
				@Override
				public void onSuccess(String data) {
					Parse parse = new Parse(data);
					if(parse.getResultCode() == Parse.OK) {
						JSONObject jsonObject = parse.getData().optJSONObject("data");
						// A reply without a data object is reported as DATA_ERROR instead of
						// producing an empty model.
						if(jsonObject == null) {
							task.onTaskFaild(Task.DATA_ERROR, "数据解析错误!");
							return ;
						}
						OrderDetailModel orderDetailModel = new OrderDetailModel();
						orderDetailModel.code = jsonObject.optString("code");
						orderDetailModel.status = jsonObject.optInt("status");
						orderDetailModel.m_name = jsonObject.optString("m_name");
						orderDetailModel.create_time = jsonObject.optLong("create_time");
						orderDetailModel.complete_time = jsonObject.optLong("complete_time");
						orderDetailModel.hospital_name = jsonObject.optString("hospital_name");
						orderDetailModel.sections_name = jsonObject.optString("sections_name");
						orderDetailModel.time_str = jsonObject.optString("time_str");
						orderDetailModel.date = jsonObject.optString("date");
						orderDetailModel.fee_start = jsonObject.optString("fee_start");
						orderDetailModel.fee_end = jsonObject.optString("fee_end");
						task.onTaskSucceed(orderDetailModel);
					}else {
						task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());		
					}
				}
				@Override
				public void onFailure(String reason) {
					task.onTaskFaild(Task.NET_ERROR, reason);
				}
				@Override
				public void onFinish() {
					task.onTaskFinish();
				}
			});
		}
	}
}
