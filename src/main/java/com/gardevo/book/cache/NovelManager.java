/*
 * Stores a reading app's novels, chapter indexes, chapter text and cover images on the device,
 * with in-memory caches in front of the files. The novel index is one JSON object per line in
 * internal storage. Each novel also has a directory on external storage, named by its id, holding
 * the cover, a chapter index and one data file. Chapter text is byte-swapped and appended to that
 * data file, and each chapter's index entry records its offset and length. A single instance
 * serves every caller, and its synchronized public methods all share one char buffer and one
 * chapter cache, which holds the chapters of only one novel at a time.
 */
package com.gardevo.book.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小说及章节的本地存储管理。<br />
 * 小说索引和章节索引以JSON对象存储，每行一个对象，以'\n'分隔。<br />
 * 每本书的文件以书的ID为目录存放，章节内容加密后依次追加到章节数据文件中，索引中记录偏移和长度。<br />
 */
public class NovelManager {

	public static final int VERSION = 1;
	
	/**
	 * Directory name used both under the app's internal files directory and under the external
	 * storage root.
	 */
	private static final String PATH = ".hunterBook";
	
	private static final String NOVEL_COVER_FILE = "cover.png";
	
	private static final String NOVEL_INDEX_FILE = "book.index";
	
	/**
	 * The novel index is written to this file first and then renamed over the index, so a full
	 * file replaces the old one in one step.
	 */
	private static final String NOVEL_INDEX_SWAP_FILE = "book.index.swap";
	
	private static final String CHAPTER_INDEX_FILE = "chapter.index";
	
	private static final String CHAPTER_INDEX_SWAP_FILE = "chapter.index.swap";
	
	private static final String CHAPTER_DATA_FILE = "chapter.data";
	
	/**
	 * Batch size for index writes: once a JSONArray holds more than this many objects it is
	 * flushed to the swap file and restarted.
	 */
	private static final int CACHE_SIZE = 100;
	
	/**
	 * Number of chapters, counted from the last-read chapter, whose content transferData carries
	 * over.
	 */
	private static final int MAX_CACHE_CHAPTER_NUM = 20;
	
	private static NovelManager mInstance;
	
	private File mInternalPath;
	
	private File mExternalPath;
	
	/**
	 * Shared 32K-char scratch buffer for both loading and saving JSON files; the synchronized
	 * public methods keep two calls from using it at once.
	 */
	private char[] mCharBuffer;
	
	/**
	 * All novels, loaded lazily from the internal index and null until the first load. addNovel
	 * and updateNovel insert at position 0, so recently added or updated novels come first.
	 */
	private List<Novel> mNovelCache;
	
	/**
	 * Decoded covers keyed by novel id, held through soft references so the garbage collector can
	 * reclaim them.
	 */
	private Map<String, SoftReference<Bitmap>> mNovelCoverCache;
	
	/**
	 * The novel whose chapters mSparseChapterCache currently holds.
	 */
	private Novel mCurrentNovel;
	
	/**
	 * One slot per chapter of mCurrentNovel, indexed by chapter index. Slots with no stored
	 * chapter hold mNullChapter.
	 */
	private List<Chapter> mSparseChapterCache;
	
	/**
	 * Sentinel filling empty chapter slots. Code tests for it with equals and hides it from
	 * callers by returning null or stopping.
	 */
	private Chapter mNullChapter;
	
	private BitmapFactory.Options mBitmapOptions;
	
	private CryptoHelper mCryptoHelper;
	
	private static final String SECRET_KEY = "YOUR_SECRET_KEY";

	/**
	 * Falls back to 0 when the novel list can't be loaded, because getNovelList returns null on
	 * failure.
	 */
	public synchronized int getNovelCount() {
		final List<Novel> list = getNovelList();
		return list == null ? 0 : list.size();
	}

	public synchronized int getSubscribedNovelCount() {
		final List<Novel> list = getSubscribedNovelList();
		return list == null ? 0 : list.size();
	}

	/**
	 * Returns a new list so callers can reorder or remove items without touching the cache. The
	 * Novel objects themselves are shared, so changes to them do reach the cache.
	 */
	public synchronized List<Novel> getNovelList() {
		List<Novel> ret = null;
		
		try {
			final List<Novel> novels = getNovelCache();
			if (novels != null) {
				ret = new ArrayList<Novel>(novels);
			}
		} catch (IOException e) {
			ret = null;
		} catch (JSONException e) {
			ret = null;
		}
		
		return ret;
	}

	/**
	 * Filters the cached novels on mSubscribed. It returns an empty list when none match and null
	 * only when loading fails.
	 */
	public synchronized List<Novel> getSubscribedNovelList() {
		List<Novel> ret = null;
		
		try {
			final List<Novel> novels = getNovelCache();
			if (novels != null) {
				ret = new ArrayList<Novel>(10);
				for (final Novel novel : novels) {
					if (novel.mSubscribed) {
						ret.add(novel);
					}
				}
			}
		} catch (IOException e) {
			ret = null;
		} catch (JSONException e) {
			ret = null;
		}
		
		return ret;
	}

	public synchronized Novel getNovel(String id) {
		Novel ret = null;
		
		if (!TextUtils.isEmpty(id)) {
			try {
				final List<Novel> novels = getNovelCache();
				if (novels != null) {
					for (final Novel novel : novels) {
						if (TextUtils.equals(id, novel.mId)) {
							ret = novel;
							break;
						}
					}
				}
			} catch (IOException e) {
				ret = null;
			} catch (JSONException e) {
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the first novel, in list order, whose id equals id or whose group id equals groupId.
	 * A null groupId matches any novel whose mGroupId is also null.
	 */
	public synchronized Novel getNovel(String id, String groupId) {
		Novel ret = null;
		
		if (!TextUtils.isEmpty(id)) {
			try {
				final List<Novel> novels = getNovelCache();
				if (novels != null) {
					for (final Novel novel : novels) {
						if (TextUtils.equals(id, novel.mId)) {
							ret = novel;
							break;
						} else if (TextUtils.equals(groupId, novel.mGroupId)) {
							ret = novel;
							break;
						}
					}
				}
			} catch (IOException e) {
				ret = null;
			} catch (JSONException e) {
				ret = null;
			}
		}
		
		return ret;
	}

	public synchronized Bitmap getNovelCover(String id) {
		return TextUtils.isEmpty(id) ? null : getNovelCover(getNovel(id));
	}

	/**
	 * Tries the in-memory cover first, then decodes cover.png. A decode that yields null is not
	 * cached, so the next call tries the file again.
	 */
	public synchronized Bitmap getNovelCover(Novel novel) {
		Bitmap ret = null;
		
		if ((novel == null) || !novel.mHasCover) {
			ret = null;
		} else {
			ret = getNovelCoverFromCache(novel);
			if (ret == null) {
				final File cover = getNovelCoverFile(novel);
				if (cover != null) {
					ret = BitmapFactory.decodeFile(cover.getPath(), mBitmapOptions);
					saveNovelCoverToCache(novel, ret);
				}
			}
		}
		
		return ret;
	}
	
	public synchronized boolean isNovelCoverCached(Novel novel) {
		return (novel != null) && (getNovelCoverFromCache(novel) != null);
	}

	/**
	 * Puts the novel at the front and rewrites the index before writing the cover. The list is not
	 * checked for an existing entry with the same id.
	 */
	public synchronized boolean addNovel(Novel novel, Bitmap cover) {
		boolean ret = false;
		
		if ((novel == null) || TextUtils.isEmpty(novel.mId)) {
			ret = false;
		} else {
			try {
				final List<Novel> novels = getNovelCache();
				if (novels != null) {
					novels.add(0, novel);
					saveNovelCache();
					saveNovelCover(novel, cover);
					ret = true;
				}
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	public synchronized boolean removeNovel(String id) {
		return TextUtils.isEmpty(id) ? false : removeNovel(getNovel(id));
	}

	/**
	 * Matches by id, so a different object with the same id still counts. When the removed novel
	 * is the current one, the chapter cache is dropped so no later call reads its deleted files.
	 */
	public synchronized boolean removeNovel(Novel novel) {
		boolean ret = false;
		
		if ((novel == null) || TextUtils.isEmpty(novel.mId)) {
			ret = false;
		} else {
			try {
				int index = -1;
				final List<Novel> novels = getNovelCache();
				if (novels != null) {
					for (int i = 0; i < novels.size(); i++) {
						if (TextUtils.equals(novels.get(i).mId, novel.mId)) {
							index = i;
							break;
						}
					}
					if (index != -1) {
						novels.remove(index);
						
						saveNovelCache();
						removeNovelFile(novel);
						// Compared with equals here, while getSparseChapterCache compares ids.
						if ((mCurrentNovel != null) && mCurrentNovel.equals(novel)) {
							mCurrentNovel = null;
							if (mSparseChapterCache != null) {
								mSparseChapterCache.clear();
								mSparseChapterCache = null;
							}
						}
						ret = true;
					}
				}
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Deletes each novel's files before clearCache discards the list that names them, then deletes
	 * the internal index. The cover cache is left as it is.
	 */
	public synchronized boolean removeAllNovel() {
		boolean ret = false;
		
		try {
			final List<Novel> novels = getNovelCache();
			if (novels != null) {
				for (final Novel novel : novels) {
					removeNovelFile(novel);
				}
			}
			clearCache();
			File index = getFileInternal(NOVEL_INDEX_FILE);
			if (index != null) {
				index.delete();
			}
			ret = true;
		} catch (IOException e) {
			ret = false;
		} catch (JSONException e) {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Replaces the stored entry that has the same id and moves it to the front. A novel not
	 * already in the list is not added, and false is returned.
	 */
	public synchronized boolean updateNovel(Novel novel) {
		boolean ret = false;
		
		if ((novel == null) || TextUtils.isEmpty(novel.mId)) {
			ret = false;
		} else {
			try {
				int index = -1;
				final List<Novel> novels = getNovelCache();
				if (novels != null) {
					for (int i = 0; i < novels.size(); i++) {
						if (novels.get(i).mId.equals(novel.mId)) {
							index = i;
							break;
						}
					}
					if (index != -1) {
						novels.remove(index);
						novels.add(0, novel);
						
						saveNovelCache();
						ret = true;
					}
				}
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Returns true even when cover is null, because saveNovelCover then returns without writing
	 * anything.
	 */
	public synchronized boolean updateNovelCover(Novel novel, Bitmap cover) {
		boolean ret = false;
		
		if (novel == null) {
			ret = false;
		} else {
			try {
				saveNovelCover(novel, cover);
				ret = true;
			} catch (IOException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Uses the same id-or-group matching as getNovel(String, String).
	 */
	public synchronized boolean isNovelExist(String id, String groupId) {
		boolean ret = false;
		
		if (TextUtils.isEmpty(id)) {
			ret = false;
		} else {
			try {
				int index = -1;
				final List<Novel> novels = getNovelCache();
				if (novels != null) {
					for (int i = 0; i < novels.size(); i++) {
						final Novel novel = novels.get(i);
						if (TextUtils.equals(id, novel.mId)) {
							index = i;
							break;
						} else if (TextUtils.equals(groupId, novel.mGroupId)) {
							index = i;
							break;
						}
					}
					if (index != -1) {
						ret = true;
					}
				}
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	public synchronized boolean isNovelExist(String id) {
		return !TextUtils.isEmpty(id) && (getNovel(id) != null);
	}
	
	public synchronized boolean isNovelExist(Novel novel) {
		return (novel != null) && !TextUtils.isEmpty(novel.mId) && (getNovel(novel.mId) != null);
	}

	/**
	 * The chapter index comes from the chapter id. An index outside 0 to mTotalChapterCount-1, or
	 * a slot that still holds the sentinel, gives null.
	 */
	public synchronized Chapter getChapter(String novelId, String chapterId) {
		Chapter chapter = null;
		
		if (TextUtils.isEmpty(novelId) || TextUtils.isEmpty(chapterId)) {
			chapter = null;
		} else {
			final Novel novel = getNovel(novelId);
			final int index = Chapter.getChapterIndex(chapterId);
			if ((novel == null) || (index == -1)) {
				chapter = null;
			} else {
				if ((index < 0) || (index >= novel.mTotalChapterCount)) {
					return null;
				}
				try {
					final List<Chapter> chapters = getSparseChapterCache(novel);
					if (chapters != null) {
						chapter = chapters.get(index);
						if (mNullChapter.equals(chapter)) {
							chapter = null;
						}
					}
				} catch (IOException e) {
					chapter = null;
				} catch (JSONException e) {
					chapter = null;
				}
			}
		}
		
		return chapter;
	}

	public synchronized List<Chapter> getChapterList(String id, int startIndex, int count) {
		return TextUtils.isEmpty(id) ? null : getChapterList(getNovel(id), startIndex, count);
	}
	
	/**
	 * Clamps the range to the novel's chapters. With 50 chapters, startIndex 60 and count 5,
	 * startIndex becomes 49 and count becomes min(5, 50-49) = 1, so only chapter 49 is read. With
	 * zero chapters the loop never runs and an empty list is returned.
	 */
	public synchronized List<Chapter> getChapterList(Novel novel, int startIndex, int count) {
		List<Chapter> ret = null;
		
		if ((novel == null) || (count <= 0)) {
			ret = null;
		} else {
			if (startIndex < 0) {
				startIndex = 0;
			}
			if (startIndex >= novel.mTotalChapterCount) {
				startIndex = novel.mTotalChapterCount - 1;
			}
			if (count > novel.mTotalChapterCount) {
				count = novel.mTotalChapterCount;
			}
			if (count > novel.mTotalChapterCount - startIndex) {
				count = novel.mTotalChapterCount - startIndex;
			}
			final int endIndex = startIndex + count;
			ret = new ArrayList<Chapter>(count);
			try {
				final List<Chapter> chapters = getSparseChapterCache(novel);
				if (chapters != null) {
					for (int i = startIndex; i < endIndex; i++) {
						final Chapter chapter = chapters.get(i);
						// 遇到未缓存的章节即停止
						if (mNullChapter.equals(chapter)) {
							break;
						}
						ret.add(chapter);
					}
				}
			} catch (IOException e) {
				ret = null;
			} catch (JSONException e) {
				ret = null;
			}
		}
		
		return ret;
	}

	public synchronized List<Chapter> getSparseChapterList(String id) {
		return TextUtils.isEmpty(id) ? null : getSparseChapterList(getNovel(id));
	}

	/**
	 * Returns the live sparse cache, not a copy. Empty slots hold the sentinel, and the next call
	 * for a different novel clears this list.
	 */
	public synchronized List<Chapter> getSparseChapterList(Novel novel) {
		List<Chapter> ret = null;
		
		try {
			ret = (novel == null) ? null : getSparseChapterCache(novel);
		} catch (IOException e) {
			ret = null;
		} catch (JSONException e) {
			ret = null;
		}
		
		return ret;
	}

	public synchronized boolean addChapter(Novel novel, Chapter chapter) {
		boolean ret = false;
		
		if ((novel == null) || (chapter == null)) {
			ret = false;
		} else {
			final List<Chapter> chapters = new ArrayList<Chapter>();
			chapters.add(chapter);
			ret = addChapters(novel, chapters);
		}
		
		return ret;
	}

	/**
	 * Each chapter overwrites its slot, and the chapter index is written once after the loop. A
	 * novel with no reading position gets the first chapter in the list, and updateNovel then
	 * moves that novel to the front.
	 */
	public synchronized boolean addChapters(Novel novel, List<Chapter> chapters) {
		boolean ret = false;
		
		if ((novel == null) || (chapters == null) || chapters.isEmpty()) {
			ret = false;
		} else {
			try {
				for (Chapter chapter : chapters) {
					saveChapter(novel, chapter, true);
				}
				saveChapterCache();
				if (TextUtils.isEmpty(novel.mLastReadChapter)) {
					final Chapter chapter = chapters.get(0);
					novel.mLastReadChapter = chapter.mId;
					novel.mLastReadChapterTitle = chapter.mTitle;
					novel.mLastReadChapterSource = chapter.mSourceUrl;
					updateNovel(novel);
				}
				ret = true;
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Only updates the in-memory slot. The chapter index file is rewritten by the next call that
	 * reaches saveChapterCache.
	 */
	public synchronized boolean updateChapter(Novel novel, Chapter chapter) {
		boolean ret = false;
		
		if ((novel == null) || (chapter == null) || TextUtils.isEmpty(chapter.mId)) {
			ret = false;
		} else {
			try {
				saveChapter(novel, chapter, true);
				ret = true;
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;			
	}

	public synchronized void clearAllChapters(String id) {
		clearAllChapters(getNovel(id));
	}

	/**
	 * Deletes both chapter files. getNovelFile creates the novel directory if it is missing, so
	 * that directory can remain afterwards.
	 */
	public synchronized void clearAllChapters(Novel novel) {
		if (novel != null) {
			final File index = getChapterIndexFile(novel);
			final File data = getChapterDataFile(novel);
			if (index != null) {
				index.delete();
			}
			if (data != null) {
				data.delete();
			}
			if ((mCurrentNovel != null) && mCurrentNovel.equals(novel)) {
				mCurrentNovel = null;
				if (mSparseChapterCache != null) {
					mSparseChapterCache.clear();
					mSparseChapterCache = null;
				}
			}
		}
	}

	// 在上次阅读章节前后10章内按标题或来源重新定位上次阅读的章节
	public synchronized void adjustLastReadChapter(String id) {
		adjustLastReadChapter(getNovel(id));
	}

	/**
	 * Searches the half-open window from index-10 to index+10, clipped to 0 and
	 * mTotalChapterCount. For index 5 and 12 chapters it scans 0 to 11. The first chapter whose
	 * title or source URL matches the stored last-read values becomes the new reading position.
	 */
	public synchronized void adjustLastReadChapter(Novel novel) {
		if ((novel == null) || TextUtils.isEmpty(novel.mLastReadChapter)) {
			return;
		}
		try {
			final int index = Chapter.getChapterIndex(novel.mLastReadChapter);
			final List<Chapter> chapters = getSparseChapterCache(novel);
			if (chapters != null) {
				final int min = (index - 10) < 0? 0 : index - 10;
				final int max = (index + 10) > novel.mTotalChapterCount? novel.mTotalChapterCount : index + 10;
				for (int i = min; i < max; i++) {
					final Chapter chapter = chapters.get(i);
					if (TextUtils.equals(novel.mLastReadChapterTitle, chapter.mTitle)
							|| TextUtils.equals(novel.mLastReadChapterSource, chapter.mSourceUrl)) {
						novel.mLastReadChapter = chapter.mId;
						novel.mLastReadChapterTitle = chapter.mTitle;
						novel.mLastReadChapterSource = chapter.mSourceUrl;
						updateNovel(novel);
						return;
					}
				}
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
	}

	/**
	 * Byte-swaps the text and passes it on. Empty text returns false before anything is written.
	 */
	public synchronized boolean addChapterContent(Novel novel, Chapter chapter, String content) {
		return TextUtils.isEmpty(content) ? false : 
			addChapterContent(novel, chapter, mCryptoHelper.encrypt(content));
	}

	/**
	 * The chapter is placed only if its slot is empty. Its bytes are appended to the data file. If
	 * the file already holds 1200 bytes and content is 300 bytes, mOffset becomes 1200, mLength
	 * becomes 300 and the file grows to 1500, after which the index is saved.
	 */
	public synchronized boolean addChapterContent(Novel novel, Chapter chapter, byte[] content) {
		boolean ret = false;
		
		if ((novel == null) || (chapter == null) || (content == null) || (content.length <= 0)) {
			ret = false;
		} else {
			try {
				saveChapter(novel, chapter, false);
				long offset = saveChapterContent(novel, content);
				if (offset != -1) {
					chapter.mOffset = offset;
					chapter.mLength = content.length;
					saveChapterCache();
					ret = true;
				}
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Rewrites the data file from the start, because FileOutputStream without append truncates it.
	 * Offsets and lengths of all cached chapters are zeroed first. Chapters with content are then
	 * packed in list order: 300 and 500 bytes give offsets 0 and 300. Chapters without content
	 * keep length 0.
	 */
	public synchronized boolean saveChapterContent(Novel novel, List<Chapter> chapters) {
		boolean ret = false;
		
		if ((novel == null) || (chapters == null) || chapters.isEmpty()) {
			ret = false;
		} else {
			OutputStream os = null;
			try {
				resetChapterOffsetAndLength(novel);
				final File dataFile = getChapterDataFile(novel);
				if (dataFile != null) {
					os = new FileOutputStream(dataFile);
					// An int offset, so the packed file is limited to int range.
					int offset = 0;
					for (Chapter chapter : chapters) {
						saveChapter(novel, chapter, false);
						if (!TextUtils.isEmpty(chapter.mContent)) {
							final byte[] content = mCryptoHelper.encrypt(chapter.mContent);
							if (content != null) {
								os.write(content);
								chapter.mOffset = offset;
								chapter.mLength = content.length;
								offset += content.length;
							}
						}
					}
					saveChapterCache();
					ret = true;
				}
			} catch (IOException e) {
				ret = false;
			} catch (JSONException e) {
				ret = false;
			} finally {
				if (os != null) {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return ret;
	}

	public synchronized String getChapterContent(String novelId, String chapterId) {
		return (TextUtils.isEmpty(novelId) || TextUtils.isEmpty(chapterId)) ? null :
			getChapterContent(getNovel(novelId), getChapter(novelId, chapterId));
	}

	/**
	 * Length 0 marks a chapter with no stored text. A read that returns fewer than mLength bytes
	 * also gives null instead of partial text.
	 */
	public synchronized String getChapterContent(Novel novel, Chapter chapter) {
		String ret = null;
		
		if ((novel == null) || (chapter == null) || (chapter.mLength == 0)) {
			ret = null;
		} else {
			final File dataFile = getChapterDataFile(novel);
			if ((dataFile != null) && dataFile.exists() && dataFile.canRead()) {
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(dataFile, "r");
					raf.seek(chapter.mOffset);
					final byte[] result = new byte[chapter.mLength];
					if (raf.read(result) == chapter.mLength) {
						ret = mCryptoHelper.decrypt(result);
					}
				} catch (IOException e) {
					ret = null;
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Ids that don't resolve to a cached chapter are dropped before the contents are read.
	 */
	public synchronized List<String> getChapterContentList(String novelId, List<String> chapterIds) {
		List<String> ret = null;
		
		if (TextUtils.isEmpty(novelId) || (chapterIds == null) || chapterIds.isEmpty()) {
			ret = null;
		} else {
			final Novel novel = getNovel(novelId);
			final List<Chapter> chapters = new ArrayList<Chapter>(chapterIds.size());
			for (String chapterId : chapterIds) {
				final Chapter chapter = getChapter(novelId, chapterId);
				if (chapter != null) {
					chapters.add(chapter);
				}
			}
			ret = getChapterContentList(novel, chapters);
		}
		
		return ret;
	}

	/**
	 * Chapters with length 0, and chapters whose read comes up short, add nothing to the result,
	 * so it can be shorter than the input and its positions need not match the chapters'. Any
	 * IOException discards the whole result.
	 */
	public synchronized List<String> getChapterContentList(Novel novel, List<Chapter> chapters) {
		List<String> ret = null;
		
		if ((novel == null) || (chapters == null) || chapters.isEmpty()) {
			ret = null;
		} else {
			final File dataFile = getChapterDataFile(novel);
			if ((dataFile != null) && dataFile.exists() && dataFile.canRead()) {
				RandomAccessFile raf = null;
				try {
					ret = new ArrayList<String>(8);
					raf = new RandomAccessFile(dataFile, "r");
					for (Chapter chapter : chapters) {
						if (chapter.mLength != 0) {
							raf.seek(chapter.mOffset);
							final byte[] result = new byte[chapter.mLength];
							if (raf.read(result) == chapter.mLength) {
								ret.add(mCryptoHelper.decrypt(result));
							}
						}
					}
				} catch (IOException e) {
					ret = null;
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Only forgets the in-memory novels and chapters. Files and the cover cache are kept, and the
	 * next access reloads from disk.
	 */
	public synchronized void clearCache() {
		if (mCurrentNovel != null) {
			mCurrentNovel = null;
		}
		if (mNovelCache != null) {
			mNovelCache.clear();
			mNovelCache = null;
		}
		if (mSparseChapterCache != null) {
			mSparseChapterCache.clear();
			mSparseChapterCache = null;
		}
	}

	/**
	 * Deletes the data file of each novel not read for over 7 * 24 * 3600 * 1000 = 604,800,000 ms,
	 * seven days. resetChapterOffsetAndLength makes that novel current, so the following
	 * saveChapterCache writes that novel's index with zeroed lengths.
	 */
	public synchronized void clearExpiredChapterContent() {
		try {
			final List<Novel> novels = getNovelCache();
			final long now = System.currentTimeMillis();
			if (novels != null) {
				for (final Novel novel : novels) {
					final File dataFile = getChapterDataFile(novel);
					if ((dataFile != null) && ((now - novel.mLastReadTime) > 7 * 24 * 3600 * 1000)) { // 超过7天没阅读
						dataFile.delete();
						resetChapterOffsetAndLength(novel);
						saveChapterCache();
					}
				}
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
	}

	// 以前的存储机制需要转移数据到新的存储机制
	public synchronized void transferData() {
		// Loads the novel index found on external storage into the in-memory list. When it yields
		// nothing, the method stops before changing any file.
		try {
			if (mNovelCache == null) {
				mNovelCache = new LinkedList<Novel>();
			}
			final File index = getFile(NOVEL_INDEX_FILE);
			final JSONArray array = loadFileToJSONArray(index);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					final Novel novel = Novel.fromJSON(array.getJSONObject(i));
					if (novel != null) {
						mNovelCache.add(novel);
					}
				}
				
			}
			
			if ((mNovelCache == null) || mNovelCache.isEmpty()) {
				return;
			}
            // 删除原有的小说索引文件，原有的数据已经保存在内存结构中
			final File novelIndex = getFile(NOVEL_INDEX_FILE);
			if ((novelIndex != null) && novelIndex.exists()) {
				novelIndex.delete();
			}
			// 将小说索引保存到内部存储
			saveNovelCache();
			for (Novel novel : mNovelCache) {
				// 有阅读进度的小说才转移数据到新的存储结构中
				if (!TextUtils.isEmpty(novel.mLastReadChapter)) {
					// For each novel with a reading position, up to MAX_CACHE_CHAPTER_NUM chapters
					// from that position are read with their stored offsets. The bytes go into
					// mContent unchanged, and saveChapterContent then rewrites the data file with
					// the new offsets.
					final int currentIndex = Chapter.getChapterIndex(novel.mLastReadChapter);
					// 保存从当前阅读章节开始的20章内容
					List<Chapter> chapters = getChapterList(novel, currentIndex, MAX_CACHE_CHAPTER_NUM);
					if ((chapters != null) && !chapters.isEmpty()) {
						final File dataFile = getChapterDataFile(novel);
						if ((dataFile != null) && dataFile.exists() && dataFile.canRead()) {
							// 将章节内容读到内存中
							RandomAccessFile raf = new RandomAccessFile(dataFile, "r");
							for (Chapter chapter : chapters) {
								raf.seek(chapter.mOffset);
								final byte[] result = new byte[chapter.mLength];
								if (raf.read(result) == chapter.mLength) {
									chapter.mContent = new String(result);
								}
							}
                            raf.close();
							// 保存章节内容
							saveChapterContent(novel, chapters);
						}
					}
				}
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
	}

	/**
	 * Lazily creates the single instance. A null context before first creation returns null, and
	 * later calls ignore the context.
	 */
	static synchronized NovelManager getInstance(Context context) {
		if ((mInstance == null) && (context != null)) {
			mInstance = new NovelManager(context);
		}
		return mInstance;
	}
	
	/**
	 * With a null context every field stays null. RGB_565 decodes covers at two bytes per pixel.
	 */
	NovelManager(Context context) {
		if (context != null) {
			mInternalPath = new File(context.getFilesDir(), PATH);
			mExternalPath = new File(Environment.getExternalStorageDirectory(), PATH);
			mCharBuffer = new char[32 * 1024];
			mCurrentNovel = null;
			mNullChapter = new Chapter();
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            mBitmapOptions.inPurgeable = true;
			mCryptoHelper = new CryptoHelper(SECRET_KEY);
		}
	}
	
	private boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Files for novel directories come only from external storage and only while it is mounted.
	 * Otherwise null is returned, and callers treat null as no file.
	 */
	private File getFile(String fileName) {
		File ret = null;
		
		if (TextUtils.isEmpty(fileName)) {
			ret = null;
		} else {
			File path = null;
			if (isExternalStorageAvailable()) {
				path = mExternalPath;
			}
			if (path != null) {
				if (!path.exists()) {
					path.mkdirs();
				}
				if (path.exists()) {
					ret = new File(path, fileName);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Internal-storage counterpart of getFile, used only for the novel index and its swap file.
	 */
	private File getFileInternal(String fileName) {
		File ret = null;
		
		if (TextUtils.isEmpty(fileName)) {
			ret = null;
		} else {
			if (mInternalPath != null) {
				if (!mInternalPath.exists()) {
					mInternalPath.mkdirs();
				}
				if (mInternalPath.exists()) {
					ret = new File(mInternalPath, fileName);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Splits on '\n' across buffer reads. A line cut at the end of one read is kept in json and
	 * joined with the next read. Text after the final newline is not parsed, which matches
	 * saveJSONArrayToFile ending every object with '\n'. A missing or unreadable file returns null
	 * and not an empty array.
	 */
	private JSONArray loadFileToJSONArray(File file) throws IOException, JSONException {
		JSONArray ret = null;
		
		// 文件中每行一个JSON对象，以'\n'分隔
		if ((file == null) || !file.exists() || !file.canRead()) {
			ret = null;
		} else {
			ret = new JSONArray();
			final FileReader reader = new FileReader(file);
			int current = 0;
			int last = 0;
			int readed = 0;
			final StringBuilder json = new StringBuilder(1024);
			while ((readed = reader.read(mCharBuffer)) != -1) {
				last = 0;
				current = 0;
				while (current < readed) {
					if (mCharBuffer[current] == '\n') {
						// 一行数据读取完成，不含换行符
						json.append(mCharBuffer, last, current - last);
						ret.put(new JSONObject(json.toString()));
						json.setLength(0);
						last = current + 1;
					}
					current++;
				}
				if (last < readed) {
					// 将剩余未完成的一行内容暂存，与下次读取的内容合并
					json.append(mCharBuffer, last, readed - last);
				}
			}
			reader.close();
		}
		
		return ret;
	}
	
	/**
	 * Opens in append mode because the save methods call this several times on one swap file, once
	 * per batch. Lines are staged through mCharBuffer. A 40,001-char line written into an empty
	 * 32,768-char buffer fills and flushes the buffer, then leaves 7,233 chars to be written
	 * later.
	 */
	private void saveJSONArrayToFile(File file, JSONArray array) throws IOException, JSONException {
		if ((file == null) || (array == null)) {
			return;
		} else {
			final FileWriter writer = new FileWriter(file, true);
			final int size = array.length();
			int offset = 0;
			final int max = mCharBuffer.length;
			JSONObject object = null;
			String json = null;
			int remain = 0;
			int index = 0;
			for (int i = 0; i < size; i++) {
				object = array.getJSONObject(i);
				json = new StringBuilder(String.valueOf(object.toString())).append('\n').toString();
				for (index = 0, remain = json.length(); index < remain;) {
					if ((remain - index) <= (max - offset)) {
						json.getChars(index, remain, mCharBuffer, offset);
						offset += remain - index;
						index = remain;
					} else {
						json.getChars(index, index + (max - offset), mCharBuffer, offset);
						index += max - offset;
						offset = max;
					}
					if (offset >= max) {
						writer.write(mCharBuffer);
						offset = 0;
					}
				}
			}
			
			if (offset > 0) {
				writer.write(mCharBuffer, 0, offset);
			}
			writer.flush();
			writer.close();
		}
	}
	
	/**
	 * Deletes the three known files and then the directory. java.io.File.delete removes a
	 * directory only when it is empty.
	 */
	private boolean removeNovelFile(Novel novel) {
		boolean ret = false;
		
		final File novelPath = getFile(novel.mId);
		if (novelPath != null) {
			final File cover = new File(novelPath, NOVEL_COVER_FILE);
			final File index = new File(novelPath, CHAPTER_INDEX_FILE);
			final File data = new File(novelPath, CHAPTER_DATA_FILE);
			cover.delete();
			index.delete();
			data.delete();
			novelPath.delete();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Creates the novel's directory on demand, so even lookups made only to delete files can
	 * create it.
	 */
	private File getNovelFile(Novel novel, String fileName) {
		File ret = null;
		
		if (novel == null) {
			ret = null;
		} else {
			final File novelPath = getFile(novel.mId);
			if (novelPath != null) {
				if (!novelPath.exists()) {
					novelPath.mkdirs();
				}
				if (novelPath.exists()) {
					ret = new File(novelPath, fileName);
				}
			}
		}
		
		return ret;
	}
	
	private File getNovelCoverFile(Novel novel) {
		return getNovelFile(novel, NOVEL_COVER_FILE);
	}
	
	private File getChapterIndexFile(Novel novel) {
		return getNovelFile(novel, CHAPTER_INDEX_FILE);
	}
	
	private File getChapterIndexSwapFile(Novel novel) {
		return getNovelFile(novel, CHAPTER_INDEX_SWAP_FILE);
	}
	
	private File getChapterDataFile(Novel novel) {
		return getNovelFile(novel, CHAPTER_DATA_FILE);
	}
	
	/**
	 * Reads the index once, then returns the same live list. Entries that Novel.fromJSON returns
	 * as null are skipped.
	 */
	private List<Novel> getNovelCache() throws IOException, JSONException {
		List<Novel> ret = null;
		
		if (mNovelCache != null) {
			ret = mNovelCache;
		} else {
			mNovelCache = new LinkedList<Novel>();
			final File index = getFileInternal(NOVEL_INDEX_FILE);
			final JSONArray array = loadFileToJSONArray(index);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					final Novel novel = Novel.fromJSON(array.getJSONObject(i));
					if (novel != null) {
						mNovelCache.add(novel);
					}
				}
				
			}
			
			ret = mNovelCache;
		}
		
		return ret;
	}
	
	/**
	 * Writes every novel in batches to the swap file, then deletes the index and renames the swap
	 * file over it. If either file can't be resolved, nothing is written.
	 */
	private void saveNovelCache() throws IOException, JSONException {
		if (mNovelCache != null) {
			final File index = getFileInternal(NOVEL_INDEX_FILE);
			final File swap = getFileInternal(NOVEL_INDEX_SWAP_FILE);
			if ((index == null) || (swap == null)) {
				return;
			}
			JSONArray array = new JSONArray();
			for (Novel novel : mNovelCache) {
				array.put(novel.toJSON());
				if (array.length() > CACHE_SIZE) {
					saveJSONArrayToFile(swap, array);
					array = new JSONArray();
				}
			}
			saveJSONArrayToFile(swap, array);
			index.delete();
			swap.renameTo(index);
		}
	}
	
	/**
	 * Creates the 32-entry LRU map on first use. A soft reference cleared by the collector shows
	 * up here as null.
	 */
	private Bitmap getNovelCoverFromCache(Novel novel) {
		Bitmap ret = null;
		
		if (novel == null) {
			ret = null;
		} else {
			if (mNovelCoverCache == null) {
				mNovelCoverCache = new LRUMap<String, SoftReference<Bitmap>>(32);
				ret = null;
			} else {
				SoftReference<Bitmap> reference  = mNovelCoverCache.get(novel.mId);
				if (reference != null) {
					ret = reference.get();
				} else {
					ret = null;
				}
			}
		}
		
		return ret;
	}
	
	private void saveNovelCoverToCache(Novel novel, Bitmap bitmap) {
		if ((novel == null) || (bitmap == null)) {
			return;
		} else {
			if (mNovelCoverCache == null) {
				mNovelCoverCache = new LRUMap<String, SoftReference<Bitmap>>(32);
			}
			mNovelCoverCache.put(novel.mId, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * Stores a 112x140 scaled copy as PNG and caches that copy. The scaled bitmap, not the
	 * original, is returned.
	 */
	private Bitmap saveNovelCover(Novel novel, Bitmap bitmap) throws IOException {
		Bitmap ret = null;
		
		if ((novel == null) || (bitmap == null)) {
			return null;
		} else {
			ret = Bitmap.createScaledBitmap(bitmap, 112, 140, false);
			final File cover = getNovelCoverFile(novel);
			if ((ret != null) && (cover != null)) {
				final FileOutputStream output = new FileOutputStream(cover);
				ret.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
				output.close();
				saveNovelCoverToCache(novel, ret);
			}
		}
		
		return ret;
	}

	/**
	 * Reloads only when the requested novel's id differs from the current one. A list of
	 * mTotalChapterCount sentinels is built, and each entry in the chapter index is placed at its
	 * own chapter index, so gaps stay sentinels and out-of-range entries are dropped. The final
	 * loop pads the list when the novel's chapter count has grown since the list was built.
	 */
	private List<Chapter> getSparseChapterCache(Novel novel) throws IOException, JSONException {
		List<Chapter> ret = null;
		
		if (novel == null) {
			ret = null;
		} else {
			// 只缓存当前小说的章节索引，切换到其他小说时重新加载
			if ((mCurrentNovel == null) || !mCurrentNovel.mId.equals(novel.mId)) {
				mCurrentNovel = novel;
				if (mSparseChapterCache != null) {
					mSparseChapterCache.clear();
					mSparseChapterCache = null;
				}
				mSparseChapterCache = new ArrayList<Chapter>(mCurrentNovel.mTotalChapterCount);
				int i = 0;
				for (i = 0; i < mCurrentNovel.mTotalChapterCount; i++) {
					mSparseChapterCache.add(mNullChapter);
				}
				final File index = getChapterIndexFile(novel);
				if (index != null) {
					final JSONArray array = loadFileToJSONArray(index);
					if (array != null) {
						for (i = 0; i < array.length(); i++) {
							final Chapter chapter = Chapter.fromJSON(array.getJSONObject(i));
							if (chapter != null) {
								final int chapterIndex = chapter.getChapterIndex();
								if ((chapterIndex >= 0) && (chapterIndex < mCurrentNovel.mTotalChapterCount)) {
									mSparseChapterCache.set(chapterIndex, chapter);
								}
							}
						}
					}
				}
			}
			while (mSparseChapterCache.size() < novel.mTotalChapterCount) {
				mSparseChapterCache.add(mNullChapter);
			}
			ret = mSparseChapterCache;
		}
		
		return ret;
	}
	
	/**
	 * Chapters whose index falls outside the novel's count are ignored. With append false an
	 * occupied slot is left alone, and with append true the slot is overwritten.
	 */
	private void saveChapter(Novel novel, Chapter chapter, boolean append) throws IOException, JSONException {
		if ((novel != null) && (chapter != null)) {
			final int index = chapter.getChapterIndex();
			if ((index >= 0) && (index < novel.mTotalChapterCount)) {
				final List<Chapter> chapters = getSparseChapterCache(novel);
				if (chapters != null) {
					final Chapter oldChapter = chapters.get(index);
					if (mNullChapter.equals(oldChapter) || append) {
						chapters.set(index, chapter);
					}
				}
			}
		}
	}
	
	/**
	 * Zeroes offsets and lengths on the cached chapter objects only. Files are not touched.
	 */
	private void resetChapterOffsetAndLength(Novel novel) throws IOException, JSONException {
		if (novel == null) {
			return;
		} else {
			final List<Chapter> chapters = getSparseChapterCache(novel);
			if (chapters != null) {
				for (Chapter chapter : chapters) {
					if (!mNullChapter.equals(chapter)) {
						chapter.mOffset = 0;
						chapter.mLength = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Writes only the current novel's chapters, sentinels excluded, using the same
	 * swap-then-rename steps as saveNovelCache. Callers must first make the target novel current
	 * through getSparseChapterCache.
	 */
	private void saveChapterCache() throws IOException, JSONException {
		if ((mCurrentNovel == null) || (mSparseChapterCache == null)) {
			return;
		} else {
			final File index = getChapterIndexFile(mCurrentNovel);
			final File swap = getChapterIndexSwapFile(mCurrentNovel);
			if ((index == null) || (swap == null)) {
				return;
			}
			JSONArray array = new JSONArray();
			for (Chapter chapter : mSparseChapterCache) {
				if (!mNullChapter.equals(chapter)) {
					array.put(chapter.toJSON());
				}
				if (array.length() > CACHE_SIZE) {
					saveJSONArrayToFile(swap, array);
					array = new JSONArray();
				}
			}
			saveJSONArrayToFile(swap, array);
			index.delete();
			swap.renameTo(index);
		}
	}
	
	@SuppressWarnings("resource")
	private long saveChapterContent(Novel novel, byte[] content) throws IOException {
		long ret = -1;
		
		if ((novel == null) || (content == null) || (content.length <= 0)) {
			ret = -1;
		} else {
			final File dataFile = getChapterDataFile(novel);
			if (dataFile != null) {
				final RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
				ret = raf.length();
				raf.seek(ret);
				raf.write(content);
				raf.close();
			}
		}
		
		return ret;
	}

	/**
	 * LinkedHashMap in access order, so each get moves an entry to the newest position. After a
	 * put pushes the size past mMax the eldest entry is dropped. The initial capacity of max+1
	 * with load factor 1.0 keeps the table from resizing.
	 */
	private static class LRUMap<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 1L;
		private final int mMax;

		public LRUMap(int max) {
			super(max + 1, 1.0f, true);
			mMax = max;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
			return super.size() > mMax;
		}

	}

	/**
	 * Byte-pair swapping shared by the store and load paths. Text is turned into bytes with the
	 * platform default charset.
	 */
	private static class CryptoHelper {
		
		private byte[] mKey;
		
		public CryptoHelper(String key) {
			if (!TextUtils.isEmpty(key)) {
				mKey = key.getBytes();
			}
		}
		
		public byte[] encrypt(String content) {
			return TextUtils.isEmpty(content) ? null : calculate(content.getBytes(), false);
		}
		
		public String decrypt(byte[] content) {
			return ((content == null) || (content.length <= 0)) ? null : new String(calculate(content, true));
		}
		
		// 交换相邻两个字节，加密和解密操作相同
		private byte[] calculate(byte[] data, boolean decrypt) {
			byte[] ret = null;
			
			if ((data == null) || (data.length <= 0)) {
				ret = null;
			} else {
				int length = data.length;
				length -= length % 2 == 0? 0 : 1;
				for (int i = 0; i < length; i += 2) {
					byte temp = data[i];
					data[i] = data[i + 1];
					data[i + 1] = temp;
				}
				ret = data;
			}
			
			return ret;
		}
		
		/**
		 * Scans every key byte. For each match it takes the following key byte, wrapping to the
		 * first, and a later match overrides an earlier one. For key bytes 1,2,3, data 3 gives 1
		 * and data 2 gives 3, and a byte not in the key gives 0.
		 */
		private byte getByte(byte data) {
			byte ret = 0;
			final int length = mKey.length;
			for (int i = 0; i < length; i++) {
				if (data == mKey[i]) {
					ret = (i + 1) < length? mKey[i + 1] :mKey[0];
				}
			}
			
            return ret;
		}
		
	}
	
}
