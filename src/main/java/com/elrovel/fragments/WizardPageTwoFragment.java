/*
 * Last wizard screen, shown by page one; its Done button opens the main page activity and closes
 * the activity hosting the wizard.
 */
package com.elrovel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elrovel.activity.MainPageActivity;
import com.elrovel.dev.R;

public class WizardPageTwoFragment extends Fragment
{

    /**
     * The empty public constructor lets the framework re-create the fragment after a configuration
     * change or a process restart.
     */
    public WizardPageTwoFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.wizard_page_two_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);
        final Button doneButton = (Button) getView().findViewById(R.id.wizard_page_two_done_button);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startMainPageActivity();
            }
        });
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Hides the Up arrow, so the action bar offers no way back to page one.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    protected void startMainPageActivity()
    {
        Intent intent = new Intent(getActivity(), MainPageActivity.class);
        // Copies every extra from the intent that started the wizard, so the main page receives
        // the same launch data.
        intent.putExtras(getActivity().getIntent());
        getActivity().startActivity(intent);
        // Finishing the host removes the wizard, so Back from the main page does not return here.
        getActivity().finish();
    }
}
