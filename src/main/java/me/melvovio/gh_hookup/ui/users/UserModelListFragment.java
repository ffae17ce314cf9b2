/*
 * Shows the user list, kept current by a child-event listener registered on UserDatabase. The host
 * activity must implement OnFragmentInteractionListener; onAttach stores it before onCreateView
 * passes it to the adapter. Each child event reads a UserModel, filters it with
 * SoulDatabase.isUserCanBeListed, and adds, updates or removes it in the adapter. The empty
 * placeholder is hidden when a listed user arrives and shown again when the list drops to zero.
 * The listener is detached in onDestroyView and again in onDetach.
 */
package me.melvovio.gh_hookup.ui.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnFragmentInteractionListener;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class UserModelListFragment extends Fragment {

    @BindView(R.id.layout_empty_content)
    View layoutEmpty;

    @BindView(R.id.list)
    RecyclerView recyclerView;

    private Context mContext;
    private String currentUserId;
    private UserDatabase userDatabase;
    private UserModelListAdapter userModelListAdapter;

    private OnFragmentInteractionListener onFragmentInteractionListener;

    private ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, final String s) {
            final UserModel userModel = dataSnapshot.getValue(UserModel.class);
            // Users that fail the listing check are never added, so the placeholder stays as it
            // was.
            if (SoulDatabase.isUserCanBeListed(mContext, userModel)) {
                layoutEmpty.setVisibility(View.GONE);
                userModelListAdapter.add(userModel);
            }
        }

        @Override
        public void onChildChanged(@NonNull final DataSnapshot dataSnapshot, final String s) {
            final UserModel userModel = dataSnapshot.getValue(UserModel.class);
            // A user who becomes listable but is not in the list yet is appended by update.
            if (SoulDatabase.isUserCanBeListed(mContext, userModel)) {
                layoutEmpty.setVisibility(View.GONE);
                userModelListAdapter.update(userModel);
            } else {
                // A user who stops qualifying is dropped by id; if it was never listed, the
                // removal does nothing.
                userModelListAdapter.remove(userModel);
                if (userModelListAdapter.getItemCount() <= 0) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onChildRemoved(@NonNull final DataSnapshot dataSnapshot) {
            final UserModel userModel = dataSnapshot.getValue(UserModel.class);
            userModelListAdapter.remove(userModel);
            // Only an empty list brings the placeholder back; removing one of several users leaves
            // it hidden.
            if (userModelListAdapter.getItemCount() <= 0) {
                layoutEmpty.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onChildMoved(@NonNull final DataSnapshot dataSnapshot, final String s) {

        }

        @Override
        public void onCancelled(@NonNull final DatabaseError databaseError) {

        }
    };


    public static UserModelListFragment newInstance() {
        return new UserModelListFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users_list, container, false);
        ButterKnife.bind(this, view);

        // Taken from the inflated view, so the adapter, the layout manager and the listing check
        // share one context.
        mContext = view.getContext();
        userDatabase = new UserDatabase(mContext);
        currentUserId = Client.getUid();

        // setupComponents must run before listContacts: the child callbacks call
        // userModelListAdapter, which would still be null if events arrived first.
        setupComponents();
        initRecyclerView();
        listContacts();

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails at attach time, before any view
        // exists.
        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView adds the listener again for its new views.
        userDatabase.removeValueEventListener(childEventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onFragmentInteractionListener = null;
        // userDatabase is null if the fragment detaches before any view was created. Otherwise the
        // database listener, already removed with the view in onDestroyView, is removed again here.
        if (userDatabase != null) {
            userDatabase.removeValueEventListener(childEventListener);
        }
    }

    private void initRecyclerView() {
    }

    private void setupComponents() {
        userModelListAdapter = new UserModelListAdapter(mContext, onFragmentInteractionListener);
        // Turning off change animations makes notifyItemChanged from update redraw the row in
        // place instead of cross-fading two copies of it.
        if (recyclerView.getItemAnimator() != null && recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false); // Disable item change animation
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(userModelListAdapter);
    }

    private void listContacts() {
        userDatabase.addValueEventListener(childEventListener);
    }

}
