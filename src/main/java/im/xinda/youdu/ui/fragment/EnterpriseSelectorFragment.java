/*
 * Presents a list of enterprise accounts in an overlay so the user on the login screen can pick
 * one. The caller hands over accounts with setAccounts, either before or after the view exists,
 * and shows or hides an overlay view it passes in. Picking a row forwards the chosen account to
 * the hosting LoginActivity and dismisses with true; the close button dismisses with false.
 */
package im.xinda.youdu.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.adapter.EnterpriseSelectorAdapter;
import im.xinda.youdu.ui.utils.ViewAnimations;

import java.util.ArrayList;

public class EnterpriseSelectorFragment extends Fragment {
    private ListView listView;
    private EnterpriseSelectorAdapter adapter;
    private ImageButton closeButton;
    /**
     * Follows the show and dismiss calls only, not the overlay's real visibility.
     */
    private boolean visible;
    private ArrayList<EntAccount> accounts;

    public void setAccounts(ArrayList<EntAccount> newAccounts) {
        accounts = newAccounts;

        // listView is only set in onCreateView, so before that the list is just stored and handed
        // to the adapter when it is built there.
        if (listView != null) {
            adapter.setAccounts(accounts);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isShowing() {
        return visible;
    }

    private View overlayView;

    public void show(View overlayView) {
        this.overlayView = overlayView;
        overlayView.setVisibility(View.VISIBLE);
        visible = true;
        ViewAnimations.fadeIn(overlayView, 150);
    }

    public void hide() {
        dismiss(false);
    }

    public void dismiss(boolean isLoggedIn) {
        visible = false;
        // The overlay reference is cleared, so a second dismiss runs no animation but still
        // updates the activity.
        if (overlayView != null) {
            ViewAnimations.fadeOutAndHide(overlayView, 150);
            overlayView = null;
        }
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity)getActivity()).setHasMultipleEnterprises(isLoggedIn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_enterprise_selector, null);
        // Consuming every touch keeps taps on the overlay from reaching the views beneath it.
        view.setOnTouchListener((v, m) -> true);

        listView = (ListView)view.findViewById(R.id.fragment_enterprise_listview);
        closeButton = (ImageButton)view.findViewById(R.id.fragment_enterprise_close_button);
        closeButton.setOnClickListener(v -> hide());

        adapter = new EnterpriseSelectorAdapter(getActivity(), accounts);
        // the adapter reports the selected position as a string
        adapter.setListener(position -> {
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity)getActivity()).selectAccount(accounts.get(Integer.valueOf(position)));
            }
            dismiss(true);
        });
        listView.setAdapter(adapter);
        return view;
    }
}
