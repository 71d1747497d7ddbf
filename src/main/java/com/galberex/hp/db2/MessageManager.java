/*
 * Singleton access to the message table, keyed by account for reads. listByAccount sorts its query
 * result in place through sortByTime before returning it. saveAll writes a list in one
 * transaction, and single messages are updated or deleted through the DAO directly.
 */
package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.MessageDao;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.db.DaoSession;
import com.galberex.hp.sort.MessageComparator;

import java.util.Collections;
import java.util.List;

public class MessageManager {
    private static MessageManager instance = null;

    private DaoSession daoSession;
    private MessageDao messageDao;

    public List<Message> listByAccount(String msgAccount) {
        // Messages come back unordered from the query and are reordered below before being
        // returned.
        List<Message> messages = messageDao.queryRaw("where MSG_ACCOUNT=?", msgAccount);
        this.sortByTime(messages);
        return messages;
    }

    public void saveAll(final List<Message> messages) {
        // A null or empty list returns without opening a transaction; otherwise existing keys are
        // replaced.
        if (messages == null || messages != null && messages.isEmpty())
            return;
        messageDao.getSession().runInTx(new Runnable() {

            @Override
            public void run() {
                Message message;
                for (int i = 0; i < messages.size(); i++) {
                    message = messages.get(i);
                    messageDao.insertOrReplace(message);
                }

            }

        });
    }

    public void deleteAll() {
        messageDao.deleteAll();
    }

    public static List<Message> sortByTime(List<Message> messages) {
        MessageComparator comparator = new MessageComparator();
        // The flag is static, so setting it here also leaves it false for every other user of
        // MessageComparator.
        MessageComparator.ascending = false;
        // Sorts the given list in place; the returned reference is the same list.
        Collections.sort(messages, comparator);
        return messages;
    }

    /**
     * 单例模式
     * 
     */
    private MessageManager() {

    }

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
            instance.daoSession = O2obApplication.getInstance().getDaoSession();
            instance.messageDao = instance.daoSession.getMessageDao();
        }
        return instance;
    }

    public void deleteMessage(Message message) {
        messageDao.delete(message);
    }

    public void updateMessage(Message message) {
        messageDao.update(message);
    }

}
