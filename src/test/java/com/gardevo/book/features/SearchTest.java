/*
 * Robolectric tests that drive the app's search screens against the stub server that Device
 * launches, and check both what the user sees and which requests reach the server. The first test
 * follows one session from start to finish: hot words, a search from a hot word, suggestions mixed
 * with history, clearing the history, paging by dragging, and opening a detail page. Other tests
 * cover a keyword with no match, a blank keyword, the history file being closed after it loads,
 * and the loading screen ending on an empty answer. The private helpers read the server's request
 * log, keeping only the /search requests, and read the suggestion rows as text.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.HistoryList;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.book.views.MainSearchView;
import com.gardevo.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Test
	public void hotWordSuggestionsHistorySearchPagingAndDetail() throws Exception {
		final MainActivity a = Device.launch().get();
		final GridView hot = (GridView) a.findViewById(R.id.search_gv);
		// Polls until the hot-word grid's adapter has rows. The grid's items are then joined with
		// '#' in display order and compared with the cached hotwords.txt, so the grid shows
		// exactly the stored words, in the stored order.
		assertTrue(Device.waitFor(() -> hot.getAdapter().getCount() > 0));
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < hot.getAdapter().getCount(); i++) {
			shown.add((String) hot.getAdapter().getItem(i));
		}
		assertEquals(String.join("#", shown),
				FileUtil.readFileContent(new File(a.getFilesDir(), "hotwords.txt")));

		// A hot word searches itself.
		Device.tapItem(hot, shown.indexOf("Long"));
		final TextView tip = (TextView) a.findViewById(R.id.result_tip);
		assertTrue(Device.waitFor(() -> tip.isShown()));
		assertEquals("“Long”共找到2本小说", tip.getText().toString());
		// startsWith is used because more query parameters follow aid=index; pageNo=0 marks the
		// first page of a search.
		assertTrue(lastSearch().startsWith("/search?keyword=Long&pageNo=0&aid=index"));

		// Typing mixes the matching last searches with the suggestions; an empty box offers to clear them.
		EditText input = (EditText) a.findViewById(R.id.result_input);
		final ListView box = (ListView) a.findViewById(R.id.result_smartbox_listview);
		input.setText("Lo");
		// Three rows appear: "Long", which is history left by the hot-word search above, and two
		// server suggestions that also contain "Lo".
		assertTrue(Device.waitFor(() -> box.isShown() && box.getCount() == 3));
		assertEquals(Arrays.asList("Long", "The Long Road", "Long Night Market"), words(box));
		a.findViewById(R.id.clear_result_input).performClick();
		// With the box emptied, only history is offered, and the clear-history row is added after
		// it.
		assertEquals(Arrays.asList("Long", a.getString(R.string.clear_histroy)), words(box));
		// Index 1 is the clear-history row. Tapping it empties the HistoryList singleton and hides
		// the box.
		Device.tapItem(box, 1);
		assertEquals(0, HistoryList.getInstance().getCount());
		assertFalse(box.isShown());

		// The keyboard's action searches; the list pages in as it is scrolled to its end.
		input.setText("o");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Device.waitFor(() -> tip.getText().toString().equals("“o”共找到7本小说")));
		final ListView results = (ListView) a.findViewById(R.id.result_list);
		// The single footer is the paging row, so getCount() - 1 is the number of result rows: the
		// first page holds 2 of the 7 hits.
		assertEquals(1, results.getFooterViewsCount());
		assertEquals(2, results.getCount() - 1);
		// Records how many searches have been sent so far. searches().get(sent) is then the first
		// request made by paging.
		int sent = searches().size();
		// Drags up to five times, stopping early once 4 rows are present. Device.idle gives each
		// page request time to be answered.
		for (int i = 0; i < 5 && results.getCount() - 1 < 4; i++) {
			drag(results);
			Device.idle(300);
		}
		assertTrue(Device.waitFor(() -> results.getCount() - 1 == 4));
		// The second page is pageNo=1, because the first page was pageNo=0.
		assertTrue(searches().get(sent).startsWith("/search?keyword=o&pageNo=1&"));

		// A result opens its detail page.
		Device.tapItem(results, 0);
		// readbtn exists only once the detail page is built, so its presence shows the page
		// opened.
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.readbtn) != null));
		assertTrue(Device.texts(a.getWindow().getDecorView()).contains("《The Long Road》"));
	}

	@Test
	public void unknownKeywordShowsNoResultTip() {
		MainActivity a = Device.launch().get();
		((EditText) a.findViewById(R.id.search_input)).setText("zzz");
		a.findViewById(R.id.search_image).performClick();
		final TextView tip = (TextView) a.findViewById(R.id.no_result_tip);
		assertTrue(Device.waitFor(() -> tip.isShown()));
		assertEquals("没有找到与“zzz”相关的小说", tip.getText().toString());
		// The loading dialog the search put up must have been dismissed once the no-result answer
		// came.
		assertTrue(Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void emptyKeywordSearchesNothing() {
		MainActivity a = Device.launch().get();
		EditText input = (EditText) a.findViewById(R.id.search_input);
		// A count of /search requests taken before the attempts. If the blank keyword "  " sent
		// anything through the button or the keyboard action, the count would grow.
		int sent = searches().size();
		input.setText("  ");
		a.findViewById(R.id.search_image).performClick();
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Device.idle(500);
		assertEquals(sent, searches().size());
		assertFalse(a.findViewById(R.id.result_tip).isShown());
	}

	/**
	 * Iterates a copy of the stub server's log, in the log's order, and keeps only the requests
	 * whose path starts with /search?.
	 */
	private static List<String> searches() {
		List<String> list = new ArrayList<String>();
		for (String r : new ArrayList<String>(Device.server().getRequests())) {
			if (r.startsWith("/search?")) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Throws IndexOutOfBoundsException when no search has been logged, because list.get(-1) is out
	 * of range.
	 */
	private static String lastSearch() {
		List<String> list = searches();
		return list.get(list.size() - 1);
	}

	/**
	 * Builds each row with adapter.getView and no recycled view, so it reads every row's item_word
	 * text, even rows the ListView has not laid out.
	 */
	private static List<String> words(ListView aBox) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < aBox.getCount(); i++) {
			TextView word = (TextView) aBox.getAdapter().getView(i, null, aBox).findViewById(R.id.item_word);
			list.add(word.getText().toString());
		}
		return list;
	}

	/** A finger drags the list up from its bottom to its top slowly, stops, and lifts. */
	private static void drag(ListView aList) {
		// Touches the horizontal middle of the list. For an 800-pixel-high list the y values are
		// 790, 400, 10 and 10, and the four events are stamped 500 ms apart from one shared down
		// time.
		float x = aList.getWidth() / 2f;
		float[] ys = {aList.getHeight() - 10, aList.getHeight() / 2f, 10, 10};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 500, actions[i], x, ys[i], 0);
			aList.dispatchTouchEvent(e);
			// Each obtained event is recycled after it is dispatched.
			e.recycle();
		}
	}

	@Test
	public void theLoadedHistoryFileIsClosed() throws Exception {
		// the history is loaded as the search box first asks for it, and the open files are looked at at once
		File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history.dat");
		// One stored line should load as exactly one history entry.
		Files.write(history.toPath(), "Long\n".getBytes("UTF-8"));
		UiStorage.setContext(RuntimeEnvironment.getApplication());
		assertEquals(1, HistoryList.getInstance().getCount());
		// Each entry in /proc/self/fd is a link to a file this process has open. Its canonical
		// path must not be the history file once the count has been read.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().endsWith("history.dat"));
		}
	}

	@Test
	public void emptyAnswerEndsTheLoadingAndTypingAfterExitDoesNotCrash() {
		MainActivity a = Device.launch().get();
		MainSearchView search = (MainSearchView) ((ViewGroup) a.findViewById(R.id.mainpart_layout)).getChildAt(0);
		// The loading screen a search puts up goes when the server answers it with an empty body.
		search.mParentHandler.sendEmptyMessage(MainPage.KLoading);
		assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// The empty byte array stands for an empty server body. The test requires that this alone
		// dismisses the loading dialog.
		search.handleResult(new byte[0], 4360, 0);
		assertTrue(Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));

		// Once the network agent is released, as at exit, typing asks for no suggestions.
		AppUtils.getInstance().doFinalize();
		EditText input = (EditText) a.findViewById(R.id.search_input);
		input.setText("I");
		input.setText("Iron");
	}
}
