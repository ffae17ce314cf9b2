package me.melvovio.gh_hookup.util.model;

/**
 * A conversation in the chat list: its last message and the count of unseen incoming messages.
 */
public class SingleChatModel {

    private final int unreadCount;
    private final ChatModel chatModel;

    public SingleChatModel(int unreadCount, ChatModel chatModel){
        this.unreadCount = unreadCount;
        this.chatModel = chatModel;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public ChatModel getChatModel() {
        return chatModel;
    }
}
