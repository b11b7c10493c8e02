package com.fenmetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenmetia.app.bean.ReporterJson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JsonTest {

	@Test
	@SuppressWarnings("unchecked")
	public void reporterJsonListRoundTrip() throws Exception {
		List<ReporterJson> list = new ArrayList<ReporterJson>();
		for (int i = 0; i < 2; i++) {
			ReporterJson j = new ReporterJson();
			j.setIndex(i);
			j.setBgMS(i * 1500);
			j.setEdMS(i * 1500 + 1200);
			j.setContent(i == 0 ? "今天开会，\"议题\"一" : null);
			list.add(j);
		}
		String json = JSONHelper.toJSON(list);
		ArrayList<ReporterJson> back = (ArrayList<ReporterJson>) JSONHelper.parseCollection(json,
				ArrayList.class, ReporterJson.class);
		assertEquals(2, back.size());
		assertEquals("今天开会，\"议题\"一", back.get(0).getContent());
		assertEquals(1, back.get(1).getIndex());
		assertEquals(1500, back.get(1).getBgMS());
		assertEquals(2700, back.get(1).getEdMS());
		assertNull(back.get(1).getContent());
		assertNull(JSONHelper.toJSON(null));
	}

	@Test
	public void iatResultJoinsFirstWordsAndBadInputGivesEmpty() {
		assertEquals("今天开会", JsonParser.parseIatResult("{\"sn\":1,\"ls\":false,\"ws\":[{\"bg\":0,"
				+ "\"cw\":[{\"w\":\"今天\",\"sc\":0}]},{\"bg\":0,\"cw\":[{\"w\":\"开会\"},{\"w\":\"开回\"}]}]}"));
		assertEquals("", JsonParser.parseIatResult("不是JSON"));
		assertEquals("", JsonParser.parseIatResult("{\"ws\":[{\"bg\":0}]}"));
	}
}
