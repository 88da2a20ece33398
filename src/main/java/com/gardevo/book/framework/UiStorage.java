package com.gardevo.book.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import android.content.Context;

/**
 * Process-wide registry of the app's singletons (one Entity per class) and of the app's context,
 * the MainActivity.
 */
public final class UiStorage {

	/** A stored singleton; doFinalize is its teardown hook, called when the app exits. */
	public interface Entity {
		void doFinalize();
	}

	private static final LinkedHashMap<Class<?>, Entity> mEntities = new LinkedHashMap<Class<?>, Entity>();
	private static Context mContext;

	private UiStorage() {
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Entities made for another context, or before there was one (by a receiver), are dropped, so
	 * they are built afresh for the new one.
	 */
	public static void setContext(Context aContext) {
		synchronized (mEntities) {
			if (aContext != mContext) {
				mEntities.clear();
			}
			mContext = aContext;
		}
	}

	public static Entity getEntity(Class<?> aClass) {
		synchronized (mEntities) {
			return mEntities.get(aClass);
		}
	}

	public static void setEntity(Entity aEntity) {
		synchronized (mEntities) {
			mEntities.put(aEntity.getClass(), aEntity);
		}
	}

	/**
	 * Calls doFinalize on every entity, newest first, while all of them are still registered; they
	 * stay registered, so a late getInstance() finds the finalized object instead of a new one.
	 */
	public static void finalizeAll() {
		ArrayList<Entity> pEntities;
		synchronized (mEntities) {
			pEntities = new ArrayList<Entity>(mEntities.values());
		}
		for (int i = pEntities.size() - 1; i >= 0; i--) {
			pEntities.get(i).doFinalize();
		}
	}
}
