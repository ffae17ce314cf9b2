/*
 * Keeps a live list of the user's conversations in step with the database. A child listener
 * registered in onCreateView passes each added or changed conversation through render, which picks
 * the last message and the unread count, sets the peer id and hands the result to the adapter; the
 * adapter re-sorts by timestamp, and removed conversations lose their rows. Each bind fetches the
 * peer's name, then their settings, and loads the photo only when allowed. A long press starts an
 * action mode whose selected ids drive row highlighting and deletion. The hosting MainActivity is
 * told about unread counts and paging as this happens.
 */
package me.melvovio.gh_hookup.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.MainActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnFragmentInteractionListener;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.SingleChatModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

/**
 * The Chats tab: one row per conversation under messages/<me>, newest first, with the peer's name
 * and photo (as their privacy allows), the last message and its unread count. A long press selects
 * conversations to delete.
 */
public class ChatModelListFragment extends Fragment {

    /**
     * Taken from the inflated view, because the adapter and the database helpers are built with it
     * in onCreateView.
     */
    private Context mContext;
    /**
     * Hidden by the adapter's update and shown again by remove when the last row goes.
     */
    private View layoutEmpty;
    private MessageDatabase messageDatabase;
    private ChatModelListAdapter adapter;
    /**
     * Non-null only while selection mode is on; clicks test it to choose between selecting and
     * opening, and onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    /**
     * Peer ids of the selected conversations; toggleSelection adds an id only when removing it
     * found nothing, so ids never repeat.
     */
    private final List<String> selectedIds = new ArrayList<>();

    private OnFragmentInteractionListener onFragmentInteractionListener;

    /**
     * Each child of messages/<me> is one conversation, keyed by the peer's id.
     */
    private final ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, final String s) {
            // A new conversation and an updated one take the same path, because adapter.update
            // replaces an existing row or adds a new one.
            render(dataSnapshot);
        }

        @Override
        public void onChildChanged(@NonNull final DataSnapshot dataSnapshot, final String s) {
            render(dataSnapshot);
        }

        @Override
        public void onChildRemoved(@NonNull final DataSnapshot dataSnapshot) {
            // The row is dropped and the peer's unread count is cleared in the activity.
            adapter.remove(dataSnapshot.getKey());
            ((MainActivity) requireActivity()).removeChatNotificationCount(dataSnapshot.getKey());
        }

        // Order comes from the adapter's own timestamp sort, so moves are ignored.
        @Override
        public void onChildMoved(@NonNull final DataSnapshot dataSnapshot, final String s) {

        }

        @Override
        public void onCancelled(@NonNull final DatabaseError databaseError) {

        }
    };

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // One Delete item, always shown in the bar.
            menu.add(R.string.txt_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu needs no change after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Removes both copies of each conversation; the listener then drops the rows.
            for (String receiverId : new ArrayList<>(selectedIds)) {
                messageDatabase.deleteMessage(receiverId);
            }
            // Finishing the mode runs onDestroyActionMode, which clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes what toggleSelection set up: it clears the selection, redraws the rows
            // without highlight, turns paging back on and removes the back-press handler.
            actionMode = null;
            selectedIds.clear();
            adapter.notifyDataSetChanged();
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.enablePaging();
            mainActivity.registerOnBackPressedListener(null);
        }
    };

    public static ChatModelListFragment newInstance() {
        return new ChatModelListFragment();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        mContext = view.getContext();
        layoutEmpty = view.findViewById(R.id.layout_empty_content);

        adapter = new ChatModelListAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);

        messageDatabase = new MessageDatabase(mContext);
        // Registered here and removed in onDestroyView, so the listener lives exactly as long as
        // the view.
        messageDatabase.addParentEventListeners(childEventListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any open selection so that paging and the back handler are restored before the view
        // goes.
        if (actionMode != null) actionMode.finish();
        messageDatabase.removeParentEventListeners(childEventListener);
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onFragmentInteractionListener = null;
    }

    private void render(DataSnapshot dataSnapshot) {
        // A null result (no usable last message) leaves the list unchanged.
        SingleChatModel singleChatModel = SoulDatabase.getLastChatModel(dataSnapshot.getChildren());
        if (singleChatModel == null) return;
        // The conversation's key is the peer's id; the row and the tap use it as the ruid.
        singleChatModel.getChatModel().setRuid(dataSnapshot.getKey());
        // The unread count goes to MainActivity under the same peer key as the row.
        adapter.update(singleChatModel);
        ((MainActivity) requireActivity()).updateChatNotificationCount(dataSnapshot.getKey(),
                singleChatModel.getUnreadCount());
    }

    private void toggleSelection(String receiverId) {
        // On the first selection paging is disabled, a back press is routed to finish the mode,
        // and the action mode starts.
        if (actionMode == null) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.disablePaging();
            mainActivity.registerOnBackPressedListener(() -> {
                actionMode.finish();
                return false;
            });
            actionMode = mainActivity.startSupportActionMode(actionModeCallback);
        }
        // A toggle: for example, a long press on A selects it, and a tap on A while the mode is
        // open deselects it; the empty set then finishes the mode.
        if (!selectedIds.remove(receiverId)) selectedIds.add(receiverId);
        adapter.notifyDataSetChanged();

        if (selectedIds.isEmpty()) actionMode.finish();
        else actionMode.setTitle(String.format(getString(R.string.txt_selected_count), selectedIds.size()));
    }

    private class ChatModelListAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Ordered newest last message first by update; positions here are the list positions.
         */
        private final List<SingleChatModel> chats = new ArrayList<>();
        private final UserDatabase userDatabase = new UserDatabase(mContext, true);

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_chat, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SingleChatModel singleChatModel = chats.get(position);
            ChatModel chatModel = singleChatModel.getChatModel();
            String receiverId = chatModel.getRuid();
            // The holder remembers which peer it shows, so late database callbacks can tell
            // whether it was rebound.
            holder.receiverId = receiverId;

            holder.textMessage.setText(Html.fromHtml(SoulDatabase.getMessageContent(chatModel)));
            holder.textMessageTime.setText(TextUtil.timeElapsed(mContext, chatModel.getTimeStamp()));
            holder.textUnreadCount.setText(String.valueOf(singleChatModel.getUnreadCount()));
            // The unread badge disappears at zero.
            holder.textUnreadCount.setVisibility(singleChatModel.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            holder.itemView.setBackgroundColor(selectedIds.contains(receiverId)
                    ? ContextCompat.getColor(mContext, R.color.light_accent) : Color.TRANSPARENT);

            holder.itemView.setOnClickListener(v -> {
                // In selection mode a tap toggles the row; otherwise it opens the conversation
                // through the host.
                if (actionMode != null) toggleSelection(receiverId);
                else if (onFragmentInteractionListener != null)
                    onFragmentInteractionListener.onFragmentInteraction(chatModel, v);
            });
            holder.itemView.setOnLongClickListener(v -> {
                toggleSelection(receiverId);
                return true;
            });

            // The name and photo arrive later by lookup, so the bound text and image may briefly
            // belong to the holder's previous use.
            userDatabase.getUserInfo(receiverId, new SimpleValueListener() {
                @Override
                public void onSnapshot(DataSnapshot dataSnapshot) {
                    // The holder may have been rebound to another conversation meanwhile.
                    if (!receiverId.equals(holder.receiverId)) return;
                    UserModel userModel = dataSnapshot.getValue(UserModel.class);
                    holder.textUserName.setText(userModel != null ? userModel.getName() : null);
                    // Reset to the placeholder first, so a recycled holder never keeps the
                    // previous peer's photo while permission is checked.
                    holder.imageUser.setImageResource(R.drawable.no_picture);
                    if (userModel == null) return;

                    userDatabase.loadUserSettings(receiverId, new SimpleValueListener() {
                        @Override
                        public void onSnapshot(DataSnapshot settings) {
                            // The photo loads only if the peer's settings allow it and the holder
                            // still shows that peer, which is checked again because this callback
                            // comes later still.
                            SoulDatabase.pictureCanBeShown(receiverId, UserDatabase.settingsModel(settings), userDatabase, show -> {
                                if (show && receiverId.equals(holder.receiverId))
                                    FileUtil.loadGlideImage(mContext, userModel.getPhoto(), holder.imageUser);
                            });
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        /**
         * A linear search by peer id that returns -1 when the peer is absent.
         */
        private int indexOf(String receiverId) {
            for (int i = 0; i < chats.size(); i++) {
                if (chats.get(i).getChatModel().getRuid().equals(receiverId)) return i;
            }
            return -1;
        }

        /**
         * Replaces the conversation's row (or adds it) and keeps the newest last message first.
         */
        void update(SingleChatModel singleChatModel) {
            // Removing the old entry before adding keeps one row per peer; the sort is descending,
            // so timestamps 100 and 300 end up as 300 first.
            int index = indexOf(singleChatModel.getChatModel().getRuid());
            if (index >= 0) chats.remove(index);
            chats.add(singleChatModel);
            Collections.sort(chats, (a, b) -> Long.compare(b.getChatModel().getTimeStamp(),
                    a.getChatModel().getTimeStamp()));
            // The whole list is refreshed because the sort may move the row anywhere.
            notifyDataSetChanged();
            layoutEmpty.setVisibility(View.GONE);
        }

        void remove(String receiverId) {
            int index = indexOf(receiverId);
            if (index < 0) return;
            chats.remove(index);
            notifyItemRemoved(index);
            // The empty view shows only when the last row has gone.
            if (chats.isEmpty()) layoutEmpty.setVisibility(View.VISIBLE);
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView imageUser;
        final TextView textUserName;
        final TextView textMessage;
        final TextView textMessageTime;
        final TextView textUnreadCount;
        /**
         * Mutable, and reassigned on every bind; async callbacks compare it against their own peer
         * id.
         */
        String receiverId;

        ViewHolder(View view) {
            super(view);
            imageUser = view.findViewById(R.id.image_user);
            textUserName = view.findViewById(R.id.text_user_name);
            textMessage = view.findViewById(R.id.text_message);
            textMessageTime = view.findViewById(R.id.text_message_time);
            textUnreadCount = view.findViewById(R.id.text_unread_count);
        }
    }
}
