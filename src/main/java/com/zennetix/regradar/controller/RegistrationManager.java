/*
 * Wraps the registration backend calls: each public method builds a String-to-String parameter
 * map, sends it through the shared NetworkController, and turns the raw reply, via Parse, into
 * model objects handed to a Task callback. Seven of the eight request methods use asyncPost and
 * relay its start, success, failure and finish events to the Task. A non-OK result code or a
 * missing data node becomes DATA_ERROR, and a transport failure becomes NET_ERROR. The four
 * methods that send the 'atk' token first read it from AccountManager, and when it is empty they
 * report start, failure and finish at once without any request. loadDoctors instead runs one
 * blocking syncPost per date on the class's fixed thread pool and posts each outcome back to the
 * main thread.
 */
package com.zennetix.regradar.controller;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zennetix.regradar.model.Doctor;
import com.zennetix.regradar.model.Hospital;
import com.zennetix.regradar.model.Issue;
import com.zennetix.regradar.model.Order;
import com.zennetix.regradar.model.OrderOK;
import com.zennetix.regradar.model.RegistrationTime;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.model.parse.Parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance holds only the executor and the network controller. Each call builds its own
 * parameter map and callback, so calls do not share request state.
 */
public class RegistrationManager {

    /**
     * Assigned only inside getInstance and never reset afterwards.
     */
    private static RegistrationManager registrationManager;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * The pool size scales with the core count. A device reporting 4 processors gets 16 worker
     * threads, so up to 16 per-date doctor requests can block in syncPost at the same time.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 4;
    /**
     * Fixed pool created once in the constructor. It runs the parallel per-date requests of
     * loadDoctors.
     */
    private ExecutorService threadPool;
    private NetworkController networkController;

    /**
     * The first call builds the instance, and every later call returns that same object. All
     * callers therefore share one pool and one NetworkController.
     */
    public static RegistrationManager getInstance() {
        if (registrationManager == null) {
            registrationManager = new RegistrationManager();
        }
        return registrationManager;
    }

    /**
     * Private, so instances only come from getInstance. The pool is created eagerly here, before
     * any loadDoctors call.
     */
    private RegistrationManager() {
        threadPool = Executors.newFixedThreadPool(MAXIMUM_POOL_SIZE);
        networkController = NetworkController.getInstance();
    }


    /**
     * 加载医院数据
     *
     * @param task 任务
     */
    public void loadHospitals(final Task<List<Hospital>> task) {
        // No parameter map is sent; the request has only the endpoint. Each HttpResponse event is
        // forwarded one-to-one to the matching Task method, so the caller's start and finish hooks
        // follow the network layer's own lifecycle.
        networkController.asyncPost(API.hospitalList(), new HttpResponse() {
            @Override
            public void onStart() {
                task.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {
                Parse parse = new Parse(data);
                // Parsing happens only for an OK result code. Any other code is reported as
                // DATA_ERROR carrying the server's message.
                if (parse.getResultCode() == Parse.OK) {
                    JSONObject json = parse.getData();
                    // Hospitals sit in a 'data' array inside the parsed payload. When that array
                    // is absent, the caller gets a fixed parse-failure message instead of an empty
                    // list.
                    JSONArray datas = json.optJSONArray("data");
                    if (datas != null) {
                        List<Hospital> hospitals = new ArrayList<Hospital>();
                        for (int i = 0; i < datas.length(); i++) {
                            Hospital hospital = new Hospital();
                            // json is reused for each element because the outer payload is not
                            // read again once the array is taken. optInt and optString yield 0 or
                            // empty text for missing keys rather than throwing, so a sparse entry
                            // still produces a Hospital.
                            json = datas.optJSONObject(i);
                            hospital.id = json.optInt("id");
                            hospital.name = json.optString("name");
                            hospital.fa_cycle = json.optString("fa_cycle");
                            hospital.fa_time = json.optString("fa_time");
                            hospitals.add(hospital);
                        }
                        // The whole list is delivered in one callback. It is empty when the array
                        // has no entries.
                        task.onTaskSucceed(hospitals);
                    } else {
                        task.onTaskFaild(Task.DATA_ERROR, "医院数据解析失败!");
                    }
                } else {
                    task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
                }
            }

            @Override
            public void onFailure(String reason) {
                // Transport failures keep the network layer's reason text and use NET_ERROR, so
                // callers can tell them apart from bad replies.
                task.onTaskFaild(Task.NET_ERROR, reason);
            }

            @Override
            public void onFinish() {
                task.onTaskFinish();
            }
        });
    }

    /**
     * 加载科室数据
     */
    public void loadSections(int hosptialId, final Task<List<Section>> task) {
        // The hospital id is sent as its decimal string, because every parameter map in this class
        // maps String to String.
        Map<String, String> params = new HashMap<String, String>();
        params.put("hospital_id", String.valueOf(hosptialId));
        networkController.asyncPost(API.sectionList(), params, new HttpResponse() {
            @Override
            public void onStart() {
                task.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {
                Parse parse = new Parse(data);
                if (parse.getResultCode() == Parse.OK) {
                    JSONObject json = parse.getData();
                    // Same shape as loadHospitals: an absent 'data' array becomes DATA_ERROR,
                    // while an empty one is delivered as a succeeded empty list.
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        List<Section> sections = new ArrayList<Section>();
                        for (int i = 0; i < array.length(); i++) {
                            json = array.optJSONObject(i);
                            Section section = new Section();
                            section.id = json.optInt("id");
                            section.name = json.optString("name");
                            section.hospital_id = json.optInt("hospital_id");
                            section.hospital_name = json.optString("hospital_name");
                            sections.add(section);
                        }
                        task.onTaskSucceed(sections);
                    } else {
                        task.onTaskFaild(Task.DATA_ERROR, "数据解析错误!");
                    }
                } else {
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
     * 加载放号 日期列表
     */
    public void loadDates(int hospitalId, int sectionId, final Task<Issue> task) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("hospital_id", String.valueOf(hospitalId));
        // The key is the plural 'sections_id'; the other requests here that send a section use the
        // same spelling.
        params.put("sections_id", String.valueOf(sectionId));
        networkController.asyncPost(API.registrationDates(), params, new HttpResponse() {
            @Override
            public void onStart() {
                task.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {

                System.out.println("加载日期列表:::::---->" + data);
                Parse parse = new Parse(data);
                // getData is read before the result code is checked, but obj is only used inside
                // the OK branch.
                JSONObject obj = parse.getData();
                if (parse.getResultCode() == Parse.OK) {
                    Issue issue = new Issue();
                    List<RegistrationTime> result = new ArrayList<RegistrationTime>();
                    // Unlike the list endpoints, 'data' here is an object. It holds the 'date'
                    // array plus the 'qdate' and 'fdate' strings, which are copied unchanged onto
                    // the Issue.
                    JSONObject dataObject = obj.optJSONObject("data");
                    JSONArray dates = dataObject.optJSONArray("date");
                    issue.qdate = dataObject.optString("qdate");
                    issue.fdate = dataObject.optString("fdate");
                    // A missing 'date' array is not an error: the Issue is still delivered, with
                    // an empty registrationTimeList.
                    if (dates != null) {
                        for (int i = 0; i < dates.length(); i++) {
                            // Each entry is kept as text exactly as received; the sort below is
                            // the only place it is interpreted.
                            String str_date = dates.optString(i);
                            RegistrationTime registrationTime = new RegistrationTime();
                            registrationTime.time = str_date;
                            result.add(registrationTime);
                        }
                    }
                    issue.registrationTimeList = result;

                    try {
                        // Sorts ascending by stripping hyphens and parsing the rest as a long.
                        // With zero-padded year-month-day parts, each time becomes one eight-digit
                        // number, so numeric order matches day order.
                        Collections.sort(issue.registrationTimeList,
                                new Comparator<RegistrationTime>() {
                                    @Override
                                    public int compare(RegistrationTime arg0,
                                                       RegistrationTime arg1) {
                                        return Long.parseLong(arg0.time.replace("-", "")) > Long
                                                .parseLong(arg1.time.replace("-", "")) ? 1
                                                : -1;
                                    }
                                });
                    } catch (Exception e) {
                        // If any time is not numeric once its hyphens are removed, parseLong
                        // throws. The exception is only printed, the list keeps whatever order the
                        // sort left, and success is still reported.
                        e.printStackTrace();
                    }

                    // Delivered on every OK reply, even when the list is empty or unsorted.
                    task.onTaskSucceed(issue);

                } else {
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
     * 创建雷达监控
     */
    public void createRadarMonitor(int hospitalId, int sectionId, String datestr, String timestr, String start, String stop, final Task<OrderOK> task) {
        // token stays null unless the account reports a logged-in state and holds a User; both
        // missing cases fall into the guard below.
        String token = null;
        if (AccountManager.getInstance().getLoginState()) {
            User user = AccountManager.getInstance().getUser();
            if (user != null) {
                token = user.token;
            }
        }
        // TextUtils.isEmpty treats null and empty text alike. The guard still calls start, failure
        // and finish in that order, so callers see the same event sequence as for a real request,
        // and nothing is sent.
        if (TextUtils.isEmpty(token)) {
            task.onTaskStart();
            task.onTaskFaild(Task.DATA_ERROR, "请登陆后再操作!");
            task.onTaskFinish();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("hospital_id", String.valueOf(hospitalId));
        params.put("sections_id", String.valueOf(sectionId));
        // The login token travels as 'atk'. datestr, timestr and the fee bounds are passed through
        // exactly as given.
        params.put("atk", token);
        params.put("datestr", datestr);
        params.put("timestr", timestr);
        params.put("fee_start", start);
        params.put("fee_end", stop);
        networkController.asyncPost(API.createRadar(), params, new HttpResponse() {
            @Override
            public void onStart() {
                task.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {
                Parse parse = new Parse(data);
                if (parse.getResultCode() == Parse.OK) {
                    // On OK, the reply's 'data' object supplies the created record's code and
                    // numeric id for OrderOK.
                    JSONObject object = parse.getData().optJSONObject("data");
                    OrderOK orderOk = new OrderOK();
                    orderOk.code = object.optString("code");
                    orderOk.id = object.optInt("id");
                    task.onTaskSucceed(orderOk);
                } else {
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
     * 提交雷达监控订单
     */
    public void submitQHOrder(Order order, final Task<OrderOK> result) {
        String token = null;
        if (AccountManager.getInstance().getLoginState()) {
            User user = AccountManager.getInstance().getUser();
            if (user != null) {
                token = user.token;
            }
        }
        // Same login guard as createRadarMonitor: start, failure and finish are reported at once
        // and no request is made.
        if (TextUtils.isEmpty(token)) {
            result.onTaskStart();
            result.onTaskFaild(Task.DATA_ERROR, "请登陆后再操作!");
            result.onTaskFinish();
            return;
        }

        // Every Order field here is put unconditionally, whereas submitGHOrder leaves out blank
        // card and payType values.
        Map<String, String> param = new HashMap<String, String>();
        param.put("hospital_id", String.valueOf(order.hospitalId));
        param.put("sections_id", String.valueOf(order.sectionId));
        param.put("atk", token);
        // The registration date goes under 'date' here, whereas createRadarMonitor sends its date
        // as 'datestr'.
        param.put("date", order.regDate);
        param.put("timestr", order.regTimeRange);
        param.put("mid", String.valueOf(order.memberId));
        param.put("fee_start", order.payMinValue);
        param.put("fee_end", order.payMaxValue);
        param.put("baoxiao", order.payType);
        param.put("jiuz", order.jzCard);
        param.put("ybkh", order.ybCard);

        networkController.asyncPost(API.submitOrder(), param, new HttpResponse() {
            @Override
            public void onStart() {
                result.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {
                Parse parse = new Parse(data);
                if (parse.getResultCode() == Parse.OK) {
                    // Read the same way as in createRadarMonitor: code and id from the 'data'
                    // object, with summary left unset.
                    JSONObject object = parse.getData().optJSONObject("data");
                    OrderOK orderOk = new OrderOK();
                    orderOk.code = object.optString("code");
                    orderOk.id = object.optInt("id");
                    result.onTaskSucceed(orderOk);
                } else {
                    result.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
                }
            }

            @Override
            public void onFailure(String reason) {
                result.onTaskFaild(Task.NET_ERROR, reason);
            }

            @Override
            public void onFinish() {
                result.onTaskFinish();
            }
        });
    }


    /**
     * 按日期并发加载医生列表，每个日期单独回调一次
     */
    public void loadDoctors(int hospitalId, int sectionId, List<String> dateStr, final Task<DateBean> task) {
        // One base map holds the fields shared by all dates. The loop updates it for each date,
        // and each worker receives its own copy.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("hospital_id", String.valueOf(hospitalId));
        params.put("sections_id", String.valueOf(sectionId));
        // Handler bound to the main looper, so every Task callback of this method runs on the main
        // thread even though the requests run on the pool.
        final Handler handler = new Handler(Looper.getMainLooper());

        // An empty date list produces no callbacks at all. Otherwise the Task sees one start, one
        // success or failure, and one finish per date, and results for different dates can arrive
        // in any order.
        for (final String date : dateStr) {
            params.put("date", date);
            // A copy is taken on each pass. Without it, every worker would read the one shared
            // map, whose 'date' is overwritten on the next pass, and could request the wrong day.
            final Map<String, String> requestParams = new HashMap<String, String>(params);
            // The log prints the shared map, which at this moment still holds this pass's date.
            System.out.println("加载医生的参数-->" + API.doctorList() + params.toString());
            // Start is signalled on the caller's thread before the request is queued, so each
            // date's start comes before its finish.
            task.onTaskStart();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // syncPost blocks this pool thread until the reply arrives. A null return is
                    // reported as a network failure.
                    final String data = networkController.syncPost(API.doctorList(), requestParams);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null) {
                                task.onTaskFaild(Task.NET_ERROR, "网\u20dd络\u20dd错\u20dd误\u20dd！");
                            } else {
                                Parse parse = new Parse(data);
                                JSONObject json = parse.getData();
                                if (parse.getResultCode() == Parse.OK) {
                                    ArrayList<Doctor> doctors = new ArrayList<Doctor>();
                                    JSONObject doctorsObject = json.optJSONObject("data");
                                    // A missing 'data' object ends this date early with its own
                                    // finish call, because the return skips the finish at the end
                                    // of the runnable.
                                    if (doctorsObject == null) {
                                        task.onTaskFaild(Task.DATA_ERROR, "获取数据失败!");
                                        task.onTaskFinish();
                                        return;
                                    }
                                    // Doctors arrive as an object keyed by arbitrary strings. Only
                                    // the values are read, and the list follows the JSONObject's
                                    // key iteration order, with no sorting.
                                    Iterator<String> keys = doctorsObject.keys();
                                    DateBean result = new DateBean();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        json = doctorsObject.optJSONObject(key);
                                        Doctor doctor = new Doctor();
                                        doctor.week = json.optInt("week");
                                        doctor.total = json.optInt("total");
                                        doctor.fee = json.optString("fee");
                                        doctor.number = json.optInt("number");
                                        doctor.surplus = json.optInt("surplus");
                                        doctor.strong_point = json.optString("strong_point");
                                        doctor.hospital_id = json.optInt("hospital_id");
                                        doctor.specialty = json.optString("specialty");
                                        doctor.doctor_name = json.optString("doctor_name");
                                        doctor.sections_id = json.optInt("sections_id");
                                        doctor.datid = json.optString("datid");
                                        doctor.date = json.optString("date");
                                        doctor.sections_name = json.optString("sections_name");
                                        doctor.hospital_name = json.optString("hospital_name");
                                        doctor.job_title = json.optString("job_title");
                                        doctor.time_str = json.optString("time_str");
                                        doctors.add(doctor);
                                    }
                                    // Each DateBean carries the date that was requested, not a
                                    // date from the reply, so callers can match results to
                                    // requests even though replies arrive out of order.
                                    result.date = date;
                                    result.doctors = doctors;
                                    task.onTaskSucceed(result);
                                } else {
                                    task.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
                                }
                            }
                            // Reached on every path except the early return above, which gives
                            // exactly one finish per date.
                            task.onTaskFinish();
                        }
                    });
                }
            });
        }
    }


    /**
     * Result of one per-date request in loadDoctors: the requested date plus the doctors parsed
     * for it, in key iteration order.
     */
    public static class DateBean {
        public String date;
        public ArrayList<Doctor> doctors;
    }

    /**
     * 获得发送验证码
     */
    public void getRegCheckCode(int memberId, String datid, String regDate, final Task<String> result) {
        String token = null;
        if (AccountManager.getInstance().getLoginState()) {
            User user = AccountManager.getInstance().getUser();
            if (user != null) {
                token = user.token;
            }
        }
        // Same login guard as the other token-based methods: the three callbacks fire at once and
        // no request is sent.
        if (TextUtils.isEmpty(token)) {
            result.onTaskStart();
            result.onTaskFaild(Task.DATA_ERROR, "请登陆后再操作!");
            result.onTaskFinish();
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("mid", String.valueOf(memberId));
        params.put("atk", token);
        params.put("date", regDate);
        params.put("datid", datid);

        // Logging uses a copy with 'atk' removed, so the printed parameters leave out the token
        // while the request itself still carries it.
        Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("atk");
        System.out.println("下单接口--->" + API.regCheckCode() + logParams.toString());
        networkController.asyncPost(API.regCheckCode(), params, new HttpResponse() {
            @Override
            public void onStart() {
                result.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {
                System.out.println("下单股好啊获取验证码-->" + data);
                Parse parse = new Parse(data);
                if (parse.getResultCode() == Parse.OK) {
                    // Success delivers the server's result message as the String result; no fields
                    // of the data payload are read.
                    result.onTaskSucceed(parse.getResultMessege());
                } else {
                    result.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
                }
            }

            @Override
            public void onFailure(String reason) {
                result.onTaskFaild(Task.NET_ERROR, reason);
            }

            @Override
            public void onFinish() {
                result.onTaskFinish();
            }
        });
    }

    /**
     * 提交挂号订单
     */
    public void submitGHOrder(Order order, final Task<OrderOK> result) {
        String token = null;
        if (AccountManager.getInstance().getLoginState()) {
            User user = AccountManager.getInstance().getUser();
            if (user != null) {
                token = user.token;
            }
        }
        // Same login guard as above; without a token the order is never sent.
        if (TextUtils.isEmpty(token)) {
            result.onTaskStart();
            result.onTaskFaild(Task.DATA_ERROR, "请登陆后再操作!");
            result.onTaskFinish();
            return;
        }

        // Besides the fields shared with submitQHOrder, this request sends the chosen doctor's
        // 'datid' and 'doctor_name' and the 'phonecode' value.
        Map<String, String> params = new HashMap<String, String>();
        params.put("atk", token);
        params.put("hospital_id", String.valueOf(order.hospitalId));
        params.put("sections_id", String.valueOf(order.sectionId));
        params.put("mid", String.valueOf(order.memberId));
        params.put("date", order.regDate);
        params.put("timestr", order.regTimeRange);
        params.put("datid", order.datid);
        params.put("doctor_name", order.doctorName);
        // Card numbers and payType are added only when non-blank, so the server receives no such
        // key rather than an empty value.
        if (!TextUtils.isEmpty(order.jzCard)) {
            params.put("jiuz", order.jzCard);
        }
        if (!TextUtils.isEmpty(order.ybCard)) {
            params.put("ybkh", order.ybCard);
        }
        if (!TextUtils.isEmpty(order.payType)) {
            params.put("baoxiao", order.payType);
        }
        params.put("phonecode", order.phonecode);
        // The printed copy drops both 'atk' and 'phonecode'; the request map keeps them.
        Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("atk");
        logParams.remove("phonecode");
        System.out.println("挂号提交的参数--->" + logParams.toString());
        networkController.asyncPost(API.reg(), params, new HttpResponse() {
            @Override
            public void onStart() {
                result.onTaskStart();
            }

            @Override
            public void onSuccess(String data) {
                System.out.println("挂号的结果--->" + data);
                Parse parse = new Parse(data);
                if (parse.getResultCode() == Parse.OK) {
                    // Besides code and id, the server's success message is kept as summary. The
                    // other order methods leave that field unset.
                    JSONObject obj = parse.getData().optJSONObject("data");
                    OrderOK orderOK = new OrderOK();
                    orderOK.code = obj.optString("code");
                    orderOK.id = obj.optInt("id");
                    orderOK.summary = parse.getResultMessege();
                    result.onTaskSucceed(orderOK);
                } else {
                    result.onTaskFaild(Task.DATA_ERROR, parse.getResultMessege());
                }

            }

            @Override
            public void onFailure(String reason) {
                result.onTaskFaild(Task.NET_ERROR, reason);
            }

            @Override
            public void onFinish() {
                result.onTaskFinish();
            }
        });
    }

}
