/*
 * Exercises ReporterDao on the app's database in three stages. It inserts a batch within one
 * writable session, then reads, updates, runs raw SQL and deletes in a second session, and finally
 * pages the rows through AppContext.getReporterList. startWritableDatabase and closeDatabase are
 * called in pairs with the same flag.
 */
package com.fenmetia.db.orm.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmetia.app.AppContext;
import com.fenmetia.app.dao.ReporterDao;
import com.fenmetia.model.LocalReporter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RbDBDaoImplTest {

	/**
	 * Returns the new row's _id as an int; the voice name is derived from the title so reads can
	 * be checked.
	 */
	private static int insert(ReporterDao dao, String title, int type) {
		LocalReporter r = new LocalReporter();
		r.setReporterTitle(title);
		r.setReporterType(type);
		r.setReporterVoice(title + ".pcm");
		return (int) dao.insert(r);
	}

	@Test
	public void reporterRowsInsertReadUpdateDeleteAndPage() throws Exception {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		ReporterDao dao = new ReporterDao(app);
		dao.startWritableDatabase(true);
		int first = insert(dao, "稿1", 1);
		for (int i = 2; i <= 12; i++)
			insert(dao, "稿" + i, 1);
		int other = insert(dao, "别类", 2);
		dao.closeDatabase(true);

		dao.startWritableDatabase(false);
		LocalReporter one = dao.queryOne(first);
		assertEquals(first, one.get_id());
		assertEquals("稿1.pcm", one.getReporterVoice());
		one.setReporterTitle("改过");
		one.setReporterVoiceLength(7);
		assertEquals(1, dao.update(one));
		// as Reporter_Activity stores the server's id
		dao.execSql("UPDATE [FENMETIA_Reporter] SET Reporter_ID=? WHERE [_ID]=?",
				new String[] { "42", String.valueOf(first) });
		one = dao.queryOne(first);
		assertEquals("改过", one.getReporterTitle());
		assertEquals(7, one.getReporterVoiceLength());
		assertEquals(42, one.getReporterId());
		assertEquals(1, dao.delete(other));
		assertNull(dao.queryOne(other));
		dao.closeDatabase(false);

		// Pages hold 10 rows, newest first. Twelve type-1 rows remain after the delete, so page 0
		// starts at the last insert and page 1 holds the two oldest, with the renamed first row
		// last. Type 2 has no rows left.
		List<LocalReporter> page0 = app.getReporterList(0, 1, true);
		List<LocalReporter> page1 = app.getReporterList(1, 1, true);
		assertEquals(10, page0.size());
		assertEquals("稿12", page0.get(0).getReporterTitle());
		assertEquals(2, page1.size());
		assertEquals("改过", page1.get(1).getReporterTitle());
		assertTrue(app.getReporterList(0, 2, true).isEmpty());
	}
}
