/*
 * Session picker of the share screen: lists the recent sessions (newest first) and hands the
 * session the user picks to the SessionPickListener. In edit mode (the share screen carries
 * content) a pick is confirmed in a dialog first. selectSession puts a session chosen elsewhere
 * at the top and asks for the same confirmation.
 */
package im.xinda.youdu.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.SessionListAdapter2;
import im.xinda.youdu.ui.decoration.DividerItemDecoration;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.utils.ResourceUtils;

public class ShareFragment extends Fragment {

    public interface SessionPickListener {
        void onSessionPicked(String sessionId);
    }

    /**
     * False until setEditMode(true); while false, a pick goes straight to the listener with no
     * dialog.
     */
    private boolean editMode;
    /**
     * May be null, in which case picks are dropped in pick.
     */
    private SessionPickListener sessionPickListener;
    /**
     * Set only in onCreateView; before that, loadSessions and selectSession skip their list
     * updates.
     */
    private SessionListAdapter2 adapter;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setSessionPickListener(SessionPickListener listener) {
        this.sessionPickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built in code, with a vertical linear layout and dividers, and is itself the
        // fragment's view.
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(inflater.getContext()));
        adapter = new SessionListAdapter2(inflater.getContext(), this);
        recyclerView.setAdapter(adapter);
        // Loading starts only after the adapter exists, because the load's result is handed to
        // that adapter.
        loadSessions();
        return recyclerView;
    }

    private void loadSessions() {
        AppContext.instance.getModelManager().getSessionModel().loadSessionList(sessions -> {
            // Sessions and their titles are kept in two lists at matching indexes, the form
            // setData takes; a null result gives two empty lists.
            final ArrayList<Session> list = new ArrayList<>();
            final ArrayList<String> titles = new ArrayList<>();
            if (sessions != null) {
                for (Session session : sessions) {
                    list.add(session);
                    titles.add(MessageUtils.getSessionTitle(session));
                }
            }
            // The adapter update is posted to the main thread, where the list view may be changed.
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.setData(list, titles);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        });
    }

    /**
     * A session picked on another screen: shown first in the list, then confirmed like a tap.
     */
    public void selectSession(String sessionId) {
        Session session = AppContext.instance.getModelManager().getSessionModel().getSession(sessionId);
        // An unknown session id does nothing, not even the confirmation.
        if (session == null) {
            return;
        }
        String title = MessageUtils.getSessionTitle(session);
        // Without a created view, the session is still confirmed but is not added to the list.
        if (adapter != null) {
            adapter.addSession(session, title);
            adapter.notifyDataSetChanged();
        }
        showRepostConfirm(sessionId, title);
    }

    /**
     * Called by the list when a session is tapped.
     */
    public void showRepostConfirm(final String sessionId, String title) {
        // Outside edit mode, or when the fragment has no activity to host a dialog, the pick goes
        // through at once.
        if (!editMode || getActivity() == null) {
            pick(sessionId);
            return;
        }
        new TextDialog(getActivity())
                .setText(title)
                .setHeading(ResourceUtils.getString(R.string.repost))
                .setPositiveText(ResourceUtils.getString(R.string.determine))
                .setNegativeText(ResourceUtils.getString(R.string.cancel))
                .setListener(buttonName -> {
                    // The button is identified by its label: only the determine text picks the
                    // session, and the cancel button does nothing.
                    if (ResourceUtils.getString(R.string.determine).equals(buttonName)) {
                        pick(sessionId);
                    }
                })
                .show();
    }

    private void pick(String sessionId) {
        if (sessionPickListener != null) {
            sessionPickListener.onSessionPicked(sessionId);
        }
    }
}
