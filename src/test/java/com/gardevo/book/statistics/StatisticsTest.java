package com.gardevo.book.statistics;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;
import com.gardevo.statistics.StatisticEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Test
	public void usageRecordsAndClickCountersAreUploadedToTheLogUrl() {
		ActivityController<MainActivity> c = Device.launch();
		// the market tab: one frame click (104|2) and one market click (106|2)
		Device.tapTab((TabView) c.get().findViewById(R.id.main_options), 1);
		// Each part must appear somewhere in the uploaded logs. Their order is not checked.
		assertTrue(logged("1|0|android|", "\n2|0|", "\n3|1|", "|app_start", "|app_resume"));
		c.pause();
		assertTrue(logged("|app_suspend:"));

		// the activity ends the app (MainPage ends the process: kept from ending the test JVM)
		assertTrue(Device.exitStatus(() -> c.stop().destroy()) != null);
		// the counters and the exit record, written at the exit, go up with the next start
		Device.launch();
		assertTrue(logged("\n104|2|", "\n106|2|", "|app_exit:"));
	}

	/** Whether the uploaded logs come to hold all the parts; records go up after 5 s of quiet. */
	private static boolean logged(String... aParts) {
		BooleanSupplier all = () -> {
			String text = String.join("\n", Device.server().getLogs()).replace("\r", "");
			for (String part : aParts) {
				if (!text.contains(part)) {
					return false;
				}
			}
			return true;
		};
		// One wait may end before the 5 s of quiet and the upload have passed. Up to three waits
		// in a row give them time.
		return Device.waitFor(all) || Device.waitFor(all) || Device.waitFor(all);
	}

	@Test
	public void aFailedUploadIsSentAgainAndAFileGoneMeanwhileIsPassedOver() throws Exception {
		Device.prepare();
		File dir = folder("retry");
		// Ages are set through the modification time: 30, 20 and 10 seconds back. statistic_1 is
		// the oldest and statistic_9 the newest.
		File one = logFile(dir, "statistic_1", "1|0|one", 30000);
		File two = logFile(dir, "statistic_2", "1|0|two", 20000);
		logFile(dir, "statistic_9", "1|0|newest", 10000);
		AtomicInteger calls = new AtomicInteger();
		// Only the first request gets 500; every later one gets 200.
		HttpServer server = logServer(entry -> calls.incrementAndGet() == 1 ? 500 : 200);
		try {
			StatisticEngine engine = engine(dir, server);
			// the first upload fails; the next requests (each start, resume, suspend) send the files
			assertTrue(within(10000, () -> {
				engine.uploadLogs();
				return !one.exists() && !two.exists();
			}));
			// the retry listed a file twice, and its second turn found it sent and deleted
			File three = logFile(dir, "statistic_3", "1|0|three", 15000);
			assertTrue(within(10000, () -> {
				engine.uploadLogs();
				return !three.exists();
			}));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRecordMadeWhileTheWritingFileGoesUpIsKept() throws Exception {
		Device.prepare();
		File dir = folder("writing");
		CountDownLatch sending = new CountDownLatch(1);
		HttpServer server = logServer(entry -> {
			// Each request is held for 8 s, so the record below is made while the file is being
			// sent.
			sending.countDown();
			pause(8000);
			return 200;
		});
		try {
			StatisticEngine engine = engine(dir, server);
			engine.record("1|0|first");
			engine.uploadLogs();
			// the record thread sends the file it writes after 5 s without records
			assertTrue(sending.await(15, TimeUnit.SECONDS));
			// While the upload is held, the folder holds only the file being sent, read here as
			// sent[0].
			File[] sent = new File(dir, "statistics").listFiles();
			engine.record("1|0|second");
			// 20 s covers the 8 s hold and the delete.
			assertTrue(within(20000, () -> !sent[0].exists()));
			assertTrue(stored(dir).contains("1|0|second"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRecordMadeWhileTheLastOldFileGoesUpIsKept() throws Exception {
		Device.prepare();
		File dir = folder("old");
		CountDownLatch lastOld = new CountDownLatch(1);
		HttpServer server = logServer(entry -> {
			// Only the old files are held, 7 s each. The writing file goes up at once.
			if (entry.contains("old-")) {
				if (entry.contains("old-2")) {
					lastOld.countDown();
				}
				pause(7000);
			}
			return 200;
		});
		try {
			StatisticEngine engine = engine(dir, server);
			engine.record("1|0|writing");
			// The writing file must be on disk before the old ones are added.
			assertTrue(within(5000, () -> stored(dir).contains("1|0|writing")));
			logFile(dir, "statistic_1", "1|0|old-1", 30000);
			File two = logFile(dir, "statistic_2", "1|0|old-2", 20000);
			engine.uploadLogs();
			// the writing file goes up between the two old ones and is deleted, so the last old
			// file is the newest one while it goes up
			assertTrue(lastOld.await(20, TimeUnit.SECONDS));
			// This record is made while old-2, then the newest file, is being sent. It must not be
			// lost along with that file.
			engine.record("1|0|late");
			assertTrue(within(20000, () -> !two.exists()));
			assertTrue(stored(dir).contains("1|0|late"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void recordsAreWrittenOnceTheFolderCanBeMade() throws Exception {
		Device.prepare();
		File card = folder("card");
		File dir = new File(card, "com.gardevo.book");
		StatisticEngine engine = engine(dir, null);
		// the folder above the app folder is not there yet, so this record cannot be written
		engine.record("1|0|lost");
		// The lost record's write is tried before the folder exists.
		pause(1000);
		// Only the folder above is made here. The engine must make the app folder itself.
		assertTrue(card.mkdir());
		engine.record("1|0|kept");
		assertTrue(within(10000, () -> stored(dir).contains("1|0|kept")));
	}

	private static File folder(String aName) {
		// The nanoTime suffix gives each test its own folder.
		return new File(Environment.getExternalStorageDirectory(), aName + System.nanoTime());
	}

	/** An engine writing under the folder on the SD card, uploading to the server if given. */
	private static StatisticEngine engine(File aDir, HttpServer aServer) {
		StatisticEngine engine = new StatisticEngine();
		engine.setStaticsPath(aDir.getPath(), null);
		// The profile is the first line of each log file, as logFile writes it.
		engine.setProfile("head");
		// This is the form field the log server reads the entry from.
		engine.setParameterKey("entry");
		if (aServer != null) {
			// The host carries no port; the port is set separately.
			engine.setUploadHost("http://127.0.0.1/applog");
			engine.setUploadPort(aServer.getAddress().getPort());
		}
		return engine;
	}

	/** A log file left from earlier, as old as given. */
	private static File logFile(File aDir, String aName, String aRecord, long nAgeMs) throws IOException {
		File file = new File(aDir, "statistics/" + aName);
		file.getParentFile().mkdirs();
		// Head, CRLF, then the record: the layout the engine writes.
		Files.write(file.toPath(), ("head\r\n" + aRecord).getBytes(StandardCharsets.UTF_8));
		file.setLastModified(System.currentTimeMillis() - nAgeMs);
		return file;
	}

	/** The text of all log files in the folder. */
	private static String stored(File aDir) {
		StringBuilder sb = new StringBuilder();
		File[] files = new File(aDir, "statistics").listFiles();
		// listFiles gives null while the folder is missing, which counts as no text.
		for (File file : files != null ? files : new File[0]) {
			try {
				sb.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append("\r\n");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return sb.toString();
	}

	/** A log server; the answer gets each uploaded entry and gives the status to reply with. */
	private static HttpServer logServer(ToIntFunction<String> aAnswer) throws IOException {
		// Port 0 takes a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/applog", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// With no entry field the pattern does not match, and the whole body is decoded.
			String entry = URLDecoder.decode(body.replaceAll(".*entry=([^&]*).*", "$1"), StandardCharsets.UTF_8);
			// A length of -1 sends no body.
			ex.sendResponseHeaders(aAnswer.applyAsInt(entry), -1);
			ex.close();
		});
		// A pool lets held requests run side by side rather than one after another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static boolean within(long nMs, BooleanSupplier aCondition) {
		long end = System.currentTimeMillis() + nMs;
		while (System.currentTimeMillis() < end) {
			if (aCondition.getAsBoolean()) {
				return true;
			}
			pause(200);
		}
		return false;
	}

	private static void pause(long nMs) {
		try {
			Thread.sleep(nMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
