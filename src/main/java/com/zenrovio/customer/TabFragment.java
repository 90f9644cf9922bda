package com.zenrovio.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Base for the pages shown as tabs inside {@link MainShellActivity}. Each carries its own
 * {@link Session} and API client.
 */
public abstract class TabFragment extends Fragment {

  protected Session session;
  protected final ApiClient api = new ApiClient();

  @Override
  public void onViewCreated(View v, Bundle state) {
    // session is created here, so it is null until the view exists. Subclasses overriding this
    // must call super first.
    session = new Session(requireContext());
    View head = v.findViewById(R.id.tab_header);
    if (head != null) {
      Ui.padTop(head);
    }
  }

  /** Fill in the page header title and subtitle; an empty subtitle is hidden. */
  protected void header(View v, String title, String subtitle) {
    TextView t = v.findViewById(R.id.tab_title);
    TextView s = v.findViewById(R.id.tab_subtitle);
    if (t != null) {
      t.setText(title);
    }
    if (s != null) {
      s.setText(subtitle);
      // A null or empty subtitle is hidden rather than left as a blank line.
      s.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }
  }

  protected MainShellActivity shell() {
    // The cast throws unless the host activity is MainShellActivity.
    return (MainShellActivity) requireActivity();
  }

  /** Returns true when the request was unauthorised and the user was sent to sign in again. */
  protected boolean handledAuth(ApiClient.Response r) {
    // Once detached, requireContext would throw, so a late 401 is left unhandled and returns
    // false.
    if (r.status == 401 && isAdded()) {
      session.clear();
      Intent to = new Intent(requireContext(), LoginActivity.class);
      // Clearing the task removes the shell so Back can't return to signed-in screens.
      to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(to);
      return true;
    }
    return false;
  }

  /** Called when this tab is shown. */
  public void onShown() {}

  /** Called when the tab is tapped while already selected. */
  public void onReselected() {}
}
