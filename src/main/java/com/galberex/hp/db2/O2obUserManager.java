/*
 * Holds the single local user record and keeps an in-memory copy of it. getCurrentUser loads the
 * row with key "happyPet" on first use, or a blank user if none exists, and then returns the
 * cached object. saveUser updates both the cache and the table, and updatePassword goes through
 * those two methods.
 */
package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.O2obUserDao;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.db.DaoSession;

public class O2obUserManager {
    private static O2obUserManager instance = null;

    private DaoSession daoSession;
    private O2obUserDao o2obUserDao;
    /**
     * Cached user; null until first loaded, and replaced by resetUser and saveUser.
     */
    private O2obUser currentUser;

    /**
     * 从用户表加载当前用户，不存在时返回新的用户对象
     */
    private O2obUser loadCurrentUser() {
        O2obUser curUser = o2obUserDao.load("happyPet");
        // A missing row yields an unsaved blank user, so callers never receive null.
        if (curUser == null)
            curUser = new O2obUser();
        currentUser = curUser;
        return currentUser;
    }

    public void resetUser() {
        currentUser = new O2obUser();
        // The blank object written to the table is a separate instance from the cached one.
        o2obUserDao.insertOrReplace(new O2obUser());
    }

    public O2obUser getCurrentUser() {
        if (currentUser == null) {
            currentUser = loadCurrentUser();
        }
        return currentUser;

    }

    /**
     * 将用户对象保存进用户表
     * 
     * @param currentUser
     */
    public long saveUser(O2obUser currentUser) {
        String currentType = currentUser.getUsertype();
        // For these five social login types, for example "WeChat", the username, password and type
        // are copied into the third-party fields before saving.
        if ("QQ".equals(currentType) || "SinaWeibo".equals(currentType) || "WeChat".equals(currentType)
                || "Facebook".equals(currentType) || "Twitter".equals(currentType)) {
            currentUser.setThirdPartyUsername(currentUser.getUsername());
            currentUser.setThirdPartyPassword(currentUser.getPassword());
            currentUser.setThirdPartyUserType(currentUser.getUsertype());
        }
        this.currentUser = currentUser;
        // Returns the row id reported by insertOrReplace; the cache points at the given object
        // itself.
        return o2obUserDao.insertOrReplace(currentUser);
    }

    public void updatePassword(String password) {
        // Loads from the table first if nothing is cached yet, then saves the whole record again.
        O2obUser user = getCurrentUser();
        user.setPassword(password);
        saveUser(user);

    }

    /**
     * 单例模式
     * 
     */
    private O2obUserManager() {

    }

    public static O2obUserManager getInstance() {
        if (instance == null) {
            instance = new O2obUserManager();
            instance.daoSession = O2obApplication.getInstance().getDaoSession();
            instance.o2obUserDao = instance.daoSession.getO2obUserDao();
        }
        return instance;
    }

}
