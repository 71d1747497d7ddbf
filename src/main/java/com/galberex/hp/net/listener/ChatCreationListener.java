package com.galberex.hp.net.listener;

import com.galberex.hp.command.codec.CommandHandler;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * Installed on the ChatManager by XmppConnectionManager.registerChatListener: every chat, whether
 * the app opened it or a device did, gets a listener that hands each message body to
 * CommandHandler.dispatchCommand, the single entry for device replies and notifications.
 */
public class ChatCreationListener implements ChatManagerListener {

    private final MessageListener bodyForwarder = new MessageListener() {
        @Override
        public void processMessage(Chat chat, Message message) {
            String body = message.getBody();
            if (body != null && message.getType() != Message.Type.error) {
                CommandHandler.dispatchCommand(body);
            }
        }
    };

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        chat.addMessageListener(bodyForwarder);
    }
}
