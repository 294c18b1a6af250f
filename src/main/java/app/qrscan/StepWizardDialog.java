/*
 * Runs a multi-step dialog over a configuration group, with fields split into steps by tab and one
 * step shown at a time. Next sends the values from the whole session, plus the 1-based step
 * number, through the activity's connection. A reply without identity merges the returned values
 * into the session and then advances, or dismisses on the last step. A reply with identity shows
 * its name as a toast and keeps the step. currentIndex is shared by the button and network
 * callbacks and is changed only in showStep.
 */
package app.qrscan;

import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.ValueSet;
import app.menu.message.Message;
import app.menu.message.PendingRequest;
import app.protocol.MessageKeys;
import app.resources.LayoutIds;
import app.resources.ResourceIdGroup;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import R.ConfigSession;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.garlevan.android.tikapp.views.fields.FieldView;

import java.util.ArrayList;
import java.util.Iterator;

public class StepWizardDialog extends Dialog
{
    private Button backButton;
    private int currentIndex = 0;
    private NorlarixActivity activity;
    private Button nextButton;
    private LinearLayout fieldContainer;
    private ConfigSession session;
    private ArrayList steps = new ArrayList();
    private ConfigGroup dataSource;
    private TextView titleView;

    public StepWizardDialog(NorlarixActivity activity, ConfigGroup dataSource)
    {
        super(activity, ResourceIdGroup.dialogTheme);
        this.activity = activity;
        this.dataSource = dataSource;
        // The dialog's own session, with every entry marked visible, supplies the values that
        // showStep puts into each field view.
        this.session = ConfigSession.create(dataSource);
        this.session.markAllVisible();
        this.setContentView(LayoutIds.wizardDialog);
        // match parent width, wrap content height
        this.getWindow().setLayout(-1, -2);
        this.backButton = (Button)this.findViewById(ViewIds.backButton);
        this.nextButton = (Button)this.findViewById(ViewIds.nextButton);
        this.titleView = (TextView)this.findViewById(ViewIds.stepTitle);
        this.fieldContainer = (LinearLayout)this.findViewById(ViewIds.fieldContainer);
        ArrayList items = this.dataSource.getAllItems();
        int count = items.size();

        int tabIndex;
        int itemIndex;
        for(itemIndex = 0; itemIndex < count; ++itemIndex)
        {
            FormField item = (FormField)items.get(itemIndex);

            // Items whose value node still needs resolving are refreshed over the connection. A
            // listener then redraws the current step once the values arrive.
            if(item.getValueNode() != null && item.getValueNode().needsResolve())
            {
                item.updateValues(this.activity.getConnection());
                item.getValueNode().setListener(new ValueSet.ValueCondition()
                {
                    @Override
                    public boolean isSatisfied()
                    {
                        // The redraw is posted to the UI thread only while an activity is present;
                        // the listener reports false otherwise.
                        if(StepWizardDialog.getActivity(StepWizardDialog.this) != null)
                        {
                            StepWizardDialog.getActivity(StepWizardDialog.this).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    StepWizardDialog.goToStep(StepWizardDialog.this, StepWizardDialog.getCurrentIndex(StepWizardDialog.this));
                                }
                            });
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                });
            }
        }

        // Each tab's name is used both as the step title and to gather the fields with that name.
        // Tabs with no fields are skipped, so step indexes count only non-empty tabs: tabs A(2
        // fields), B(0), C(1) give two steps, A then C.
        ArrayList tabs = this.dataSource.getTabs();

        for(count = tabs.size(), tabIndex = 0; tabIndex < count; ++tabIndex)
        {
            FormField tab = (FormField)tabs.get(tabIndex);
            StepWizardDialog.Step step = new StepWizardDialog.Step();
            step.title = tab.getName();
            step.fields.addAll(this.dataSource.getFieldsNamed(step.title));

            if(!step.fields.isEmpty())
            {
                this.steps.add(step);
            }
        }

        // With no steps this changes nothing, because showStep ignores out-of-range indexes.
        this.showStep(0);
        this.nextButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Message values = new Message();
                // Values are collected from every session entry, not only the fields of the
                // current step.
                values.addFields(ConfigSession.collectValues(StepWizardDialog.getSession(StepWizardDialog.this).getAllEntries(), true));
                Message request = new Message(true, 16646152, StepWizardDialog.getDataSource(StepWizardDialog.this).getPath());
                // The step number is sent 1-based, so the first step (currentIndex 0) sends 1.
                request.setField(MessageKeys.STEP_INDEX, StepWizardDialog.getCurrentIndex(StepWizardDialog.this) + 1);
                request.setField(MessageKeys.STEP_VALUES, values);
                PendingRequest pending = new PendingRequest(request);
                pending.setCallback(new PendingRequest.Callback()
                {
                    @Override
                    public void onMessage(Message reply)
                    {
                        // A reply without identity counts as success. With identity, only a toast
                        // of the reply name is shown and the dialog stays on its step.
                        if(!reply.hasIdentity())
                        {
                            // On the last step the dialog closes without merging the values the
                            // reply returns.
                            if(StepWizardDialog.getCurrentIndex(StepWizardDialog.this) + 1 < StepWizardDialog.getSteps(StepWizardDialog.this).size())
                            {
                                ConfigSession resolved = ConfigSession.fromResolved((Message)reply.findField(MessageKeys.STEP_VALUES).getValue(), StepWizardDialog.getDataSource(StepWizardDialog.this), false);
                                StepWizardDialog.getSession(StepWizardDialog.this).copyValuesFrom(resolved, true);
                                StepWizardDialog.getActivity(StepWizardDialog.this).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(reply.hasIdentity())
                                        {
                                            Toast.makeText(StepWizardDialog.getActivity(StepWizardDialog.this), reply.getName(), 0).show();
                                            StepWizardDialog.this.dismiss();
                                        }
                                        else if(StepWizardDialog.getCurrentIndex(StepWizardDialog.this) + 1 < StepWizardDialog.getSteps(StepWizardDialog.this).size())
                                        {
                                            // The bound is checked again here because currentIndex
                                            // is read afresh when the UI thread runs this.
                                            StepWizardDialog.goToStep(StepWizardDialog.this, StepWizardDialog.getCurrentIndex(StepWizardDialog.this) + 1);
                                        }
                                        else
                                        {
                                            StepWizardDialog.this.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                StepWizardDialog.this.dismiss();
                            }
                        }
                        else
                        {
                            StepWizardDialog.getActivity(StepWizardDialog.this).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(StepWizardDialog.getActivity(StepWizardDialog.this), reply.getName(), 0).show();
                                }
                            });
                        }
                    }
                });
                // The reply arrives through the callback, so every view change in it is wrapped in
                // runOnUiThread.
                StepWizardDialog.getActivity(StepWizardDialog.this).getConnection().sendRequest(pending);
            }
        });
        this.backButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                StepWizardDialog.getActivity(StepWizardDialog.this).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On the first step, Back acts as cancel and closes the dialog, matching
                        // its label there.
                        if(StepWizardDialog.getCurrentIndex(StepWizardDialog.this) == 0)
                        {
                            StepWizardDialog.this.dismiss();
                        }
                        else
                        {
                            StepWizardDialog.goToStep(StepWizardDialog.this, StepWizardDialog.getCurrentIndex(StepWizardDialog.this) - 1);
                        }
                    }
                });
            }
        });
    }

    /**
     * These static accessors give the anonymous listener classes access to the dialog's private
     * state.
     */
    static NorlarixActivity getActivity(StepWizardDialog dialog)
    {
        return dialog.activity;
    }

    static ConfigGroup getDataSource(StepWizardDialog dialog)
    {
        return dialog.dataSource;
    }

    static ConfigSession getSession(StepWizardDialog dialog)
    {
        return dialog.session;
    }

    static int getCurrentIndex(StepWizardDialog dialog)
    {
        return dialog.currentIndex;
    }

    static ArrayList getSteps(StepWizardDialog dialog)
    {
        return dialog.steps;
    }

    static void goToStep(StepWizardDialog dialog, int index)
    {
        dialog.showStep(index);
    }

    /**
     * Indexes outside 0..steps.size()-1 are ignored and leave the current step on screen. Index 0
     * gives Back the cancel label, and the last index gives Next the finish label, so a one-step
     * wizard shows both. Views are rebuilt on each call, so entered values persist only through
     * session entries.
     */
    private void showStep(int index)
    {
        if(index >= 0)
        {
            if(index < this.steps.size())
            {
                if(index == 0)
                {
                    // android.R.string.cancel
                    this.backButton.setText(17039360);
                }
                else
                {
                    this.backButton.setText(ResourceIds.back);
                }

                if(index + 1 == this.steps.size())
                {
                    this.nextButton.setText(ResourceIds.finish);
                }
                else
                {
                    this.nextButton.setText(ResourceIds.next);
                }

                this.currentIndex = index;
                // Views from the previous step are removed before new ones are created for the
                // target step.
                this.fieldContainer.removeAllViews();
                StepWizardDialog.Step step = (StepWizardDialog.Step)this.steps.get(index);
                Iterator fields = step.fields.iterator();

                while(fields.hasNext())
                {
                    FormField field = (FormField)fields.next();
                    FieldView fieldView = FieldView.createFromField(this.activity, field, this.activity.getSession());
                    // The same session entry serves as both the displayed value and the attached
                    // list value.
                    fieldView.setValue(this.session.findMatchingEntry(field));
                    fieldView.setListValue(this.session.findMatchingEntry(field));
                    this.fieldContainer.addView((View)fieldView);
                }

                this.titleView.setText(step.title);
            }
        }
    }

    /**
     * One page of the wizard: the tab name as its title and the fields gathered for that tab.
     */
    private class Step
    {
        public ArrayList fields;
        public String title;

        private Step()
        {
            this.fields = new ArrayList();
            this.title = "";
        }
    }
}
