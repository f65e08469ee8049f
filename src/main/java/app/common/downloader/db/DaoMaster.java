package app.common.downloader.db;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import com.mt.downloader.bean.InsBeanDao;

/**
 * Master of the download database: knows the schema and opens sessions on it.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Both the master and the open helper use this version. DbOpenHelper overrides only onCreate,
     * so raising it brings no table changes here.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates the underlying database tables.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        InsBeanDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO a session uses must be registered here, because DaoSession looks up its config
        // by class.
        registerDaoClass(InsBeanDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database file and creates the tables the first time.
     */
    public static class DbOpenHelper extends DatabaseOpenHelper {

        public DbOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is enough: onCreate runs only on a fresh file, where no table exists yet.
            createAllTables(db, false);
        }
    }
}
