/*
 * Singleton that stores Pet rows through the DAO from the application's session, fetched once in
 * getInstance.
 */
package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.PetDao;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.db.DaoSession;

public class PetManager {
	private static PetManager instance = null;

	private DaoSession daoSession;
	private PetDao petDao;
	/**
	 *保存宠物数据
	 */
	public void savePet(Pet pet) {
		// Locking on the singleton makes concurrent saves take turns; a matching key is replaced.
		synchronized (this) {
			petDao.insertOrReplace(pet);
		}
	}
	/**
	 * 单例模式
	 * 
	 */
	private PetManager() {

	}

	public static PetManager getInstance() {
		if (instance == null) {
			instance = new PetManager();
			instance.daoSession = O2obApplication.getInstance().getDaoSession();
			instance.petDao = instance.daoSession.getPetDao();
		}
		return instance;
	}

}
