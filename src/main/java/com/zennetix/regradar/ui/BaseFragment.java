/*
 * Base for the app's screens hosted in MainActivity: it builds a layout with a shared action bar
 * above the content, binds that bar's back button, title and right-side views, and offers
 * keyboard, progress-dialog and result-callback helpers. Views built through createContentView
 * carry the bar, so onViewCreated can find its views by id. The back button closes the keyboard
 * and forwards to the activity's back handling, which pops the fragment stack. The host must be
 * MainActivity, since onCreate and several helpers cast to it.
 */
package com.zennetix.regradar.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.FragmentController;

public class BaseFragment extends Fragment{
    /**
     * Action bar views are null when the view lacks those ids, so each use checks for null first.
     */
    protected FrameLayout actionbar;
    protected Button backButton;
    protected TextView titleView;
    /**
     * Holds only the most recent dialog from showProgressDialog; hideProgressDialog dismisses that
     * one.
     */
    private ProgressDialog progressDialog;
    /**
     * Receiver for handleAction; it stays null until setActionListener is called, and calls are
     * skipped meanwhile.
     */
    private ActionListener actionListener;
    protected FragmentController fragmentController;
    protected Context baseContext;
    protected TextView rightButton;
    protected ImageView actionbar_right_two;
    protected TextView actionbar_line;

    /**fragment获得活动的context*/
    @Override
    public void onAttach(Activity activity) {
        // Saving the activity here makes baseContext usable from onCreate onward; helpers later
        // cast this same object to MainActivity.
        super.onAttach(activity);
        this.baseContext= activity;
    }
    /**fragment获取fragmentController*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity is not MainActivity.
        fragmentController=((MainActivity)getActivity()).getFragmentController();
    }

    /** fragment控制titleBar上的按钮**/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views built by createActionBar start with the inflated R.layout.layout_action_bar; a
        // view without these ids leaves the fields null.
        actionbar = (FrameLayout) view.findViewById(R.id.actionbar);
        backButton = (Button) view.findViewById(R.id.actionbar_left);
        titleView = (TextView) view.findViewById(R.id.actionbar_title);
        rightButton=(TextView)view.findViewById(R.id.actionbar_right);
        actionbar_right_two=(ImageView)view.findViewById(R.id.actionbar_right_two);
        actionbar_line=(TextView)view.findViewById(R.id.actionbar_line);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is closed first. The activity then pops the fragment stack, or
                    // with an empty stack starts the double-press exit. Finally this fragment's
                    // own onBackPressed runs, which subclasses may override.
                    hideSoftKeyBoard((MainActivity)baseContext);
                    ((MainActivity)baseContext).onBackPressed();
                    BaseFragment.this.onBackPressed();//去子类时的onBackPressed
                }
            });
        }

        if (titleView != null) {
            titleView.setSelected(true);
        }

    }

    public void hideInput(View view) {
        // Without a window token the view is not attached, so there is no window to hide the
        // keyboard from and nothing is done.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager im = (InputMethodManager)baseContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**隐藏键盘*/
    public static void hideSoftKeyBoard(Activity activity) {
        if(activity!=null&&activity.getWindow()!=null){
            // peekDecorView returns null until the window's view exists, so this check avoids
            // creating one just to hide the keyboard.
            View view=activity.getWindow().peekDecorView();
            if(view!=null&&view.getWindowToken()!=null){
                try {
                    InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The token comes from the focused view; when nothing has focus
                    // getCurrentFocus returns null and the catch absorbs the resulting exception.
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }




    }



    /**显示键盘*/
    public static void showSoftKeyBroad(Context context, EditText editText) {
        // Focus is requested first so the input method attaches to this EditText; SHOW_IMPLICIT
        // asks for the keyboard without forcing it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
    }


    /**设置标题*/
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void onBackPressed() {
        // The keyboard is hidden only when the whole softInputMode value, state and adjust bits
        // together, equals the unspecified value 0. When reached through the back button,
        // hideSoftKeyBoard has already run.
        if (((MainActivity)baseContext).getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            hideSoftKeyBoard((MainActivity)baseContext);
        }
    }

    /**设置标题*/
    public void setTitle(int title) {
        // Takes a string resource id, unlike the CharSequence overload.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**隐藏标题栏的返回按钮*/
    public void hideTitleBackButton() {
        if (backButton != null) {
            backButton.setVisibility(View.INVISIBLE);
        }
    }


    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }


    /**
     * Gives the same result as createActionBar with the default bar layout.
     */
    protected View createContentView(int layoutId) {
        return createActionBar(layoutId);
    }

    public void onDestroyView() {
        setUserVisibleHint(false);
        super.onDestroyView();
    }


    public View createActionBar(int layoutId) {
        return createActionBar(R.layout.layout_action_bar, layoutId);
    }

    private View createActionBar(int actionBarId, int layoutId) {
        View rootView = null;
        // Inflating with a null parent drops the XML root's layout parameters, which is why
        // explicit LayoutParams are passed to addView below.
        rootView = ((MainActivity)baseContext).getLayoutInflater().inflate(actionBarId, null);
        // A vertical LinearLayout stacks the bar (wrap_content height) above the content
        // (match_parent), so the content takes the remaining space.
        final LinearLayout layout = new LinearLayout(baseContext);
        layout.setBackgroundColor(baseContext.getResources().getColor(R.color.actionbar_background));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A clickable root consumes touches that land on it, so they do not reach views lying
        // beneath this fragment.
        layout.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assert rootView != null;
        layout.addView(rootView, lp);

        // The content layout is inflated the same way, but through getActivity(), which is the
        // same MainActivity held in baseContext.
        rootView = ((MainActivity)getActivity()).getLayoutInflater().inflate(layoutId, null);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        assert rootView != null;
        layout.addView(rootView, lp);
        return layout;
    }

    public void showProgressDialog(String title, String msg) {
        // The dialog is indeterminate and cancelable, so the user can dismiss it with back; a
        // second call replaces the reference to the first dialog.
        progressDialog = ProgressDialog.show(baseContext, title, msg, true, true);
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**手动调用额Activity的onBackPressed*/
    public void finish() {
        ((MainActivity)getActivity()).onBackPressed();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * FINISH passes result to actionFinish, and CANCEL calls actionCancel and drops result; with
     * no listener both are ignored. Any other value throws even when no listener is set, for
     * example handleAction(tag, 0, x).
     */
    protected void handleAction(String tag, int handleResult, Object result) {
        if (handleResult == ActionListener.FINISH) {
            if (actionListener != null) {
                actionListener.actionFinish(tag, result);
            }
        } else if (handleResult == ActionListener.CANCEL) {
            if (actionListener != null) {
                actionListener.actionCancel(tag);
            }
        } else {
            throw new IllegalArgumentException("handleResult 的值只能取 ActionListener.FINISH 或者 ActionListener.CANCEL");
        }
    }
}
