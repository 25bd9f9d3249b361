/*
 * Stores AtmosBean rows through OnLiteFactory in a temporary folder and reads them back. It checks
 * that the id is unique, that unset fields come back null, that select filters by the fields set
 * on an example bean, and that delete by id removes one row.
 */
package com.dravetra.onlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import com.dormerio.edifierdances.pojo.AtmosBean;
import com.dormerio.edifierdances.pojo.AtmosBeanLite;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The favourites table as the effects page uses it: insert, list, delete by id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtmosBeanLiteTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void insertSelectAndDeleteById() {
        // The database goes in the rule's fresh folder, so every run starts empty; the path is
        // given with a trailing slash.
        OnLiteFactory.init(folder.getRoot().getAbsolutePath() + "/");
        AtmosBean full = new AtmosBean();
        full.setId(7);
        full.setTitle("Rain");
        full.setIcon("i.png");
        full.setGif("g.gif");
        full.setSourceLink("s.mp3");
        full.setDescription("d");
        full.setSubject(3);
        full.setPublish(true);
        assertNotEquals(-1, OnLiteFactory.create(AtmosBeanLite.class).insert(full));
        AtmosBean sameId = new AtmosBean();
        sameId.setId(7);
        sameId.setTitle("Other");
        // A second row with id 7 is refused with -1, so the id acts as a unique key.
        assertEquals(-1, OnLiteFactory.create(AtmosBeanLite.class).insert(sameId));
        AtmosBean bare = new AtmosBean();
        bare.setId(8);
        assertNotEquals(-1, OnLiteFactory.create(AtmosBeanLite.class).insert(bare));

        List<AtmosBean> rows = OnLiteFactory.create(AtmosBeanLite.class).select();
        assertEquals(2, rows.size());
        // Rows are matched by id, so the test does not depend on the order select returns.
        AtmosBean a = rows.get(0).getId() == 7 ? rows.get(0) : rows.get(1);
        AtmosBean b = rows.get(0).getId() == 7 ? rows.get(1) : rows.get(0);
        assertEquals("Rain|i.png|g.gif|s.mp3|d", a.getTitle() + "|" + a.getIcon() + "|" + a.getGif()
                + "|" + a.getSourceLink() + "|" + a.getDescription());
        assertEquals(Integer.valueOf(3), a.getSubject());
        assertEquals(Boolean.TRUE, a.getPublish());
        assertEquals(Integer.valueOf(8), b.getId());
        assertNull(b.getTitle());
        assertNull(b.getSubject());
        // An example bean with only publish set selects the rows with publish true; the first of
        // them is id 7.
        AtmosBean published = new AtmosBean();
        published.setPublish(true);
        assertEquals(Integer.valueOf(7), OnLiteFactory.create(AtmosBeanLite.class).select(published).get(0).getId());

        AtmosBean key = new AtmosBean();
        key.setId(7);
        // Deleting with a bean holding only id 7 removes exactly one row.
        assertEquals(1, OnLiteFactory.create(AtmosBeanLite.class).delete(key));
        rows = OnLiteFactory.create(AtmosBeanLite.class).select();
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(8), rows.get(0).getId());
    }
}
