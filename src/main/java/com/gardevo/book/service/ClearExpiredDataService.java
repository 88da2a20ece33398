/*
 * Handles each start intent on a background worker by asking the shared cache manager to drop
 * expired chapter content, ignoring the intent's extras.
 */
package com.gardevo.book.service;

import android.app.IntentService;
import android.content.Intent;

import com.gardevo.book.cache.CacheManager;

/**
 * 清理过期的章节内容
 *
 */
public class ClearExpiredDataService extends IntentService {

    public ClearExpiredDataService() {
        // The name passed up labels the IntentService worker thread.
        super(ClearExpiredDataService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CacheManager lInstance = CacheManager.getInstance(this);
        // If no cache manager is available, the intent finishes without doing any work.
        if (lInstance != null) {
            lInstance.clearExpiredChapterContent();
        }
    }
}
