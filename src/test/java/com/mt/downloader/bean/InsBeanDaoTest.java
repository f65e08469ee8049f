package com.mt.downloader.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import app.core.feature.model.DownloadRecord;

import com.mt.downloader.InsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Records saved through the DAO the app opens at start come back through the queries the screens
 * run: the duplicate check by link, an account's posts, the lists by id and by name.
 */
@RunWith(RobolectricTestRunner.class)
public class InsBeanDaoTest {

    private static DownloadRecord record(String url, String userId, String userName) {
        DownloadRecord record = new DownloadRecord();
        record.setUrl(url);
        record.setUserId(userId);
        record.setUserName(userName);
        record.setUrls("/dcim/a.jpgBreakChar/dcim/b.mp4");
        record.setType(2);
        record.setAppId(7);
        record.setAvatar("https://host/avatar.jpg");
        record.setContent("<b>caption</b>");
        record.setLabel("label");
        record.setTime(1234L);
        record.setH5Url("https://host/page");
        record.setPath("/dcim/cover.jpg");
        return record;
    }

    @Test
    public void savedRecordsComeBackThroughTheScreensQueries() {
        InsBeanDao dao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        DownloadRecord first = record("https://www.facebook.com/p/1", "u1", "Zoe");
        dao.insert(first);
        assertNotNull(first.getId());
        dao.insert(record("https://www.facebook.com/p/2", null, "Adam"));
        dao.insert(record("https://www.facebook.com/p/3", "u1", "Zoe"));
        dao.detachAll();

        // MainFragment: duplicate check by the pasted link; every stored field comes back.
        List<DownloadRecord> byUrl = dao.queryRaw("where " + InsBeanDao.Properties.Url.columnName + "=?",
                "https://www.facebook.com/p/1");
        assertEquals(1, byUrl.size());
        DownloadRecord back = byUrl.get(0);
        assertEquals(first.getId(), back.getId());
        assertEquals("u1", back.getUserId());
        assertEquals("Zoe", back.getUserName());
        assertEquals("/dcim/a.jpgBreakChar/dcim/b.mp4", back.getUrls());
        assertEquals(2, back.getType());
        assertEquals(7, back.getAppId());
        assertEquals("https://host/avatar.jpg", back.getAvatar());
        assertEquals("<b>caption</b>", back.getContent());
        assertEquals("label", back.getLabel());
        assertEquals(1234L, back.getTime());
        assertEquals("https://host/page", back.getH5Url());
        assertEquals("/dcim/cover.jpg", back.getPath());

        // PostFragment: an account's posts by user id, or by user name without one.
        assertEquals(2, dao.queryRaw("where " + InsBeanDao.Properties.UserId.columnName + "=?", "u1").size());
        List<DownloadRecord> byName = dao.queryRaw("where " + InsBeanDao.Properties.UserName.columnName + "=?", "Adam");
        assertEquals(1, byName.size());
        assertNull(byName.get(0).getUserId());

        // FrequentVisit and MultiFragment: newest first, or by name.
        List<DownloadRecord> byId = dao.queryBuilder().orderDesc(InsBeanDao.Properties.Id).list();
        assertEquals("https://www.facebook.com/p/3", byId.get(0).getUrl());
        assertEquals("https://www.facebook.com/p/1", byId.get(2).getUrl());
        List<DownloadRecord> sorted = dao.queryBuilder().orderAsc(InsBeanDao.Properties.UserName).list();
        assertEquals("Adam", sorted.get(0).getUserName());

        // MultiFragment rename and delete.
        back.setUrls("/dcim/renamed.jpg");
        dao.update(back);
        dao.deleteByKey(byId.get(0).getId());
        dao.detachAll();
        assertEquals("/dcim/renamed.jpg", dao.load(first.getId()).getUrls());
        assertEquals(2, dao.count());

        // MainFragment: saving a link already saved fails, which it shows as "already downloaded".
        try {
            dao.insert(record("https://www.facebook.com/p/1", "u2", "Other"));
            fail("a second record of the same link was stored");
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(2, dao.count());
    }
}
