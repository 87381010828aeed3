/*
 * Binds one row of row_choose_document_type: a rounded card, the type name and a radio button that
 * shows selection. The card is public for the caller; the name text and the indicator are set only
 * through the two variables. Each setter stores its value and calls the inherited changed().
 * applyVariables copies the name into the text and the selected flag into the radio button.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import de.galdaren.ixdaren.ui.RoundedCornerLayout;
import de.ixdaren.myrbox.R;

/** Binding of row_choose_document_type. */
public class RowChooseDocumentTypeBinding extends BaseBinding {
    public final RoundedCornerLayout cardView;
    private final TextView documentTypeNameText;
    private final RadioButton selectedIndicator;

    private String documentTypeName;
    private boolean selected;

    RowChooseDocumentTypeBinding(DataBindingComponent component, View root) {
        super(component, root);
        cardView = root.findViewById(R.id.cardView);
        documentTypeNameText = root.findViewById(R.id.documentTypeName);
        selectedIndicator = root.findViewById(R.id.selectedIndicator);
    }

    public static RowChooseDocumentTypeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.row_choose_document_type, parent, attachToParent);
    }

    @Override
    protected void applyVariables() {
        documentTypeNameText.setText(documentTypeName);
        // Nothing here unchecks other rows; each row's indicator follows only its own selected
        // value.
        selectedIndicator.setChecked(selected);
    }

    public String getDocumentTypeName() {
        return documentTypeName;
    }

    public void setDocumentTypeName(String documentTypeName) {
        this.documentTypeName = documentTypeName;
        changed();
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        changed();
    }
}
