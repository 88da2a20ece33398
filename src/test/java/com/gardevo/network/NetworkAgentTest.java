package com.gardevo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.ChapterContent;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.cache.Source;
import com.gardevo.book.features.Constants;
import com.gardevo.book.framework.UiStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CacheManager pairs chapter results with its requests in order, through the agent, against a
 * loopback server: a slow answer must still reach its own request, and a cancelled request's
 * answer must reach nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAgentTest {

	private HttpServer mServer;
	private final CountDownLatch mSlowArrived = new CountDownLatch(1);
	private String mOldHost;
	private int mOldPort;
	private CacheManager mManager;

	/** Records the first status a request gets. */
	private static class Result implements CacheManager.CacheObserver {
		final CountDownLatch mDone = new CountDownLatch(1);
		volatile int mStatus;
		volatile String mText;

		@Override
		public void onNewStatus(int nStatus, int nErrCode, Object aData, boolean bList) {
			// Request notices and anything after the first result are ignored, so the fields keep
			// the first answer.
			if (nStatus == STATUS_REQUEST || mDone.getCount() == 0) {
				return;
			}
			mStatus = nStatus;
			// Any other data, null included, leaves no text.
			mText = aData instanceof ChapterContent ? ((ChapterContent) aData).mContent : null;
			mDone.countDown();
		}
	}

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/content", ex -> {
			String cmd = ex.getRequestURI().getQuery().replaceAll(".*cmd=([^&]*).*", "$1");
			// A slow request marks its arrival and is held 500 ms, so a later fast request is
			// answered by the server first.
			if (cmd.startsWith("slow")) {
				mSlowArrived.countDown();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The header length is the body's byte length.
			byte[] body = ("<root><chapterContent>text-" + cmd + "</chapterContent></root>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		// The host and port are static. They are saved here and put back in tearDown, so later
		// tests see the originals.
		mOldHost = Constants.HOST_CHAPTER_CONTENT;
		mOldPort = Constants.HTTP_PORT;
		// The port is set separately from the host.
		Constants.HOST_CHAPTER_CONTENT = "http://127.0.0.1/content";
		Constants.HTTP_PORT = mServer.getAddress().getPort();
		// The context is set before the manager is made.
		UiStorage.setContext(RuntimeEnvironment.getApplication());
		mManager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Constants.HOST_CHAPTER_CONTENT = mOldHost;
		Constants.HTTP_PORT = mOldPort;
		mServer.stop(0);
	}

	private Result request(String strCmd) {
		Novel pNovel = new Novel();
		pNovel.mId = "1001";
		Source pSource = new Source();
		pSource.mId = strCmd;
		pSource.mUrl = "http://127.0.0.1/src/" + strCmd;
		Result pResult = new Result();
		mManager.switchSourceContent(pNovel, pSource, pResult);
		return pResult;
	}

	@Test
	public void resultsComeInRequestOrder() throws Exception {
		Result pSlow = request("slow1");
		Result pFast = request("fast1");
		// The fast result is awaited first, yet each result must carry its own request's text.
		assertTrue(pFast.mDone.await(10, TimeUnit.SECONDS));
		assertTrue(pSlow.mDone.await(10, TimeUnit.SECONDS));
		assertEquals("text-slow1", pSlow.mText);
		assertEquals("text-fast1", pFast.mText);
	}

	@Test
	public void cancelledResultIsDropped() throws Exception {
		Result pCancelled = request("slow2");
		// Cancelling only after the slow request has reached the server means a request in flight
		// is cancelled.
		assertTrue(mSlowArrived.await(10, TimeUnit.SECONDS));
		mManager.cancel();
		Result pNext = request("next2");
		assertTrue(pNext.mDone.await(10, TimeUnit.SECONDS));
		assertEquals(CacheManager.CacheObserver.STATUS_RESPONSE, pNext.mStatus);
		assertEquals("text-next2", pNext.mText);
		// An untouched latch means the cancelled request's observer never got a result.
		assertEquals(1, pCancelled.mDone.getCount());
		assertNull(pCancelled.mText);
	}

	/** What an implementation hands its observer for one task. */
	private static class Received implements TaskObserver {
		final CountDownLatch mDone = new CountDownLatch(1);
		final ByteArrayOutputStream mBlocks = new ByteArrayOutputStream();
		volatile byte[] mData;
		volatile int mErrCode = -1;

		@Override
		public void onResult(NetTask aTask, byte[] aData, int nErrCode) {
			mData = aData;
			mErrCode = nErrCode;
			mDone.countDown();
		}

		@Override
		public void onNewData(NetTask aTask, byte[] aBlock, int nCurrent, int nTotal) {
			mBlocks.write(aBlock, 0, aBlock.length);
		}
	}

	@Test
	public void httpClientHandsOnOnlyTheBytesOfTheTaskAtHand() throws Exception {
		// 300 bytes of 'x'. Any extra buffer bytes handed on would show as a length or content
		// mismatch.
		byte[] body = new byte[300];
		Arrays.fill(body, (byte) 'x');
		mServer.createContext("/short", ex -> {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		int nPort = mServer.getAddress().getPort();
		Received pFirst = new Received();
		HttpCltImpl pImpl = new HttpCltImpl(pFirst);
		NetTask pTask = new NetTask("http://127.0.0.1/short", nPort, 1, NetConfig.PROTOCOL_HTTPCLT, NetConfig.HTTP_GET);
		pTask.setNotifying(true);
		pImpl.sendTask(pTask);
		// sendTask returns after the result is handed over, so no wait is needed here.
		assertEquals(NetConfig.ERROR_CODE_NONE, pFirst.mErrCode);
		assertTrue(Arrays.equals(body, pFirst.mData));
		// the blocks given while reading are the body, not whole read buffers
		assertTrue(Arrays.equals(body, pFirst.mBlocks.toByteArray()));

		// a later task on the same instance that gets no body gets no data
		pImpl.sendTask(new NetTask("http://127.0.0.1/missing", nPort, 1, NetConfig.PROTOCOL_HTTPCLT, NetConfig.HTTP_GET));
		// The same observer gets the second result. Its data must be null, not the first body.
		assertEquals(NetConfig.ERROR_CODE_NOT_FOUND, pFirst.mErrCode);
		assertNull(pFirst.mData);
	}

	@Test
	public void postParamsReachTheServerAsUtf8() throws Exception {
		String[] pBody = new String[1];
		mServer.createContext("/post", ex -> {
			pBody[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		Received pReceived = new Received();
		NetTask pTask = new NetTask("http://127.0.0.1/post", mServer.getAddress().getPort(), 1, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_POST);
		pTask.addParam("title", "\u5929\u9f99\u516b\u90e8");
		new HttpImpl(pReceived).sendTask(pTask);
		assertEquals(NetConfig.ERROR_CODE_NONE, pReceived.mErrCode);
		// The body is read as raw UTF-8 text, so the non-ASCII value must arrive as UTF-8 bytes,
		// not percent-encoded.
		assertEquals("title=\u5929\u9f99\u516b\u90e8", pBody[0]);
	}

	@Test
	public void httpsRequestEndsWhenTheServerStalls() throws Exception {
		// accepts connections and never answers
		try (ServerSocket pSilent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Received pReceived = new Received();
			// The host has no scheme; the port is given separately.
			NetTask pTask = new NetTask("127.0.0.1", pSilent.getLocalPort(), 1, NetConfig.PROTOCOL_HTTPS, NetConfig.HTTP_POST);
			pTask.setReadTimeout(500);
			// The send runs on a daemon thread so a hang cannot keep the JVM alive. The 500 ms
			// read timeout must end it with ERROR_CODE_EXCEPTION well inside the 10 s wait.
			Thread pThread = new Thread(() -> new HttpsImpl(pReceived).sendTask(pTask));
			pThread.setDaemon(true);
			pThread.start();
			assertTrue(pReceived.mDone.await(10, TimeUnit.SECONDS));
			assertEquals(NetConfig.ERROR_CODE_EXCEPTION, pReceived.mErrCode);
		}
	}

	@Test
	public void updatedTaskCarriesNoOldData() {
		NetTask pTask = new NetTask("127.0.0.1", 443, 1, NetConfig.PROTOCOL_HTTPS, NetConfig.HTTP_POST);
		pTask.setData("user=old");
		// Updating with null data must clear "user=old".
		pTask.update("127.0.0.1", 443, 2, NetConfig.PROTOCOL_HTTPS, NetConfig.HTTP_POST, null);
		assertNull(pTask.getData());
	}
}
