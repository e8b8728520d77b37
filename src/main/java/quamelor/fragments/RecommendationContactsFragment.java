/*
 * Lists phone-book contacts split into people already on the service and people to invite.
 * setViews prepares the list and asks for the SMS and contacts permissions. Once contacts may be
 * read, requestRecommendations runs on the shared recommendations thread: it reads the phone
 * numbers, asks the network manager which of them belong to users, and hands both lists back to
 * the UI thread. There setData rebuilds the shared list and a fresh adapter is attached. Event-bus
 * callbacks then update SMS-sent and follow states through the adapter.
 */
package quamelor.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.RecommendationContactsAdapter;
import quamelor.events.innerdata.SmsSentEvent;
import quamelor.events.ui.UpdateFollowUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.RecommendationContact;
import quamelor.models.RecommendationContacts;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.PermissionHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;
import quamelor.views.RecommendationsViewHelper;

public class RecommendationContactsFragment extends BaseMainScreenFragment {

    private RecommendationContactsAdapter adapter;
    /**
     * Backing list handed to the adapter; setData mutates it in place, so an existing adapter sees
     * the same object.
     */
    private List<RecommendationContact> list = new ArrayList<RecommendationContact>();
    private AppListView listView;
    /**
     * Set only from the SEND_SMS permission callback in checkSmsPermission.
     */
    private boolean isSmsPermitted = false;

    public static Fragment newInstance(ArrayList<BaseServerUser> quamelorList, ArrayList<RecommendationContact> toInviteList) {
        Bundle bundle = new Bundle();
        ViewHelper.putExtra(bundle, "quamelorList", quamelorList);
        ViewHelper.putExtra(bundle, "toInviteList", toInviteList);
        return newInstance(bundle);
    }

    public static Fragment newInstance(Bundle args) {
        RecommendationContactsFragment fragment = new RecommendationContactsFragment();
        if (args != null) {
            fragment.setArguments(new Bundle(args));
        }
        return fragment;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	AnalyticHelper.trackScreen("Экран телефонных контактов в сервисе");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onEventMainThread(SmsSentEvent event) {
        // Events can arrive before setViews has made an adapter, and are dropped then.
        if (adapter != null)
            adapter.checkSMSSent(event.getData(), event.isOk());
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_recycleview_without_swipe;
    }

    @Override
    protected void setViews(View view) {
        Tracer.print();
        listView = (AppListView) view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);
        // Attaches an adapter over the still-empty list, so the view has one before the contacts
        // lookup returns.
        setAdapter(false);
        checkSmsPermission();
        checkReadContactsPermission();
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    protected void setActions() {
    }

    /**
     * Rebuilds list as all known users first, then, only when there are contacts to invite, one
     * separator entry followed by those contacts. For example 2 users and 3 invitees give 6
     * entries: users at 0–1, separator at 2, invitees at 3–5; with no invitees there is no
     * separator.
     */
    private void setData(List<BaseServerUser> quamelorList, List<RecommendationContact> toInviteList) {
        // Clearing first keeps a repeated lookup from appending to the previous result.
        list.clear();
        Tracer.print(Dumper.dump(quamelorList));
        Tracer.print(Dumper.dump(toInviteList));

        if (quamelorList != null) {
            for (BaseServerUser user : quamelorList) {
                RecommendationContact c = new RecommendationContact();
                c.setUser(user);
                list.add(c);
            }
        }

        if (toInviteList != null && toInviteList.size() > 0) {
            RecommendationContact c = new RecommendationContact();
            c.setSeparator(true);
            list.add(c);
            list.addAll(toInviteList);
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void checkReadContactsPermission() {
        PermissionHelper.safeRun(getActivity(), new Runnable() {
            @Override
            public void run() {
                // Clears tasks queued under this fragment's class on the shared thread, then posts
                // the lookup to run there off the UI thread.
                RecommendationsViewHelper.RECOMMENDATIONS_THREAD.clearTasks(RecommendationContactsFragment.class);
                RecommendationsViewHelper.RECOMMENDATIONS_THREAD.post(RecommendationsViewHelper.class, new Runnable() {
                    @Override
                    public void run() {
                        requestRecommendations();
                    }
                });
            }
        }, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Runs on the recommendations thread because reading contacts and the network call block. A
     * SecurityException only shows a toast; the lists keep whatever was assigned before the throw,
     * so the UI still receives a possibly empty result.
     */
    @WorkerThread
    private void requestRecommendations() {
        List<RecommendationContact> toInviteList = new ArrayList<RecommendationContact>();
        List<BaseServerUser> quamelorList = new ArrayList<BaseServerUser>();
        try {
            RecommendationContacts recommendationContacts = Utils.getPhoneNumbers(getBaseActivity());
            String phones = recommendationContacts.getPhones();
            toInviteList = recommendationContacts.getList();
            quamelorList = BaseActivity.getAppNetworkManager().getContacts(phones);
        } catch (SecurityException e) {
            AlertHelper.toast(R.string.error_permission_contacts);
        }

        // Copied into final locals because the anonymous Runnable can only capture final
        // variables.
        final List<BaseServerUser> finalQuamelorList = quamelorList;
        final List<RecommendationContact> finalToInviteList = toInviteList;
        ViewHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setData(finalQuamelorList, finalToInviteList);
                // Forces a new adapter over the refreshed list and reattaches it to listView.
                setAdapter(true);
            }
        });

    }

    /**
     * Sets isSmsPermitted when PermissionHelper runs the callback for SEND_SMS.
     */
    public boolean checkSmsPermission() {
        PermissionHelper.safeRun(getActivity(), new Runnable() {
            @Override
            public void run() {
                isSmsPermitted = true;
            }
        }, Manifest.permission.SEND_SMS);
        return false;
    }

    public void onEventMainThread(UpdateFollowUIEvent event) {
        if (adapter != null) {
            adapter.updateFollowUI(event.getUserId(), event.isUnFollow());
        }
    }

    /**
     * Reuses the existing adapter unless none exists or a new one is requested; either way it is
     * attached to listView, so setViews must have found the view first.
     */
    private void setAdapter(boolean isCreateNewAdapter) {
        if (adapter == null || isCreateNewAdapter) {
            Tracer.print(Dumper.dump(list));
            adapter = new RecommendationContactsAdapter(getBaseActivity(), list);
        }
        Tracer.print();
        listView.setAdapter(adapter);
    }

    @Override
    public String getActivityTitle() {
        // Null before attach because getString needs a context.
        return isAdded() ? getString(R.string.find_friends) : null;
    }

    @Override
    public void onClickSendInActionBar() {

    }

    @Override
    public void onClickSearchInActionBar() {
        getBaseActivity().openSearch(null);
    }

}
