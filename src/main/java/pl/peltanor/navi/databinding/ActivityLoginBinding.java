/*
 * Binds the login layout's LinearLayout root to typed fields for two EditTexts, two Buttons and
 * three TextViews, plus the root itself as loginRoot. inflate builds the view tree and delegates
 * to bind, which looks each child up by id and throws on the first one absent, naming it. The
 * fields are final and set once, so one instance stays tied to one inflated tree.
 */
package pl.peltanor.navi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.peltanor.navi.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores this same view here and in loginRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView forgotBtn;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final TextView loginMsg;

  @NonNull
  public final LinearLayout loginRoot;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView politykaBtn;

  @NonNull
  public final Button registerBtn;

  /**
   * Called only from bind, once every required child has been found.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText email,
      @NonNull TextView forgotBtn, @NonNull Button loginBtn, @NonNull TextView loginMsg,
      @NonNull LinearLayout loginRoot, @NonNull EditText password, @NonNull TextView politykaBtn,
      @NonNull Button registerBtn) {
    this.rootView = rootView;
    this.email = email;
    this.forgotBtn = forgotBtn;
    this.loginBtn = loginBtn;
    this.loginMsg = loginMsg;
    this.loginRoot = loginRoot;
    this.password = password;
    this.politykaBtn = politykaBtn;
    this.registerBtn = registerBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent while the inflater's own attach flag stays false lets it build layout
   * parameters for that parent without adding the view twice. Attachment, if asked for, happens
   * once via addView and needs a non-null parent.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run email, forgotBtn, loginBtn, loginMsg, then password, politykaBtn, registerBtn. If
   * both loginMsg and password are missing, the exception names loginMsg, the earlier one.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.forgotBtn;
      TextView forgotBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotBtn == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.loginMsg;
      TextView loginMsg = ViewBindings.findChildViewById(rootView, id);
      if (loginMsg == null) {
        break missingId;
      }

      // The root is cast here, between lookups. A root that is not a LinearLayout therefore throws
      // ClassCastException before password and the later views are checked.
      LinearLayout loginRoot = (LinearLayout) rootView;

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.politykaBtn;
      TextView politykaBtn = ViewBindings.findChildViewById(rootView, id);
      if (politykaBtn == null) {
        break missingId;
      }

      id = R.id.registerBtn;
      Button registerBtn = ViewBindings.findChildViewById(rootView, id);
      if (registerBtn == null) {
        break missingId;
      }

      return new ActivityLoginBinding((LinearLayout) rootView, email, forgotBtn, loginBtn, loginMsg,
          loginRoot, password, politykaBtn, registerBtn);
    }
    // id still holds the last value assigned, which belongs to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
