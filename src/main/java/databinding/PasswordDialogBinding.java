/*
 * Binds the password_dialog layout for the key password prompt. The constructor resolves six views
 * once: four are public, so callers can read the input and attach listeners, and two are private
 * and driven only through the variables. Each setter stores its value and calls the inherited
 * changed(). applyVariables maps keyName to the key name text, expanded to the expanded text's
 * visibility, and biometricAvailable to the check box's visibility.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.ixdaren.myrbox.R;

/** Binding of password_dialog, the key password prompt of an encrypted document. */
public class PasswordDialogBinding extends BaseBinding {
    public final TextInputEditText passwordInput;
    public final TextInputLayout passwordInputLayout;
    public final CheckBox keepPasswordCheckBox;
    public final View expandToggle;
    private final TextView keyNameText;
    private final View expandedText;

    private String keyName;
    private boolean expanded;
    private boolean biometricAvailable;

    PasswordDialogBinding(DataBindingComponent component, View root) {
        super(component, root);
        passwordInput = root.findViewById(R.id.passwordInput);
        passwordInputLayout = root.findViewById(R.id.passwordInputLayout);
        keepPasswordCheckBox = root.findViewById(R.id.keepPasswordCheckBox);
        expandToggle = root.findViewById(R.id.expandToggle);
        keyNameText = root.findViewById(R.id.keyName);
        expandedText = root.findViewById(R.id.expandedText);
    }

    public static PasswordDialogBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and without attaching, because the view goes into a dialog; with
        // a null parent, the layout parameters of the XML root are not applied.
        return DataBindingUtil.inflate(inflater, R.layout.password_dialog, null, false);
    }

    @Override
    protected void applyVariables() {
        keyNameText.setText(keyName);
        // GONE, not INVISIBLE, so the collapsed text frees its space. With biometricAvailable
        // false, the check box is removed the same way, and its checked state is left as it was.
        expandedText.setVisibility(expanded ? View.VISIBLE : View.GONE);
        keepPasswordCheckBox.setVisibility(biometricAvailable ? View.VISIBLE : View.GONE);
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
        changed();
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        changed();
    }

    public boolean getBiometricAvailable() {
        return biometricAvailable;
    }

    public void setBiometricAvailable(boolean biometricAvailable) {
        this.biometricAvailable = biometricAvailable;
        changed();
    }
}
