/*
 * Maps a trainer to a row of the ORMLite "Trainer" table: name, type, equation type, info URL,
 * SKU, sort order and a selected flag. Trainer lists are built from plist arrays, from a raw
 * resource or a string, by readTrainers and preloadTrainer; one invalid entry rejects the whole
 * list. Rows are written and removed through the trainer DAO from the Connection singleton. The
 * selected column backs the Checkable methods: getSelectedTrainer reads the first selected row,
 * and updateTrainnerModelByProductSelected moves the selection to the trainer whose SKU matches a
 * product. mergeRemoteTrainer copies @Remote fields from another instance, and sorting uses
 * trainerOrder and then name.
 */
package com.qualario.jetblackpro.models;

import android.text.TextUtils;
import android.widget.Checkable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.annotations.Remote;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.models.loopback.Product;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "Trainer")
public class TrainerModel implements Checkable, Comparable<TrainerModel> {

    public static final int TYPE_FLUID = 0;
    public static final int TYPE_MAGNETIC = 1;
    public static final int TYPE_SMART = 2;

    /**
     * These strings serve both as plist keys and, for NAME, SELECTED and TYPE, as column names in
     * queries. ORDER and INFO_URL are plist keys only; the sort column is trainerOrder.
     */
    public static final String NAME = "name";
    public static final String SELECTED = "selected";
    public static final String TYPE = "type";
    public static final String EQUATION_TYPE = "equationType";
    public static final String ORDER = "order";
    public static final String SKU = "sku";
    public static final String INFO_URL = "info-url";

    /**
     * ORMLite generates an id when none is set, but allowGeneratedIdInsert lets an explicitly set
     * id be inserted as is.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField
    @Remote
    private String name;

    @DatabaseField
    private boolean selected;

    @DatabaseField
    @Remote
    private int type;

    @DatabaseField
    @Remote
    private int equationType;

    @DatabaseField
    @Remote
    private String infoUrl;

    @DatabaseField
    @Remote
    private String sku;

    @DatabaseField
    @Remote
    private int trainerOrder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEquationType() {
        return equationType;
    }

    public void setEquationType(int equationType) {
        this.equationType = equationType;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getTrainerOrder() {
        return trainerOrder;
    }

    public void setTrainerOrder(int trainerOrder) {
        this.trainerOrder = trainerOrder;
    }

    /**
     * Returns all rows sorted by compareTo. On an SQLException it returns an empty list rather
     * than null.
     */
    public static List<TrainerModel> allObjects() {

        Connection connection = Connection.getInstance(AppApplication.get());

        try {
            List<TrainerModel> list = connection.getTrainerDao().queryForAll();
            Collections.sort(list);
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public void mergeRemoteTrainer(TrainerModel trainer) {
        // getDeclaredFields includes private fields. Setting them works without setAccessible
        // because the calling class is TrainerModel itself.
        Field[] fields = TrainerModel.class.getDeclaredFields();
        for (Field field : fields) {
            Remote remote = field.getAnnotation(Remote.class);
            if (remote != null) {
                try {
                    // Copies name, type, equationType, infoUrl, sku and trainerOrder; id and
                    // selected stay as they are. A null argument makes field.get throw a
                    // NullPointerException, which is not caught here.
                    field.set(this, field.get(trainer));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean save() {
        Connection connection = Connection.getInstance(AppApplication.get());
        boolean ret = false;
        try {
            // Inserts when no row with this id exists, otherwise updates that row. Either outcome
            // counts as success.
            Dao.CreateOrUpdateStatus status =
                    connection.getTrainerDao().createOrUpdate(this);

            if (status.isCreated() || status.isUpdated()) {
                ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean delete() {
        Connection connection = Connection.getInstance(AppApplication.get());
        boolean ret = false;

        try {
            // Deletes by id. Success means at least one row was removed.
            int deletedCount = connection.getTrainerDao().delete(this);
            if (deletedCount > 0) {
                ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static TrainerModel getSelectedTrainer() {
        TrainerModel selectedTrainer = null;
        Connection connection = Connection.getInstance(AppApplication.get());

        try {

            // If several rows are flagged selected, the first one the DAO returns wins. The result
            // is null when none is selected or the query fails.
            List<TrainerModel> list = connection
                    .getTrainerDao().queryForEq(SELECTED, true);
            if (list != null && list.size() > 0) {
                selectedTrainer = list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return selectedTrainer;
    }

    public boolean isSmartTrainer() {
        // Decided by equationType alone; the type field and TYPE_SMART play no part here.
        return equationType == 6;
    }

    @Override
    public void setChecked(boolean checked) {
        selected = checked;
    }

    @Override
    public boolean isChecked() {
        return selected;
    }

    @Override
    public void toggle() {
        selected = !selected;
    }

    /**
     * Compares id, selected, type, equationType, name and infoUrl; sku and trainerOrder are
     * ignored. hashCode mixes the same six fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrainerModel that = (TrainerModel) o;

        if (id != that.id) return false;
        if (selected != that.selected) return false;
        if (type != that.type) return false;
        if (equationType != that.equationType) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(infoUrl != null ? !infoUrl.equals(that.infoUrl) : that.infoUrl != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (selected ? 1 : 0);
        result = 31 * result + type;
        result = 31 * result + equationType;
        result = 31 * result + (infoUrl != null ? infoUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TrainerModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", selected=" + selected +
                ", type=" + type +
                ", equationType=" + equationType +
                ", infoUrl=" + infoUrl +
                '}';
    }

    @Override
    public int compareTo(TrainerModel another) {
        // Sorts ascending by trainerOrder and breaks ties by name, for example order 1 "B" before
        // order 2 "A". Both names must be non-null or String.compareTo throws.
        if (getTrainerOrder() > another.getTrainerOrder()) {
            return 1;
        } else if (getTrainerOrder() < another.getTrainerOrder()) {
            return -1;
        }
        return getName().compareTo(another.getName());
    }

    /**
     * The plist root must be an array. A missing resource, a parse error or a failed cast is
     * caught and gives null, as does any invalid entry.
     */
    public static List<TrainerModel> readTrainers(int resource) {
        try {
            NSArray array = (NSArray) PropertyListParser.parse(AppApplication
                    .get().getResources().openRawResource(resource));
            return readTrainers(array.getArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<TrainerModel> readTrainers(String content) {
        try {
            NSArray array = (NSArray) PropertyListParser.parse(content);
            return readTrainers(array.getArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static List<TrainerModel> readTrainers(NSObject[] array) {

        List<TrainerModel> list = new ArrayList<>();

        // Elements that are not dictionaries are skipped silently. A single rejected dictionary
        // makes the whole result null instead of a partial list.
        for (NSObject object : array) {
            if (object instanceof NSDictionary) {
                TrainerModel trainer = preloadTrainer((NSDictionary) object);
                if (trainer == null) {
                    return null;
                } else {
                    list.add(trainer);
                }
            }
        }

        return list;
    }

    private static TrainerModel preloadTrainer(NSDictionary dict) {

        TrainerModel trainer = new TrainerModel();

        // The name is required and must not be empty.
        if (dict.containsKey(NAME)) {
            trainer.setName(dict.objectForKey(NAME).toString());
        }
        if (TextUtils.isEmpty(trainer.getName())) {
            return null;
        }

        // -1 works as a "no type" sentinel. A missing or unknown type string leaves it in place
        // and rejects the trainer; matching is case-sensitive, so "Smart" is rejected.
        trainer.setType(-1);
        if (dict.containsKey(TYPE)) {
            String strType = dict.objectForKey(TYPE).toString();
            switch (strType) {
                case "magnetic":
                    trainer.setType(TYPE_MAGNETIC);
                    break;
                case "fluid":
                    trainer.setType(TYPE_FLUID);
                    break;
                case "smart":
                    trainer.setType(TYPE_SMART);
                    break;
            }
        }
        if (trainer.getType() < 0) {
            return null;
        }

        // Optional. When absent, equationType keeps its default of 0.
        if (dict.containsKey(EQUATION_TYPE)) {
            trainer.setEquationType(StringUtil.parseInteger(
                    dict.objectForKey(EQUATION_TYPE).toString()));
        }

        // The order is required: a missing key keeps the -1 sentinel, and any negative value from
        // the plist is rejected as well.
        trainer.setTrainerOrder(-1);
        if (dict.containsKey(ORDER)) {
            trainer.setTrainerOrder(StringUtil.parseInteger(
                    dict.objectForKey(ORDER).toString()));
        }
        if (trainer.getTrainerOrder() < 0) {
            return null;
        }

        // sku and info-url are optional and stay null when absent.
        if (dict.containsKey(SKU)) {
            trainer.setSku(dict.objectForKey(SKU).toString());
        }

        if (dict.containsKey(INFO_URL)) {
            trainer.setInfoUrl(dict.objectForKey(INFO_URL).toString());
        }

        return trainer;
    }

    /**
     * Matches name and type together and returns the first match. The result is null when nothing
     * matches or the query fails.
     */
    public static TrainerModel findTrainer(String name, int type) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            Where<TrainerModel, Integer> where = connection.getTrainerDao()
                    .queryBuilder().where();
            where.eq(NAME, name);
            where.and();
            where.eq(TYPE, type);
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void updateTrainnerModelByProductSelected(Product product){
        // The scan keeps the last trainer whose SKU matches. TextUtils.equals treats two nulls as
        // equal, so a product without a SKU matches a trainer without one.
        List<TrainerModel> trainners =  allObjects();
        TrainerModel trainerSelected = null;
        if(trainners == null) return;
        for (TrainerModel trainer : trainners) {
            if(TextUtils.equals(trainer.getSku(),product.getSku())){
                trainerSelected = trainer;
            }
        }
        // Every trainer is unchecked and saved before the match is checked and saved, which leaves
        // exactly that one selected. With no match, nothing changes.
        if(trainerSelected != null){
            for (TrainerModel trainer : trainners) {
                trainer.setChecked(false);
                trainer.save();
            }
            trainerSelected.setChecked(true);
            trainerSelected.save();
        }
    }

    /**
     * Uses the literal column name "trainerOrder" because the ORDER constant holds the plist key
     * "order".
     */
    private static TrainerModel findTrainer(int order, int type) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            Where<TrainerModel, Integer> where = connection.getTrainerDao()
                    .queryBuilder().where();
            where.eq("trainerOrder", order);
            where.and();
            where.eq(TYPE, type);
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
