/*
 * Lists the users blocked in the contact cache and lets the user unblock all of them at once, or
 * toggle selection of every row from the delete menu item. Unblocking goes through the messaging
 * connection and runs only while its service is connected; the list is then replaced with an empty
 * adapter.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.adapter.BlockedUsersAdapter;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class BlockListFragment extends BaseFragment {

    private RecyclerView blockList;
    private BlockedUsersAdapter adapter = null;

    private List<String> blockedUsers;

    public static BlockListFragment newInstance() {

        BlockListFragment fragment = new BlockListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_block_list, container, false);
        initViews(view);
        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_block_list));

        return view;

    }

    protected void initViews(View view) {

        blockList = (RecyclerView) view.findViewById(R.id.block_list_listview);

        Button buttonUnblockAll = (Button) view.findViewById(R.id.button_unblock_all);
        buttonUnblockAll.setTypeface(boldTypeface);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        blockList.setLayoutManager(linearLayoutManager);

        buttonUnblockAll.setOnClickListener(

                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Unblocking needs the messaging service; when it is down, only a toast is
                        // shown and the list is left unchanged.
                        if (isAdded()) {

                            if (SmackConnection.getInstance().isServiceConnected()) {

                                SmackConnection.getInstance().unBlockAll();

                                // The view is refreshed with an empty adapter instead of reloading
                                // the cache.
                                adapter = new BlockedUsersAdapter(getActivity(), new ArrayList<String>());

                                if (null != blockList)
                                    blockList.setAdapter(adapter);

                            } else {

                                Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), PrimoApplication.getInstance().getApplicationContext().getText(R.string.service_not_available), Toast.LENGTH_LONG).show();

                            }
                        }

                        // The event is tracked on every click, whether or not the unblock ran.
                        AnalyticsTracker.getInstance().trackEvent("Delete Blocked Users");

                    }
                }

        );

        loadBlockedUsers();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes menu items added elsewhere, so only the delete menu is shown.
        menu.clear();
        inflater.inflate(R.menu.delete, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.recents_menu_delete) {

            if(blockedUsers != null && blockedUsers.size() > 0) {

                // Toggles selection of all rows: if any row is selected, all are cleared;
                // otherwise all are selected. Nothing happens when the loaded list is empty or
                // missing.
                adapter.setAllSelected(!adapter.hasSelection());

            }
        }

        return super.onOptionsItemSelected(item);

    }


    /**
     * Binds the cache's current blocked list; it runs once, from initViews.
     */
    private void loadBlockedUsers() {

        blockedUsers = ContactCache.getInstance().getBlockedUsers();
        adapter = new BlockedUsersAdapter(getActivity(), blockedUsers);
        blockList.setAdapter(adapter);

    }

}
