/*
 * Shows the details of one order, which MonitorFragment passes in under the "order" argument key.
 * The title and the retry button come from that summary model at once.
 * AccountManager.loadOrderDetail then fetches the full record and, on success, fills the text
 * views. The retry button closes this screen and switches the main activity to the registration
 * tab.
 */
package com.zennetix.regradar.ui.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.OrderDetailModel;
import com.zennetix.regradar.model.OrderListModel;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.MainActivity;
import com.zennetix.regradar.utils.TimeUtils;
import com.zennetix.regradar.utils.UIUtils;

public class OrderDetailFragment extends BaseFragment{
	private TextView tv_orderId,tv_orderType,tv_patientName,tv_orderTime,tv_finishTime;
	private TextView tv_hospitalAndSection,tv_date,tv_status,tv_doctor,tv_useScore;
	private Button btn_start;
	
	private AccountManager accountManager=AccountManager.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=createContentView(R.layout.fragment_order_detail);
		tv_orderId=(TextView)contentView.findViewById(R.id.tv_orderId);              //订单Id
		tv_orderType=(TextView)contentView.findViewById(R.id.tv_orderType);          //订单类型
		tv_patientName=(TextView)contentView.findViewById(R.id.tv_patientName);      //患者姓名
		tv_orderTime=(TextView)contentView.findViewById(R.id.tv_orderTime);          //下单时间
		tv_finishTime=(TextView)contentView.findViewById(R.id.tv_finishTime);        //完成时间
		tv_hospitalAndSection=(TextView)contentView.findViewById(R.id.tv_hospitalAndSection);   //医院/科室
		tv_date=(TextView)contentView.findViewById(R.id.tv_date);                    //就诊日期
		tv_status=(TextView)contentView.findViewById(R.id.tv_status);
		tv_doctor=(TextView)contentView.findViewById(R.id.tv_doctor);                //推荐医生 
		tv_useScore=(TextView)contentView.findViewById(R.id.tv_useScore);            //使用积分
		btn_start=(Button)contentView.findViewById(R.id.btn_start);                  //重新抢号btn
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish runs before the tab switch. MainActivity.getInstance() is used without a
				// null check.
				finish();
				MainActivity.getInstance().selectPage(MainActivity.TAB_REGISTRATION);
			}
		});
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs a non-null argument Bundle holding an OrderListModel under "order". model is final
		// so the callback below can read it.
		final OrderListModel model=(OrderListModel)getArguments().getSerializable("order");
		setTitle( OrderListModel.getStatusName(model.status));
		//状态为0时，不显示【重新抢号】btn
		if (model.status==0) {
			btn_start.setVisibility(View.GONE);
		}else {
			btn_start.setVisibility(View.VISIBLE);
		}
		
		// Both the type and the id, sent as a string, come from the summary model.
		accountManager.loadOrderDetail(model.type,String.valueOf(model.id), new Task<OrderDetailModel>() {
			@Override
			public void onTaskStart() {
			}
			
			@Override
			public void onTaskSucceed(OrderDetailModel order) {
				tv_orderId.setText("订单号:"+order.code);
				// The type name comes from the summary model; status and the other fields come
				// from the fetched detail. The title uses the summary's status, so title and
				// status text can differ if the two records disagree.
				tv_orderType.setText(OrderListModel.getTypeName(model.type));
				tv_patientName.setText(order.m_name);
				// Both times pass through TimeUtils.longTimeFormatString to become display text.
				tv_orderTime.setText(TimeUtils.longTimeFormatString(order.create_time));
				tv_finishTime.setText(TimeUtils.longTimeFormatString(order.complete_time));
				tv_hospitalAndSection.setText(order.hospital_name+"/"+order.sections_name);
				tv_date.setText(order.date+","+order.time_str);
				// The doctor and points fields are blanked, not filled from the response.
				tv_doctor.setText("");
				tv_useScore.setText("");
				tv_status.setText(OrderListModel.getStatusName(order.status));
				if (model.status==0 || model.status==1
						|| model.status==2) {
					
				}
			}
			
			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				UIUtils.toast(extraInfo);
			}
			
			@Override
			public void onTaskFinish() {
				
			}
		});
	}
	

}
