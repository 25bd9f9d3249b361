/*
 * Maps AtmosBean objects to and from rows of the atmos_bean SQLite table through OnLite's
 * overridable hooks. It supplies the table schema, builds a bean from a cursor row, and turns a
 * bean into column values or into a WHERE clause with bind arguments. Every conversion checks the
 * eight fields in the same order and skips null ones, so a partly filled bean works both as values
 * to write and as a query by example.
 */
package com.dormerio.edifierdances.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.dravetra.onlite.OnLite;

import java.util.ArrayList;
import java.util.List;

public  class AtmosBeanLite extends OnLite<AtmosBean> {
    public static final int VERSION = 1;
    public static final String TABLE_NAME = "atmos_bean";
    /**
     * Column names; each value matches a column in createTable, and all four conversion methods
     * look columns up by these constants.
     */
    public static final String gif = "gif";
    public static final String subject = "subject";
    public static final String publish = "publish";
    public static final String icon = "icon";
    public static final String sourceLink = "sourceLink";
    public static final String description = "description";
    public static final String id = "id";
    public static final String title = "title";

    public AtmosBeanLite() {
        tableName = TABLE_NAME;
        version = VERSION;
    }

    @Override
    protected AtmosBean createObject(Cursor cursor) {
        AtmosBean atmosBean = new AtmosBean();
        atmosBean.setGif(cursor.getString(cursor.getColumnIndex(gif)));
        // subject is an Integer, so SQL NULL is checked first; without the check getInt would
        // return 0 and a missing subject would read back as 0.
        atmosBean.setSubject(cursor.isNull(cursor.getColumnIndex(subject)) ? null : cursor.getInt(cursor.getColumnIndex(subject)));
        // publish is stored as the text "true"/"false" and parsed back with Boolean.parseBoolean.
        atmosBean.setPublish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(publish))));
        atmosBean.setIcon(cursor.getString(cursor.getColumnIndex(icon)));
        atmosBean.setSourceLink(cursor.getString(cursor.getColumnIndex(sourceLink)));
        atmosBean.setDescription(cursor.getString(cursor.getColumnIndex(description)));
        atmosBean.setId(cursor.getInt(cursor.getColumnIndex(id)));
        atmosBean.setTitle(cursor.getString(cursor.getColumnIndex(title)));
        return atmosBean;
    }
    
    @Override
    protected ContentValues createContentValues(AtmosBean atmosBean) {
        if (atmosBean == null) return null;
        ContentValues contentValues = new ContentValues();
        // Only non-null fields are put, so a null field's column is left out of the values
        // entirely rather than written as NULL.
        if (atmosBean.getGif() != null) {
            contentValues.put(gif, atmosBean.getGif());
        }
        if (atmosBean.getSubject() != null) {
            contentValues.put(subject, atmosBean.getSubject());
        }
        if (atmosBean.getPublish() != null) {
            // The Boolean is stored as its text, e.g. true becomes "true", matching the TEXT
            // column and the parse in createObject.
            contentValues.put(publish, String.valueOf(atmosBean.getPublish()));
        }
        if (atmosBean.getIcon() != null) {
            contentValues.put(icon, atmosBean.getIcon());
        }
        if (atmosBean.getSourceLink() != null) {
            contentValues.put(sourceLink, atmosBean.getSourceLink());
        }
        if (atmosBean.getDescription() != null) {
            contentValues.put(description, atmosBean.getDescription());
        }
        if (atmosBean.getId() != null) {
            contentValues.put(id, atmosBean.getId());
        }
        if (atmosBean.getTitle() != null) {
            contentValues.put(title, atmosBean.getTitle());
        }
        return contentValues;
    }

    @Override
    protected String createSelection(AtmosBean atmosBean) {
        if (atmosBean == null) return null;
        StringBuilder selection = new StringBuilder();
        // "1 = 1 " is always true and lets each condition start with "and"; with every field null
        // the clause matches all rows. With only gif and id set it becomes "1 = 1 and gif = ? and
        // id = ? ".
        selection.append("1 = 1 ");
        if (atmosBean.getGif() != null) {
            selection.append("and gif = ? ");
        }
        if (atmosBean.getSubject() != null) {
            selection.append("and subject = ? ");
        }
        if (atmosBean.getPublish() != null) {
            selection.append("and publish = ? ");
        }
        if (atmosBean.getIcon() != null) {
            selection.append("and icon = ? ");
        }
        if (atmosBean.getSourceLink() != null) {
            selection.append("and sourceLink = ? ");
        }
        if (atmosBean.getDescription() != null) {
            selection.append("and description = ? ");
        }
        if (atmosBean.getId() != null) {
            selection.append("and id = ? ");
        }
        if (atmosBean.getTitle() != null) {
            selection.append("and title = ? ");
        }
        return selection.toString();
    }
    
    @Override
    protected String[] createSelectionArgv(AtmosBean atmosBean) {
        if (atmosBean == null) return null;
        // Placeholders are bound by position, so arguments must be added in the same field order
        // as createSelection adds its "?" marks; for the gif-and-id example this yields {gif,
        // String.valueOf(id)}.
        List<String> selectionArgv = new ArrayList<>();
        if (atmosBean.getGif() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getGif()));
        }
        if (atmosBean.getSubject() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getSubject()));
        }
        if (atmosBean.getPublish() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getPublish()));
        }
        if (atmosBean.getIcon() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getIcon()));
        }
        if (atmosBean.getSourceLink() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getSourceLink()));
        }
        if (atmosBean.getDescription() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getDescription()));
        }
        if (atmosBean.getId() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getId()));
        }
        if (atmosBean.getTitle() != null) {
            selectionArgv.add(String.valueOf(atmosBean.getTitle()));
        }
        return selectionArgv.toArray(new String[0]);
    }
    

    @Override
    protected String createTable() {
        // id is UNIQUE NOT NULL, so a row repeating an id or lacking one is rejected; IF NOT
        // EXISTS makes the statement harmless once the table exists.
        return "CREATE TABLE IF NOT EXISTS atmos_bean(gif varchar(255) DEFAULT NULL,subject int(32) DEFAULT NULL,publish TEXT DEFAULT NULL,icon varchar(255) DEFAULT NULL,sourceLink varchar(255) DEFAULT NULL,description varchar(255) DEFAULT NULL,id int(32) UNIQUE NOT NULL,title varchar(255) DEFAULT NULL)";
    }
}
