/*
 * Appends record text to size-capped log files in a "statistics" subfolder of the SD card or phone
 * directory, choosing the storage by mount state and free space. save2File writes to the newest
 * file in the folder. If that file would pass 4 KB, or is queued or being uploaded by
 * StatisticEngine, it creates a timestamp-named file that starts with the profile header.
 * mWritingLogFile names the file being appended to, and mLock marks it as under upload; while
 * locked, new text goes to another file and mWritingLogFile is left unchanged. Static helpers read
 * a file whole, delete a file and order files newest first.
 */
package com.gardevo.statistics;

import android.os.Environment;
import android.os.StatFs;

import com.gardevo.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * 统计模块 使用文件作为存储载体
 * 
 */
final class StorageAssister {
	
	// 按修改时间从新到旧排序
	static final Comparator<File> fileComparator = new Comparator<File>() {
        // The arguments are swapped in Long.compare to get descending order; equal times compare
        // as 0, and Collections.sort keeps their list order.
        @Override public int compare(File file1, File file2) {
            return Long.compare(file2.lastModified(), file1.lastModified());
        }
    };
    // 所需要的最少存储空间，如果不满足将停止记录
    private static int SAFE_STORAGE_SDCARD      = 1024 * 1024;
    private static int SAFE_STORAGE_PHONE       = 1024 * 1024;
    
    private static int STORAGE_TYPE_PHONE  = 0; // 手机存储类型
    private static int STORAGE_TYPE_SDCARD = 1; // sdcard存储类型
	/**
	 * Example: a 4000-byte latest file and a 200-byte record give 4200 > 4096, so a new file is
	 * made. Only the record's bytes are counted, not the header or line breaks, and a single
	 * record larger than 4096 still goes whole into a fresh file.
	 */
	private static int MAX_RECORD_SIZE      = 1024 * 4;  // 单个日志文件最大为4K
	
	protected String mSDCardFileDir = null;
    protected String mPhoneFileDir  = null;
    protected String mFileFolderName = "statistics";
    /**
     * Used for the profile header and to see which files are queued or in flight.
     */
    private StatisticEngine mStatEngine;
    /**
     * The file appended to while no upload holds it; the engine uploads it and sets this to null
     * on success.
     */
    File mWritingLogFile;
    /**
     * True while the writing file is being uploaded; set by the engine before the upload and
     * cleared in its handleResult.
     */
    volatile boolean mLock;
    
	public StorageAssister(StatisticEngine statisticEngine) {
	    mStatEngine = statisticEngine;
	    mWritingLogFile = null;
	    mLock = false;
	}
	
	public void setStaticsPath(String strSDCard, String strAppData) {
        mSDCardFileDir = strSDCard;
        mPhoneFileDir  = strAppData;
    }

    /*
     * 将记录信息保存到本地
     */
    synchronized void save2File(String content) throws Exception {
        // Synchronized, so a file choice and its write are never interleaved with another save;
        // stop and the record thread can both call this.
        if (content == null || content.length() == 0) {
            return;
        }
	    File appDir = null;
        // The SD card is used when it is mounted and has at least 1 MB free, otherwise the phone
        // directory with the same minimum. A chosen storage whose path is null leaves appDir null
        // rather than falling back.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (isStorageSafe(STORAGE_TYPE_SDCARD)) {
                if (mSDCardFileDir != null) {
                    appDir = new File(mSDCardFileDir);
                }
            } else if (isStorageSafe(STORAGE_TYPE_PHONE)) {
                if (mPhoneFileDir != null) {
                    appDir = new File(mPhoneFileDir);
                }
            }
        } else {
            if (isStorageSafe(STORAGE_TYPE_PHONE)) {
                if (mPhoneFileDir != null) {
                    appDir = new File(mPhoneFileDir);
                }
            }
        }
        
        if (appDir == null) {
            Logger.log("No enough space!", Logger.KError);
            return;
        }
        
        File statisticDir = new File(appDir.getAbsolutePath() + File.separator + mFileFolderName);
        // mkdir creates only the last level, so the parent of each directory must already exist.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        if (!statisticDir.exists()) {
            statisticDir.mkdir();
        }
        
        boolean isNeedCreateNewFile = false;
        File aNewFile = null;
        File latestFile = null;
        // listFiles returns null if the folder could not be created, which is handled like an
        // empty folder.
        File[] files = statisticDir.listFiles();

        if (files != null && files.length > 0) {
            ArrayList<File> fileList = new ArrayList<File>();
            for (File file : files) {
                fileList.add(file);
            }
            if (fileList.size() > 0) {
                Collections.sort(fileList, fileComparator);
                latestFile = fileList.get(0);
            }
            fileList.clear();
        }
        if (latestFile == null) {
            isNeedCreateNewFile = true;
            if (mLock) {
                aNewFile = new File(statisticDir.getAbsolutePath() + "/statistic_" + System.currentTimeMillis());
                aNewFile.createNewFile();
            } else {
                mWritingLogFile = new File(statisticDir.getAbsolutePath() + "/statistic_" + System.currentTimeMillis());
                mWritingLogFile.createNewFile();
            }
        } else {
            // 当文件长度超过指定长度时，需要新建一个文件
            if (latestFile.length() + content.getBytes().length > MAX_RECORD_SIZE) {
                isNeedCreateNewFile = true;
                if (mLock) {
                    aNewFile = new File(statisticDir.getAbsolutePath() + "/statistic_" + System.currentTimeMillis());
                    aNewFile.createNewFile();
                } else {
                    mWritingLogFile = new File(statisticDir.getAbsolutePath() + "/statistic_" + System.currentTimeMillis());
                    mWritingLogFile.createNewFile();
                }
            } else {
                // While locked, appending to the newest file is allowed only if it is not the one
                // being uploaded.
                if (mLock) {
                    if (!latestFile.equals(mWritingLogFile)) {
                        aNewFile = latestFile;
                    } else {
                        isNeedCreateNewFile = true;
                        aNewFile = new File(statisticDir.getAbsolutePath() + "/statistic_" + System.currentTimeMillis());
                        aNewFile.createNewFile();
                    }
                } else {
                    // A file that is queued or in flight will be deleted once uploaded, so
                    // appending to it would lose records; a new file becomes the writing file
                    // instead.
                    Vector<File> pLogFileList = mStatEngine.mLogFileList;
                    boolean isInLogFileList = (pLogFileList != null && pLogFileList.contains(latestFile));
                    boolean isCurrentUploadingFile = latestFile.equals(mStatEngine.mCurrentLogFile);
                    if (isInLogFileList || isCurrentUploadingFile) {
                        isNeedCreateNewFile = true;
                        mWritingLogFile = new File(statisticDir.getAbsolutePath() + "/statistic_" + System.currentTimeMillis());
                        mWritingLogFile.createNewFile();
                    } else {
                        mWritingLogFile = latestFile;
                    }
                }
            }
        }
        
        if (mWritingLogFile == null && aNewFile == null) {
            return;
        }
        StringBuffer aTotalContent = new StringBuffer();
        // A new file starts with the profile header, and each appended record is preceded by CRLF,
        // so records sit on separate lines.
        if (isNeedCreateNewFile) {
            String header = mStatEngine.getProfile();
            aTotalContent.append(header)
                         .append("\r\n");
        } else {
            aTotalContent.append("\r\n");
        }
        if (content != null && content.length() > 0) {
            aTotalContent.append(content);
        }
        // aNewFile is chosen only while locked, when mWritingLogFile may point to the file under
        // upload; the lock may change meanwhile, so the choice made above is kept.
        File aFile = (aNewFile != null) ? aNewFile : mWritingLogFile;
        save2File(aFile, aTotalContent.toString());
    }
	
    
	/**
	 * Appends to the file; a missing or unwritable file is skipped, and IO errors are printed and
	 * swallowed, so the caller cannot tell a failed write from a successful one.
	 */
	private void save2File(File aFile, String content) {
        if (aFile == null || (!aFile.canWrite())) {
            return;
        }
        FileWriter pFileWriter;
        try {
            pFileWriter = new FileWriter(aFile, true);
            try {
                pFileWriter.write(content);
            } finally {
                pFileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }
	
	/**
	 * Joins lines with their terminators removed, using the platform charset; returns null for a
	 * null stream and leaves the stream open.
	 */
	public static String readFileContent(InputStream aIns) throws IOException {
	    String content = null;
        if (aIns == null) {
            return content;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(aIns));
        StringBuffer sb = new StringBuffer();
        String aLine = null;
        while ((aLine = br.readLine()) != null) {
            sb.append(aLine);
        }
        content = sb.toString();
        return content;
	}
	
	/**
	 * Reads the whole file with one read and returns null if it yields fewer bytes than the
	 * length; line breaks are kept and the platform charset is used.
	 */
	public static String readFileContent(File aFile) throws IOException {
        String content = null;
        if (aFile == null) {
            return content;
        }
        int nLength = (int) aFile.length();
        byte[] buffer = new byte[nLength];
        FileInputStream pFileInputStream = new FileInputStream(aFile);
        try {
            int nNumber = pFileInputStream.read(buffer);
            if (nNumber == nLength) {
                content = new String(buffer);
            }
        } finally {
            pFileInputStream.close();
        }
        return content;
    }
	
    /**
     * Returns true once delete is attempted on an existing regular file, whatever delete returns;
     * null or a directory gives false.
     */
    public static boolean deleteFile(File aFile) {
        boolean deleted = false;
        if (aFile != null && aFile.isFile()) {
            if (aFile.exists()) {
                aFile.delete();
                deleted = true;
            }
        }
        return deleted;
    }
	
	/**
     * 是否有足够的空间存储
     * 
     * @return 空闲空间是否满足最低要求
     */
    private boolean isStorageSafe(int type) {
        // Free space is available blocks times block size. Example: 300 blocks of 4096 bytes gives
        // 1,228,800 ≥ 1,048,576, so the storage counts as safe.
        boolean isSafe = false;
        File storageFile;
        if (type == STORAGE_TYPE_PHONE) {
            storageFile = Environment.getDataDirectory();
        } else {
            storageFile = Environment.getExternalStorageDirectory();
        }
        StatFs statfs = new StatFs(storageFile.getPath());
        // 获取单个数据块的大小(Byte)
        long nBlocSize = statfs.getBlockSize();
        // 空闲的数据块的数量
        long nAvailaBlock = statfs.getAvailableBlocks();
        // 空闲大小
        long nFreeSize = nAvailaBlock * nBlocSize; // 单位Byte
        isSafe = (type == STORAGE_TYPE_PHONE ? nFreeSize >= SAFE_STORAGE_PHONE : nFreeSize >= SAFE_STORAGE_SDCARD);
        return isSafe;
    }
}
