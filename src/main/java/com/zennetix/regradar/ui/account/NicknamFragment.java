/*
 * Edits the logged-in user's nickname. When the activity is ready, it fills the box with the
 * current nickname from AccountManager and turns the title bar's right button into a save button.
 * Saving hides the keyboard, rejects an empty name, writes the new name onto that same User object
 * and asks AccountManager.updateNickname to send it. On success it goes back and reports
 * nickFinish with the User returned by the task.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.MainActivity;
import com.zennetix.regradar.utils.UIUtils;

public class NicknamFragment extends BaseFragment {
  private EditText ed_nickname;
  /**
   * Host activity saved in onAttach and cast to MainActivity for hiding the keyboard.
   */
  Context nickContext;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.nickContext=activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    View contentView = createContentView(R.layout.fragment_nickname);

    ed_nickname = (EditText) contentView.findViewById(R.id.ed_nickname);

    return contentView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setTitle(R.string.nickname);
    rightButton.setVisibility(View.VISIBLE);
    rightButton.setText(R.string.btn_save);
    rightButton.setBackgroundDrawable(new BitmapDrawable());
    // Fetched once and captured by the click listener, so every save in this view edits this same
    // instance.
    final User user = AccountManager.getInstance().getUser();
    // An empty or null nickname leaves the box as the layout set it.
    if (!TextUtils.isEmpty(user.nikename)) {
      ed_nickname.setText(user.nikename);
    }
    rightButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        hideSoftKeyBoard((MainActivity)nickContext);
        // The text is not trimmed, so a name made only of spaces counts as non-empty and is sent.
        final String nick = ed_nickname.getText().toString();
        if(TextUtils.isEmpty(nick)){
          UIUtils.toast("\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a!");
        }else {
          // The name is written onto the User before updateNickname is called, and the whole User
          // object is what the call receives.
          user.nikename = nick;
          AccountManager.getInstance().updateNickname(user,
                    new Task<User>() {

                      @Override
                      public void onTaskStart() {
                      }

                      @Override
                      public void onTaskSucceed(User result) {
                          hideSoftKeyBoard((MainActivity)nickContext);
                          // Going back happens before handleAction, so the listener gets the
                          // result User after this page is popped.
                          getActivity().onBackPressed();
                          handleAction("nickFinish", ActionListener.FINISH, result);
                      }

                      @Override
                      public void onTaskFaild(int errorCode, String result) {
                          UIUtils.toast(result);
                      }

                      @Override
                      public void onTaskFinish() {
                      }
                });
        }
      }
    });
  }
}
