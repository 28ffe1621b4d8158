/*
 * Shows the signed-in user's orders in a pull-to-refresh list, or a not-logged-in prompt that
 * opens the login screen. loadOrders fetches orders through AccountManager and copies them into
 * the orders field. That field backs the adapter and is read again on item click to open
 * OrderDetailFragment. Whether the prompt or the list shows follows login state: checked at start,
 * after login returns through actionFinish, and on account-change callbacks. The fragment
 * registers as an account listener in onCreateView and unregisters in onDestroyView.
 */
package com.zennetix.regradar.ui.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.OnAccountDataChangedListener;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.OrderListModel;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.account.LoginFragment;
import com.zennetix.regradar.ui.adapter.MyOrdersAdapter;
import com.zennetix.regradar.utils.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MonitorFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2,
				AdapterView.OnItemClickListener,ActionListener,OnAccountDataChangedListener{
	private TextView tv_notLogin;
	private PullToRefreshListView lv_orderList;
	private ProgressBar pb_loadList;
	/**
	 * The single list that both the adapter and onItemClick read. It is refilled in place, not
	 * replaced, so the two stay in step.
	 */
	private List<OrderListModel> orders=new ArrayList<OrderListModel>();
	private AccountManager accountManager=AccountManager.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragmengt_monitor, null);
		lv_orderList=(PullToRefreshListView)contentView.findViewById(R.id.lv_orderList);
		pb_loadList=(ProgressBar)contentView.findViewById(R.id.pb_loadList);
		tv_notLogin=(TextView)contentView.findViewById(R.id.tv_notLogin);
		
		lv_orderList.setOnRefreshListener(this);
		lv_orderList.setOnItemClickListener(this);
		
		tv_notLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginFragment loginFragment=new LoginFragment();
				loginFragment.setActionListener(MonitorFragment.this);
				fragmentController.pushFragment(loginFragment);
			}
		});
		// Paired with the removal in onDestroyView, so the listener is registered only while the
		// view exists.
		AccountManager.getInstance().addAccountDataChangedListener(this);
		return contentView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AccountManager.getInstance().removeAccountDataChangedListener(this);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When logged in, orders load right away. Otherwise only the prompt shows, and nothing is
		// fetched until login.
		if (AccountManager.getInstance().getLoginState()) {
			tv_notLogin.setVisibility(View.GONE);
			lv_orderList.setVisibility(View.VISIBLE);
			loadOrders();
		}else {
			tv_notLogin.setVisibility(View.VISIBLE);
			lv_orderList.setVisibility(View.GONE);
		}
	}
	
	//为了复用
	private void loadOrders(){
		accountManager.loadOrders(new Task<List<OrderListModel>>() {
			@Override
			public void onTaskStart() {
				pb_loadList.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onTaskSucceed(List<OrderListModel> orders) {
				// The callback parameter shadows the field, hence MonitorFragment.this. Clearing
				// then adding keeps the same list object.
				MonitorFragment.this.orders.clear();
				MonitorFragment.this.orders.addAll(orders);
				// Each successful load sets a new adapter instead of notifying the old one.
				lv_orderList.setAdapter(new MyOrdersAdapter(baseContext,MonitorFragment.this.orders));
				// onRefreshComplete is called on both success and failure so the pull indicator
				// stops either way. The progress bar is hidden separately in onTaskFinish.
				lv_orderList.onRefreshComplete();
			}
			
			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				UIUtils.toast(extraInfo);
				lv_orderList.onRefreshComplete();
			}
			
			@Override
			public void onTaskFinish() {
				pb_loadList.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		loadOrders();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadOrders();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The offset assumes one header row ahead of the orders, so the first order arrives as
		// position 1 and maps to orders.get(0). Clamping stops a header tap from indexing -1; it
		// opens the first order instead.
		position-=1;
		if (position<0) {
			position=0;
		}
		Bundle bundle=new Bundle();
		bundle.putSerializable("order", orders.get(position) );
		OrderDetailFragment orderDetailFragment=new OrderDetailFragment();
		orderDetailFragment.setArguments(bundle);
		fragmentController.pushFragment(orderDetailFragment);
	}

	@Override
	public void actionFinish(String actionTag, Object object) {
		// Only the "login" tag reloads and shows the list; other tags and cancels do nothing.
		if (actionTag.equals("login")) {
			loadOrders();
			tv_notLogin.setVisibility(View.GONE);
			lv_orderList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void actionCancel(String actionTag) {
		
	}

	@Override
	public void onRefreshUserData(User accountData) {
		
	}

	@Override
	public void onLoginStateChanged(boolean hasLogin) {
		if (hasLogin) {
			tv_notLogin.setVisibility(View.GONE);
			lv_orderList.setVisibility(View.VISIBLE);
		}else {
			tv_notLogin.setVisibility(View.VISIBLE);
			lv_orderList.setVisibility(View.GONE);
		}
	}
}
