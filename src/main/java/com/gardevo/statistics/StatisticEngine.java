/*
 * Records strings by queueing them in a vector that a background thread drains, appending each to
 * a log file through StorageAssister. uploadLogs marks the shared Status as uploading and gathers
 * the finished log files: every file but the newest in each folder, SD card folder first. It
 * uploads them one at a time, and each network result deletes the file on success and starts the
 * next. After an upload request, the record thread uploads the file being written once the queue
 * is empty, with StorageAssister.mLock keeping writes off that file meanwhile. stop cancels
 * network work, stops the thread and writes the remaining queue on the caller's thread.
 */
package com.gardevo.statistics;

import android.text.TextUtils;

import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.network.NetworkAgent;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * 统计模块
 * 
 */
public final class StatisticEngine implements NetTask.IObserver {
    /**
     * Values of Status.mCurrent; uploadLogs starts no new round while it holds STATUS_UPLOADING.
     */
    protected static final int STATUS_IDLE = 0;
    protected static final int STATUS_UPLOADING = 1;
    
    private boolean mISRecord = true;   // 是否统计
    private String mUploadHost;         // 上传的服务器地址
    private int mUploadPort;            // 上传的服务器端口
    private String mProfile = null;     // 统计文件头
    private String mParameterKey;       // 上传参数
    /**
     * The assister gets this engine so it can read the profile header and see which files are
     * queued or in flight.
     */
    private StorageAssister mStorageAssister = new StorageAssister(this);   // 文件读写类
    private NetworkAgent mNetworkAgent = new NetworkAgent();                // 网络调用类
    /**
     * Queue of pending records: record appends at the tail and RecordThread removes from the head.
     * stop sets it to null after writing out a non-empty queue, and record recreates it if null.
     */
    private Vector<Entity> mEntities = new Vector<Entity>();
    private RecordThread mRecordThread = new RecordThread();
    private AddTaskProcesser mAddTaskProcesser;
    
    /**
     * Set by uploadLogs and consumed once by the record thread, which then uploads the writing
     * file; stop clears it.
     */
    volatile boolean mUploadRequest = false;
    /**
     * The same object serves as the lock for every status change, so mCurrent is only read or
     * written inside synchronized (mStatus).
     */
    protected volatile Status mStatus = new Status(STATUS_IDLE);
    /**
     * Finished files awaiting upload, oldest first within each folder; StorageAssister checks it
     * so it never appends to a queued file.
     */
    Vector<File> mLogFileList = null;
    /**
     * The finished file whose upload is in flight, or null when none is; uploadLog() starts a new
     * file only while this is null.
     */
    File mCurrentLogFile = null;
    

    // 在网络任务添加前回调，可用于补充参数
    public interface AddTaskProcesser{
        /**
         * Called after the content parameter is added and just before the task is queued, so an
         * implementation can add parameters or change the task.
         */
        void preTaskAdd(NetTask task);
    }
    
    public void setAddTaskProcesser(AddTaskProcesser aAddTaskProcesser) {
        mAddTaskProcesser = aAddTaskProcesser;
    }

    /**
     * 设置存储路径
     * 
     * @param strSDCard SDcard存储路径
     * @param strAppData 手机存储路径
     */
    public void setStaticsPath(String strSDCard, String strAppData) {
        // Either path may be null, which leaves that storage out of both writing and uploading.
        if (mStorageAssister != null) {
            mStorageAssister.setStaticsPath(strSDCard, strAppData);
        }
    }

    // 停止统计
    public void stop() {
        // Network work is stopped first so no later result restarts the upload chain; the thread
        // is then joined before the queue is touched.
        int nSize = 0;
        if (mRecordThread != null) {
            // 停止上传
            mUploadRequest = false;
            if (mNetworkAgent != null) {
            	mNetworkAgent.doStop();
                // Once this is null, doUpload queues no further task.
                mNetworkAgent = null;
            }
            
            //保存积累记录数据 
            mRecordThread.mStopped = true;
            // Waits for the thread to leave its loop, so the queue is written by this thread alone.
            mRecordThread.interrupt();
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With the thread reference gone, record ignores all later calls.
            mRecordThread = null;
            if (mEntities != null) {
            	nSize = mEntities.size();
            }
            
            // Remaining records are written in queue order; an exception abandons the rest, and
            // the queue is cleared either way.
            if (nSize > 0) {
                try {
                    for (int nIdx = 0; nIdx < nSize; nIdx++) {
                    	
                        Entity pEntity = mEntities.elementAt(nIdx);
                        recordEvent(pEntity);
                    }
                } catch (Exception aException) {
                    Logger.log(aException.toString(), Logger.KError);
                    aException.printStackTrace();
                }
                mEntities.clear();
                mEntities = null;
            }
        }
    }

    /**
     * The first call starts the record thread; nothing is queued when recording is off or after
     * stop.
     */
    public void record(String strFormat) {
        if (getRecordFlag() && mRecordThread != null) {
            if (mEntities == null) {
                mEntities = new Vector<Entity>();
            }
            mEntities.add(new Entity(strFormat));
            mRecordThread.doStart();
        }
    }

    void setRecordFlag(boolean bRecord) {
        mISRecord = bRecord;
    }

    boolean getRecordFlag() {
        return mISRecord;
    }

    public void setUploadHost(String aHost) {
        mUploadHost = aHost;
    }

    public void setParameterKey(String aParameterKey) {
        mParameterKey = aParameterKey;
    }
    
    public void setUploadPort(int nPort){
        mUploadPort = nPort;
    }
    
    public void setProfile(String aProfile) {
        mProfile = aProfile;
    }
    
    String getProfile() {
        return mProfile;
    }
    
    /*
     * 记录一般性事件
     * 
     * @param aEvent
     */
    private void recordEvent(Entity aEvent) throws Exception {
        // Null or empty texts are dropped without touching storage.
        if (aEvent != null && !TextUtils.isEmpty(aEvent.mFormat)) {
            mStorageAssister.save2File(aEvent.mFormat);
        }
    }
    
    /*
     * 若有日志文件，除正 写文件外的其它文件上传； 若无日志文件或日志文件已成功上传，则准备上传当前写的日志文件。
     */
    public void uploadLogs() {
        // Check and set happen under one lock, so a second call during a round returns at once.
        synchronized (mStatus) {
            if (mStatus.mCurrent == STATUS_UPLOADING) {
                return;
            } else {
                mStatus.mCurrent = STATUS_UPLOADING;
                mUploadRequest = true;
            }
        }
        if (mStorageAssister.mSDCardFileDir != null) {  // 优先将SDcard的日志上传
            add2FileList(mStorageAssister.mSDCardFileDir + File.separator + mStorageAssister.mFileFolderName);
        }
        if (mStorageAssister.mPhoneFileDir != null) {
            add2FileList(mStorageAssister.mPhoneFileDir + File.separator + mStorageAssister.mFileFolderName);
        }
        uploadLog();
    }
    
    /**
     * Example: files last modified at 10, 20 and 30 sort to [30, 20, 10]; the loop appends 10,
     * then 20, and leaves 30, the file still taking writes. A missing or empty folder adds
     * nothing.
     */
    private void add2FileList(String fileFolderPath) {
        File statisticDir = new File(fileFolderPath);
        File[] files = statisticDir.listFiles();

        if (files != null && files.length > 0) {
            if (mLogFileList == null) {
                mLogFileList = new Vector<File>();
            }
            ArrayList<File> pFileList = new ArrayList<File>();
            for (File file : files) {
                pFileList.add(file);
            }
            Collections.sort(pFileList, StorageAssister.fileComparator);
            // 最新的文件(下标0)不加入列表
            for (int nIndex = pFileList.size() - 1; nIndex > 0; nIndex--) {
                File aFile = pFileList.get(nIndex);
                mLogFileList.add(aFile);
            }
        }
    }

    private void uploadLog(File aFile) throws IOException {
        // Runs only for a non-empty file with no writing-file upload in flight; setting mLock
        // makes save2File send new records to another file until handleResult clears it.
        if (aFile != null && aFile.length() > 0 && !mStorageAssister.mLock) {
            synchronized (mStatus) {
                String logContent = StorageAssister.readFileContent(aFile);
                mStorageAssister.mLock = true;
                mStatus.mCurrent = STATUS_UPLOADING;
                doUpload(logContent, Entity.EVENT_TYPE_UPLOAD_WRITING_LOG);
            }
        }
    }
    
    /**
     * Synchronized on the engine; a file is started only when none is in flight. If a file cannot
     * be read, it is dropped from the list (it stays on disk) and the next one is tried. An empty
     * list ends the round by setting Status to idle.
     */
    private synchronized void uploadLog() {
        if (mCurrentLogFile == null) {
            if (mLogFileList != null && mLogFileList.size() > 0) {
                mCurrentLogFile = mLogFileList.remove(0);
                try {
                    String logContent = StorageAssister.readFileContent(mCurrentLogFile);
                    doUpload(logContent, Entity.EVENT_TYPE_UPLOAD_EXISTED_LOG);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.log(e.toString(), Logger.KError);
                    mCurrentLogFile = null;
                    uploadLog();
                }
            } else {
                synchronized (mStatus) {
                    mStatus.mCurrent = STATUS_IDLE;
                }
            }
        }
    }
    
    private void doUpload(String aContent, int nType) {
        // Content is URL-encoded under mParameterKey, and the result comes back to handleResult
        // tagged with nType.
        if (aContent != null && aContent.length() > 0) {
            if (mNetworkAgent != null) {
                NetTask aNetTask = mNetworkAgent.obtainTask(mUploadHost, mUploadPort,
                        nType, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_POST, StatisticEngine.this);
                aNetTask.addParam(mParameterKey, HttpUtils.encodeUrl(aContent));
                if (mAddTaskProcesser != null) {
                    mAddTaskProcesser.preTaskAdd(aNetTask);
                }
                mNetworkAgent.addTask(aNetTask);
            }
        } else {
            // Empty content counts as done and moves on to the next file; the empty file itself is
            // not deleted.
            mCurrentLogFile = null;
            uploadLog();
        }
    }

    /**
     * For a finished file, success deletes it and continues the chain, while failure ends the
     * round and leaves the rest in mLogFileList. For the writing file, success deletes it and
     * clears the reference so the next save picks or creates another file; the lock is released
     * whatever the result.
     */
    @Override
    public void handleResult(byte[] aData, int aType, int aErrCode) {
        if (aType == Entity.EVENT_TYPE_UPLOAD_EXISTED_LOG) {
            if (aErrCode == NetConfig.ERROR_CODE_NONE) {
                StorageAssister.deleteFile(mCurrentLogFile);
                mCurrentLogFile = null;
                uploadLog();
            } else {
                mCurrentLogFile = null;
                synchronized (mStatus) {
                    mStatus.mCurrent = STATUS_IDLE;
                }
            }
        } else if (aType == Entity.EVENT_TYPE_UPLOAD_WRITING_LOG) {
            if (aErrCode == NetConfig.ERROR_CODE_NONE && mStorageAssister != null) {
                StorageAssister.deleteFile(mStorageAssister.mWritingLogFile);
                mStorageAssister.mWritingLogFile = null;
            }
            mStorageAssister.mLock = false;
            // The status stays uploading while finished files remain or one is in flight, because
            // their upload chain clears it.
            if ((mLogFileList == null || mLogFileList.size() <= 0) && mCurrentLogFile == null) {
                synchronized (mStatus) {
                    mStatus.mCurrent = STATUS_IDLE;
                }
            }
        }
    }

    /**
     * Progress callbacks are ignored.
     */
    @Override
    public void notifyData(byte[] aBlock, int nCurrent, int nTotal) {
        
    }
    
    /*
     * 记录信息线程
     * 
     */
    private class RecordThread extends Thread {
        /**
         * Single consumer of mEntities. When the queue is empty it waits 5 s before checking for
         * an upload request, so the writing file goes up at most about 5 s after a request. stop's
         * interrupt ends the wait early; the exception is logged and the loop sees mStopped.
         */
        private final long mIdleTime = 5 * 1000;
        /**
         * True until the first doStart, which guards against a second Thread.start; that would
         * throw, because a thread runs only once.
         */
        private volatile boolean mStopped = true;

        public RecordThread() {
        }

        public void doStart() {
            if (mStopped) {
                mStopped = false;
                start();
            }
        }
        
        @Override
        public void run() {
            // Records are written in the order they were queued. An upload of the writing file
            // is attempted only after the queue is drained. A failed step is logged and the loop
            // goes on.
            while (!mStopped) {
                try {
                    if (mEntities != null && mEntities.size() > 0) {
                        Entity pEntity = mEntities.remove(0);
                        recordEvent(pEntity);
                    } else {
                        Thread.sleep(mIdleTime);
                        // The queue is checked again so the writing file is not uploaded while
                        // records are still pending for it.
                        if (mUploadRequest && mEntities != null && mEntities.size() == 0) {
                            mUploadRequest = false;
                            uploadLog(mStorageAssister.mWritingLogFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log(e.toString(), Logger.KError);
                }
            }
        }
    }
    
    /**
     * A mutable holder, so the same object can stay the lock while its value changes.
     */
    class Status {
        int mCurrent;
        Status(int nCurrent) {
            mCurrent = nCurrent;
        }
    }
}
