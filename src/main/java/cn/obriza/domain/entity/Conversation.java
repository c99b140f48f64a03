/*
 * Pairs a conversation id with its message history; history() returns the same list that was
 * passed to the constructor, so changes made through it are seen by every holder.
 */
package cn.obriza.domain.entity;

import java.util.List;

import org.springframework.ai.chat.messages.Message;

/**
 * Holds a conversation's id and its message history.
 */
public class Conversation {

    private final String conversationId;

    private final List<Message> messages;

    public Conversation(String conversationId, List<Message> messages) {
        this.conversationId = conversationId;
        this.messages = messages;
    }

    public List<Message> history() {
        return messages;
    }

    public String conversationId() {
        return conversationId;
    }
}
