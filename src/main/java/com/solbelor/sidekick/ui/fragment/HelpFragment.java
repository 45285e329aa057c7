package com.solbelor.sidekick.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbelor.sidekick.R;

/**
 * Shows the help text, which is HTML.
 */
public class HelpFragment extends BaseFragment {

    TextView txt_help;

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_help, container, false);
        txt_help = (TextView) mView.findViewById(R.id.txt_help);
        onRefresh();
        return mView;
    }

    @Override
    public void onRefresh() {
        txt_help.setText(Html.fromHtml(getString(R.string.help_conent)));
        txt_help.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
