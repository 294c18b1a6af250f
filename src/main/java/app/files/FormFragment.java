/*
 * Builds a form screen from a configuration group and a session, with the view tree built only
 * once and then cached. onCreateView adds the registered header toggles first. It then adds one
 * field view for each field in the data source's matching tab that has a value in the session. The
 * setters, and setSession in particular, must be called before the view is first created.
 * refreshFieldStates later walks the same field views to toggle their enabled state.
 */
package app.files;

import app.config.ConfigParser;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import R.ConfigSession;
import R.ListValue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.garlevan.android.tikapp.views.fields.FieldView;
import com.garlevan.android.tikapp.views.fields.ToggleView;

import java.util.ArrayList;
import java.util.Iterator;

public class FormFragment extends Fragment
{
    /**
     * Filled on the first onCreateView and returned unchanged after that, so headers or settings
     * supplied later never reach the layout.
     */
    private View rootView;
    private String title;
    /**
     * Header toggles queued by addHeaderView; they are placed above all fields, in the order they
     * were added.
     */
    ArrayList headerViews = new ArrayList();
    private FormField itemFilter;
    private ConfigSession session;
    private ConfigGroup dataSource;

    /**
     * Holds only the field views built in onCreateView, which is the set refreshFieldStates works
     * on.
     */
    ArrayList fieldViews = new ArrayList();
    private int selectedIndex = -1;

    public FormFragment()
    {
    }

    public void addHeaderView(ToggleView headerView)
    {
        this.headerViews.add(headerView);
    }

    public boolean isValid()
    {
        return true;
    }

    public CharSequence getTitle()
    {
        return this.title;
    }

    public void setDataSource(ConfigGroup dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setItemFilter(FormField itemFilter)
    {
        this.itemFilter = itemFilter;
    }

    public void setSession(ConfigSession session)
    {
        this.session = session;
    }

    /**
     * A title of "-" is stored as an empty string, so the fragment shows no visible title.
     */
    public void setTitle(String title)
    {
        if(title.equals("-"))
        {
            title = "";
        }

        this.title = title;
    }

    /**
     * A view is enabled only when its list value is dirty and its field is not a read-only alias.
     * For example, a dirty field that is an alias stays disabled. onInit is called on every view
     * after its state is set.
     */
    public void refreshFieldStates()
    {
        ArrayList views = this.fieldViews;
        int count = views.size();

        for(int index = 0; index < count; ++index)
        {
            FieldView fieldView = (FieldView)views.get(index);
            boolean enabled;
            if(fieldView.getListValue().isDirty() && !fieldView.getField().isReadOnlyAlias())
            {
                enabled = true;
            }
            else
            {
                enabled = false;
            }

            fieldView.setEnabled(enabled);
            fieldView.onInit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(this.rootView == null)
        {
            this.rootView = inflater.inflate(LayoutIds.formFragment, container, false);
            LinearLayout layout = (LinearLayout)this.rootView.findViewById(ViewIds.formContainer);
            Iterator headers = this.headerViews.iterator();

            while(headers.hasNext())
            {
                layout.addView((ToggleView)headers.next());
            }

            // With no data source set, the session root is used, so the session must already be
            // present here.
            if(this.dataSource == null)
            {
                this.dataSource = this.session.getRoot();
            }

            if(this.dataSource != null)
            {
                ListValue listValue;
                Iterator fields = this.dataSource.getMatchingTab(this.itemFilter).iterator();

                while(fields.hasNext())
                {
                    FormField field = (FormField)fields.next();
                    listValue = this.session.findForSymbol(field);

                    // Fields with no session value get no view and never enter fieldViews, so
                    // refreshFieldStates skips them too.
                    if(listValue != null)
                    {
                        FieldView fieldView = FieldView.createFromField(this.getContext(), field, this.session.getRoot().getService().getActionMap());
                        layout.addView((View)fieldView);
                        fieldView.setListValue(listValue);
                        // Every view gets its list value attached, but the value itself is set
                        // only for fields that are neither optional nor of type OPT.
                        if(!field.isOpt() && field.getType2() != ConfigParser.FieldType.OPT)
                        {
                            fieldView.setValue(listValue);
                        }

                        this.fieldViews.add(fieldView);
                        if(listValue.getRawValue() != null)
                        {
                            fieldView.getValue();
                        }
                    }
                }
            }

            // 0 is View.VISIBLE.
            layout.setVisibility(0);
        }

        return this.rootView;
    }
}
