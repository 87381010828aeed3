/*
 * Binds the login layout. The constructor looks up the SSO button and the version text once.
 * setVersionName stores the string and calls the inherited changed(), and applyVariables writes
 * the stored string into the version view. The button is public for callers, while the version
 * view is reached only through the variable.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import de.ixdaren.myrbox.R;

/** Binding of login: the SSO button and the version line. */
public class LoginBinding extends BaseBinding {
    public final Button loginSsoButton;
    private final TextView version;

    private String versionName;

    LoginBinding(DataBindingComponent component, View root) {
        super(component, root);
        loginSsoButton = root.findViewById(R.id.loginSsoButton);
        version = root.findViewById(R.id.version);
    }

    public static LoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.login, parent, attachToParent);
    }

    @Override
    protected void applyVariables() {
        // A null version name shows as empty text, since TextView treats a null text as an empty
        // one.
        version.setText(versionName);
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
        changed();
    }
}
