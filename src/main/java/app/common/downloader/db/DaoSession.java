/*
 * Gives one session on the download database, built by DaoMaster.newSession. It copies the
 * configuration that DaoMaster registered for its single DAO, gives the copy the requested
 * identity scope and builds the InsBeanDao that the getter returns.
 */
package app.common.downloader.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

import app.core.feature.model.DownloadRecord;
import com.mt.downloader.bean.InsBeanDao;

/**
 * Session on the download database; hands out the DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig insBeanDaoConfig;
    private final InsBeanDao insBeanDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone keeps this session's identity scope apart from sessions opened with another
        // scope type.
        insBeanDaoConfig = daoConfigMap.get(InsBeanDao.class).clone();
        insBeanDaoConfig.initIdentityScope(type);
        insBeanDao = new InsBeanDao(insBeanDaoConfig, this);
        // Registered under DownloadRecord, so the session's generic entity calls for that class go
        // to this DAO.
        registerDao(DownloadRecord.class, insBeanDao);
    }

    public InsBeanDao getInsBeanDao() {
        return insBeanDao;
    }
}
