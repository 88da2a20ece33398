package com.gardevo.book.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardevo.book.Device;
import com.gardevo.book.features.Constants;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.framework.UiStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** The reader's path to the stub server: a catalog slice, then a chapter's text, then its SD-card cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	private static class Status implements CacheManager.CacheObserver {
		volatile int mStatus;
		volatile Object mData;

		@Override
		public void onNewStatus(int nStatus, int nErrCode, Object aData, boolean bList) {
			if (nStatus != STATUS_REQUEST) {
				mData = aData;
				mStatus = nStatus;
			}
		}
	}

	@Test
	public void catalogAndChapterTextComeFromTheServerAndAreCached() {
		MainActivity activity = Device.launch().get();
		CacheManager cache = CacheManager.getInstance(activity);
		Novel novel = new Novel();
		novel.mId = "1001";
		novel.mGroupId = "5001";
		novel.mName = "The Long Road";
		novel.mTotalChapterCount = 130;
		assertTrue(cache.addNovel(novel, null));

		final Status list = new Status();
		assertTrue(cache.requestList("1001", 100, 102, list));
		assertTrue(Device.waitFor(() -> list.mStatus != 0));
		assertEquals(CacheManager.CacheObserver.STATUS_RESPONSE, list.mStatus);
		List<Chapter> chapters = cache.getChapterList("1001", 100, 3);
		assertEquals(String.valueOf(1001 * 16384 + 101), chapters.get(1).mId);
		assertEquals("Chapter 102 Bells at Noon", chapters.get(1).mTitle);

		final Status text = new Status();
		cache.getChapterContent("1001", chapters.get(1).mId, true, true, text);
		assertTrue(Device.waitFor(() -> text.mStatus != 0));
		String content = ((ChapterContent) text.mData).mContent;
		assertTrue(content.startsWith("The Long Road - Chapter 102 Bells at Noon\n"));
		assertTrue(content.endsWith("End of chapter 102 of 130."));
		assertEquals(content, cache.getChapterContent("1001", chapters.get(1).mId, false, true, null).mContent);
	}

	@Test
	public void theCatalogOfChaptersPastTheOldCountIsKeptWhenTheNovelGrows() {
		MainActivity activity = Device.launch().get();
		CacheManager cache = CacheManager.getInstance(activity);
		Novel novel = new Novel();
		novel.mId = "1001";
		novel.mGroupId = "5001";
		novel.mTotalChapterCount = 100;
		assertTrue(cache.addNovel(novel, null));
		final Status first = new Status();
		assertTrue(cache.requestList("1001", 0, 2, first));
		assertTrue(Device.waitFor(() -> first.mStatus != 0));

		// the update check raised the count to the server's; the new chapters are not known yet
		novel.mTotalChapterCount = 130;
		assertNull(cache.getChapter("1001", String.valueOf(1001 * 16384 + 110)));
		final Status more = new Status();
		assertTrue(cache.requestList("1001", 110, 112, more));
		assertTrue(Device.waitFor(() -> more.mStatus != 0));
		assertEquals(CacheManager.CacheObserver.STATUS_RESPONSE, more.mStatus);
		assertEquals(3, cache.getChapterList("1001", 110, 3).size());
	}

	@Test
	public void aDownloadedCoverWhoseMd5EndsIn94IsShownAsItself() throws Exception {
		final byte[] png = pngWithMd5EndingIn94();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, png.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();
		int port = Constants.HTTP_PORT;
		Constants.HTTP_PORT = server.getAddress().getPort();
		try {
			Device.prepare();
			UiStorage.setContext(RuntimeEnvironment.getApplication());
			final CoverProvider covers = CoverProvider.getInstance();
			covers.getCover("9001", "http://127.0.0.1/covers/9001.png", false);
			assertTrue(Device.waitFor(() -> covers.getCoverStatus("9001") != CoverProvider.TStatus.ENotExists));
			assertEquals(CoverProvider.TStatus.ECached, covers.getCoverStatus("9001"));
		} finally {
			Constants.HTTP_PORT = port;
			server.stop(0);
		}
	}

	/** An 8x8 black PNG with a comment chosen so that the MD5 of the file ends in the byte 0x94. */
	private static byte[] pngWithMd5EndingIn94() throws Exception {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
			z.write(new byte[8 * 9]);
		}
		for (int salt = 0; ; salt++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(out, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 0, 0, 0, 0});
			chunk(out, "tEXt", ("Comment\0" + salt).getBytes(StandardCharsets.ISO_8859_1));
			chunk(out, "IDAT", rows.toByteArray());
			chunk(out, "IEND", new byte[0]);
			byte[] md5 = MessageDigest.getInstance("MD5").digest(out.toByteArray());
			if ((md5[15] & 0xff) == 0x94) {
				return out.toByteArray();
			}
		}
	}

	private static void chunk(ByteArrayOutputStream aOut, String aType, byte[] aData) throws Exception {
		DataOutputStream d = new DataOutputStream(aOut);
		CRC32 crc = new CRC32();
		crc.update(aType.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(aData);
		d.writeInt(aData.length);
		d.writeBytes(aType);
		d.write(aData);
		d.writeInt((int) crc.getValue());
	}
}
